/* Stand-in for react-native-svg's package (stubs/): it serves only the JS front end, so no modules, no views. */
package com.horcrux.svg;

import com.facebook.react.shell.MainReactPackage;

public class SvgPackage extends MainReactPackage {
}
