/*
 * Reads three device values: the UTDevice id, the MAC of the "wlan0" interface as lowercase
 * colon-separated hex, and the WebView default user agent. The agent falls back to the
 * "http.agent" system property. The MAC and agent lookups return "" when they fail instead of
 * throwing.
 */
package com.draratro.android.utils;

import android.content.Context;
import android.webkit.WebSettings;

import com.ut.device.UTDevice;

import java.net.NetworkInterface;
import java.util.Collections;

public class DeviceUtils {

    public static String getDeviceId(Context context) {
        return UTDevice.getUtdid(context);
    }

    /**
     * MAC address of the Wi-Fi interface as "aa:bb:...", "" when it cannot be read.
     */
    public static String getMacAddress(Context context) {
        try {
            // Only the interface named "wlan0" (any case) is read; if there is none, the loop ends
            // and "" is returned.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Each byte becomes two lowercase hex digits, with negative bytes printed
                    // unsigned, so 0x0A gives "0a" and -1 gives "ff".
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The web view's default user agent, else the system http agent.
     */
    public static String getUserAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            String agent = System.getProperty("http.agent");
            return agent != null ? agent : "";
        }
    }
}
