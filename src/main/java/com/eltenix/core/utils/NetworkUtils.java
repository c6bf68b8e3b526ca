/*
 * Reads the device's Wi-Fi MAC address, IMEI, carrier name and numeric operator code from
 * Android's Wi-Fi and telephony system services, checking the needed permission before each read.
 * The static methods share no state, so they can be called in any order.
 */
package com.eltenix.core.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkUtils {
    /**
     * Each getter returns "" or 0 instead of throwing when its permission is not granted.
     */
    public static String getMacAddress(Context context) {
        // checkCallingOrSelfPermission passes when either the current IPC caller or this app
        // itself holds ACCESS_WIFI_STATE.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            final WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            String macAddress = wifiManager.getConnectionInfo().getMacAddress();
            // A null MAC address is normalized to "" for callers.
            return macAddress == null ? "" : macAddress;
        } else {
            return "";
        }
    }

    /**
     * Unlike getMacAddress, a null device id is passed through unchanged, so callers must handle
     * both null and "".
     */
    public static String getIMEI(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            final TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // May still return null even when the permission is granted.
            return telephonyManager.getDeviceId();
        } else {
            return "";
        }
    }

    /**
     * Returns the operator's display name as text, whereas getNetworkOperator turns the numeric
     * code into an int.
     */
    public static String getCarrierName(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            final TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return manager.getNetworkOperatorName();
        } else {
            return "";
        }
    }

    /**
     * A result of 0 means either a denied permission or an unparseable code, and callers cannot
     * tell these apart.
     */
    public static int getNetworkOperator(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            final TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The broad catch also covers a null operator string, because Integer.parseInt(null)
            // throws NumberFormatException.
            try {
                // Parses the MCC+MNC string: "25001" becomes 25001, leading zeros are lost, and
                // empty or non-numeric values give 0.
                return Integer.parseInt(manager.getNetworkOperator());
            } catch (Exception ignore) {
                return 0;
            }
        } else {
            return 0;
        }
    }
}
