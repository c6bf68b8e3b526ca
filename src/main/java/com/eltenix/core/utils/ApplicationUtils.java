package com.eltenix.core.utils;

import android.content.Context;

public class ApplicationUtils {

    /**
     * The host app's version name, "" when it cannot be read.
     */
    public static String getApplicationVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
