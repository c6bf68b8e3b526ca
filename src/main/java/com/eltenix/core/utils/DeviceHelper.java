/*
 * Gathers device facts through the current Unity activity: locale, time-zone offset, model,
 * manufacturer, OS release, advertising ID and the limit-tracking flag. The string getters turn
 * null into "". The two advertising calls first check by reflection that the Google Play services
 * client class is present and only then query it.
 */
package com.eltenix.core.utils;

import android.content.res.Configuration;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceHelper {

    public static String getLocale() {
        Configuration configuration = UnityPlayer.currentActivity.getResources().getConfiguration();
        Locale locale = configuration.locale;
        // Locale.toString gives forms such as "en_US".
        return (locale == null) ? "" : locale.toString();
    }

    public static int getTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        // getOffset includes any daylight-saving shift at the current instant, and dividing
        // milliseconds by 1000 gives seconds; for example, +3 hours is 10800000 ms and returns
        // 10800.
        return tz.getOffset(now.getTime()) / 1000;
    }

    public static String getDeviceModel() {
        String model = Build.MODEL;
        return (model != null) ? model : "";
    }

    public static String getDeviceManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        return (manufacturer != null) ? manufacturer : "";
    }

    public static String getDeviceOSVersion() {
        String osVersion = Build.VERSION.RELEASE;
        return (osVersion == null) ? "" : osVersion;
    }

    public static String getAdvertisingId() {
        try {
            // When the library is absent, Class.forName throws ClassNotFoundException, which
            // reaches the outer catch and ends in "".
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            try {
                // getAdvertisingIdInfo blocks and throws if called on the main thread; any
                // Exception or Error from it returns "".
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
                String adId = adInfo.getId();
                return (adId == null) ? "" : adId;
            } catch (Exception e) {
                return "";
            } catch (Error e) {
                return "";
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isLimitAdTrackingEnabled() {
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
                return adInfo.isLimitAdTrackingEnabled();
            } catch (Exception e) {
                // Any failure reads as tracking limited, so an unknown state is treated as the
                // restrictive case.
                return true;
            } catch (Error e) {
                return true;
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

}
