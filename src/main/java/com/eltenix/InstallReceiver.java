/*
 * Stores the "referrer" extra of a received broadcast in a file named "referrer". getReferral
 * hands that value out and deletes the file after a non-null read.
 */
package com.eltenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltenix.core.utils.IOUtils;
import com.unity3d.player.UnityPlayer;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        IOUtils.saveString(context, "referrer", referrer);
    }

    public static String getReferral() {
        // Reads through the current Unity activity, so this must run only after that activity
        // exists.
        String referrer = IOUtils.loadString(UnityPlayer.currentActivity, "referrer");
        if (referrer != null) {
            // удаялем файл, чтобы потом не получить повторно
            UnityPlayer.currentActivity.getFileStreamPath("referrer").delete();
        }
        return referrer;
    }
}
