package com.garbenex;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

public class WifiHelper {
    /**
     * Container for Wifi Info
     */
    public static class WifiInfo {
        public String ssid;
        public String bssid;

        /**
         * Both fields stay empty strings when no completed connection is found.
         */
        public WifiInfo() {
            ssid = "";
            bssid = "";
        }
    }

    /**
     * Gets the SSID and BSSID of the current wifi adapter connection
     * @param context the context
     * @return the wifi info container with strings for SSID and BSSID
     */
    public static WifiInfo getWifiInfo(Context context) {
        WifiInfo wifiInfo = new WifiInfo();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            android.net.wifi.WifiInfo info = wifiManager.getConnectionInfo();
            // Only a fully associated connection (supplicant state COMPLETED) is reported; any
            // other state leaves both fields empty.
            if (info != null && info.getSupplicantState() == SupplicantState.COMPLETED) {
                wifiInfo.ssid = info.getSSID();
                // The placeholder "<unknown ssid>" becomes empty, and a quoted name such as
                // "\"home\"" loses its surrounding quotes to give "home".
                if (wifiInfo.ssid.equals("<unknown ssid>"))
                    wifiInfo.ssid = "";
                else if(wifiInfo.ssid.startsWith("\"")  && wifiInfo.ssid.endsWith("\""))
                    wifiInfo.ssid = wifiInfo.ssid.substring(1, wifiInfo.ssid.length()-1);
                wifiInfo.bssid = info.getBSSID();
            }
        }
        return wifiInfo;
    }
}
