/*
 * Static entry points that hold one lifecycle tracker and forward session and request calls to its
 * SessionInformation. onApplicationStart must run first while a current activity exists. Until it
 * has run, every other method returns early: readLostSession gives "[]" and isApplicationRunning
 * gives false.
 */
package com.eltenix;

import com.eltenix.core.utils.Logger;
import com.unity3d.player.UnityPlayer;

public class DTDApplication {

    private static DTDApplicationLifecycle dtdApplicationLifecycle;

    public static boolean isApplicationRunning() {
        return (dtdApplicationLifecycle != null) && dtdApplicationLifecycle.isRunning();
    }

    public static DTDApplicationLifecycle getDtdApplicationLifecycle() {
        return dtdApplicationLifecycle;
    }

    /**
     * Each call builds a new tracker and registers it with the application, and the static field
     * keeps only the newest one.
     */
    public static void onApplicationStart(String appId, String user) {
        // With no current activity there is no Application to register callbacks on, so the
        // tracker stays null and later calls do nothing.
        if (UnityPlayer.currentActivity == null) {
            return;
        }
        dtdApplicationLifecycle = new DTDApplicationLifecycle(appId, user);
        UnityPlayer.currentActivity.getApplication()
                .registerActivityLifecycleCallbacks(dtdApplicationLifecycle);
    }

    public static String readLostSession() {
        if (dtdApplicationLifecycle == null) {
            return "[]";
        }
        return dtdApplicationLifecycle.getSessionUtils().readLostSessionNative();
    }

    public static void removeLostSession() {
        if (dtdApplicationLifecycle == null) {
            return;
        }
        dtdApplicationLifecycle.getSessionUtils().removeLostSessionNative();
    }

    public static void sendRequest(String user, String url, String post) {
        // The log line is written before the null check, so a request dropped for want of a
        // tracker still leaves a trace.
        Logger.d("Try to send package with native. IsNativePlatformInitialized - " + (dtdApplicationLifecycle != null));
        if (dtdApplicationLifecycle == null) {
            return;
        }
        dtdApplicationLifecycle.getSessionUtils().sendRequest(user, url, post);
    }

    public static void flushSessions(String user) {
        if (dtdApplicationLifecycle == null) {
            return;
        }
        dtdApplicationLifecycle.getSessionUtils().sendStoredRequests(user);
    }
}
