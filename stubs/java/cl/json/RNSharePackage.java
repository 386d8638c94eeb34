/* Stand-in for react-native-share's package (stubs/): it serves only the JS front end, so no modules, no views. */
package cl.json;

import com.facebook.react.shell.MainReactPackage;

public class RNSharePackage extends MainReactPackage {
}
