/* Stand-in for react-native-gesture-handler's package (stubs/): it serves only the JS front end, so no modules, no views. */
package com.swmansion.gesturehandler.react;

import com.facebook.react.shell.MainReactPackage;

public class RNGestureHandlerPackage extends MainReactPackage {
}
