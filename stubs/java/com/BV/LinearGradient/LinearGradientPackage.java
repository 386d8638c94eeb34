/* Stand-in for react-native-linear-gradient's package (stubs/): it serves only the JS front end, so no modules, no views. */
package com.BV.LinearGradient;

import com.facebook.react.shell.MainReactPackage;

public class LinearGradientPackage extends MainReactPackage {
}
