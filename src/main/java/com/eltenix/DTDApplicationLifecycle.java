/*
 * Tracks activity starts and stops for the Unity activity and sends StartSession and EndSession
 * messages to the "[eltenix_AsyncOperationDispatcher]" object. It also keeps a lost-session marker
 * through SessionInformation. The counter starts at 1 in the constructor, rises on each start and
 * falls on each stop, and isRunning reports whether it is above zero. A crash handler is chained
 * in front of the previous default so that a crash writes the marker first.
 */
package com.eltenix;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.eltenix.core.utils.SessionInformation;
import com.unity3d.player.UnityPlayer;

class DTDApplicationLifecycle implements Application.ActivityLifecycleCallbacks {

    private SessionInformation sessionUtils;
    private int running = 0;

    DTDApplicationLifecycle(String appId, String user) {
        running++;
        sessionUtils = new SessionInformation(appId, user);

        // The handler installed before this one is captured and called after the marker is
        // written, so the usual crash handling still follows.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                sessionUtils.writeLostSessionNative();
                defaultHandler.uncaughtException(t, e);
            }
        });
    }

    SessionInformation getSessionUtils() {
        return sessionUtils;
    }

    boolean isRunning() {
        return running > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            // An Error thrown by the Unity message call is swallowed so that the counter below is
            // still updated.
            UnityPlayer.UnitySendMessage("[eltenix_AsyncOperationDispatcher]", "StartSession", "StartSession");
        } catch (Error error) {
        }
        running++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pausing writes the current time as the marker, so a process killed in the background
        // leaves one to read on the next launch.
        sessionUtils.writeLostSessionNative();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            // The end time goes out as whole seconds since the epoch; for example, 12345678 ms
            // becomes "12345".
            UnityPlayer.UnitySendMessage("[eltenix_AsyncOperationDispatcher]", "EndSession", String.valueOf(System.currentTimeMillis() / 1000L));
        } catch (Error error) {
        }
        running--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // When an activity is destroyed, removeLostSessionNative is called on the marker.
        sessionUtils.removeLostSessionNative();
    }
}
