package com.eltenix.core.utils;

import android.content.Context;

public class Installation {
    private static final String INSTALLATION = "INSTALLATION";

    /**
     * True at the first call after the app is installed, false ever after.
     */
    public static boolean isNewInstall(Context context) {
        if (IOUtils.loadString(context, INSTALLATION) != null) {
            return false;
        }
        IOUtils.saveString(context, INSTALLATION, String.valueOf(DeviceUtils.getCurrentUnixTime()));
        return true;
    }
}
