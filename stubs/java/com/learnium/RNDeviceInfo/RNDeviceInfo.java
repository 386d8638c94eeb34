/* Stand-in for react-native-device-info's package (stubs/): it serves only the JS front end, so no modules, no views. */
package com.learnium.RNDeviceInfo;

import com.facebook.react.shell.MainReactPackage;

public class RNDeviceInfo extends MainReactPackage {
}
