/* Stand-in for react-native-maps's package (stubs/): it serves only the JS front end, so no modules, no views. */
package com.airbnb.android.react.maps;

import com.facebook.react.shell.MainReactPackage;

public class MapsPackage extends MainReactPackage {
}
