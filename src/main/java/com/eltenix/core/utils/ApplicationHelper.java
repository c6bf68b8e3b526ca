/*
 * Reads the installer, package name and version data of the app behind the current Unity activity.
 * Null or missing values become "" or 0, so callers get no null back.
 */
package com.eltenix.core.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

public class ApplicationHelper {
    public static String getInstallSource() {
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        // Null comes back when no installer package is recorded, as with sideloaded installs; that
        // becomes "".
        String installSource = pm.getInstallerPackageName(UnityPlayer.currentActivity.getPackageName());
        return installSource == null ? "" : installSource;
    }

    public static String getApplicationBundle() {
        String applicationBundle = UnityPlayer.currentActivity.getPackageName();
        return applicationBundle == null ? "" : applicationBundle;
    }

    public static String getApplicationVersion() {
        String applicationCodeVersion;
        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
        try {
            // Flag 0 asks for no extra package data, because only the version fields are read.
            PackageInfo packageInfo = packageManager.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            applicationCodeVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package normally succeeds; this branch only supplies a
            // fallback.
            applicationCodeVersion = "";
        }
        return applicationCodeVersion == null ? "" : applicationCodeVersion;
    }

    public static int getApplicationCodeVersion() {
        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            // versionCode is the integer build number, unlike the display string returned by
            // getApplicationVersion.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
