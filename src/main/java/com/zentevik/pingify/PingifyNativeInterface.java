/*
 * Declares static JNI entry points into the native "pingify" library. The Java services and
 * modules drive the ping engine through these calls: start and stop, mobile, Wi-Fi and location
 * signals, settings, and saved result files. The string results are forwarded to JavaScript
 * unchanged.
 */
package com.zentevik.pingify;

public class PingifyNativeInterface {

   static {
      // The static block runs on the first use of the class. It loads the library once, and every
      // native call depends on it.
      System.loadLibrary("pingify");
   }

   public static native  void runPingify(int version);
   /**
    * MobileController passes 0 here when no cellular network is available.
    */
   public static native  void setMobileHandle(long handle);
   public static native void loadSettings(String dataPath);
   public static native  void terminatePingify();
   public static native  void SignalUpdateCellularNetwork(String cellularInfo);
   public static native  void SignalUpdateWiFi(String wifiInfo);
   public static native  void SignalUpdateLocation(double latitude, double longitude);
   public static native  void setCustomPingIP(String ip);
   public static native  void SignalNetworkChanged();
   public static native  String GetCurrentNetworkInfo();
   public static native  String GetCurrentMetaResult();
   public static native  String GetSavedResults(String filename);
   public static native  String GetCurrentSettings();
   public static native  int DeleteFiles(String filename);
   public static native  int  RenameFile(String filename, String updated);
   public static native  void DeleteCurrentFile();
   public static native  void setTestMode(String mode);
   public static native  void SetCustomFilename(String filename);
   public static native  String GetFilePath(String filename);

}
