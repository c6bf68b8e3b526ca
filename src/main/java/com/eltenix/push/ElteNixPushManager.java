package com.eltenix.push;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

/**
 * The host's entry point to push: starts PushClient, hands it the launch intent of a tap, and
 * shows a host service's messages.
 */
public class ElteNixPushManager {

    private static ElteNixPushManager instance;

    private final Context context;

    private ElteNixPushManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ElteNixPushManager getInstance(Context context) {
        if (instance == null) {
            instance = new ElteNixPushManager(context);
        }
        return instance;
    }

    /**
     * Starts push after ElteNix.init: the token is asked for and sent, and a tap carried by the
     * intent is handled.
     */
    public static void init(Intent intent) {
        PushClient.getInstance().setIntent(intent);
    }

    /**
     * Never null: before the host sets its listener, the token is kept for it.
     */
    public PushListener getListener() {
        return PushListenerDispatcher.getInstance();
    }

    /**
     * For a host's own messaging service: a message with "_k" is counted and shown.
     */
    public void displayPushNotification(RemoteMessage remoteMessage) {
        PushClient.getInstance().displayPushNotification(context, remoteMessage);
    }

    public void setCustomSmallIcon(int customSmallIcon) {
        PushClient.getInstance().setCustomSmallIcon(context, customSmallIcon);
    }

    public void setCustomLargeIcon(int customLargeIcon) {
        PushClient.getInstance().setCustomLargeIcon(context, customLargeIcon);
    }
}
