package com.eltenix.push;

import java.util.HashMap;

/**
 * Sets the host's listener on PushClient, and hands on to it what arrives before it is known:
 * a token that comes while no listener is set is kept by PushClient for it.
 */
public class PushListenerDispatcher extends PushListener {

    private static final PushListenerDispatcher instance = new PushListenerDispatcher();

    public static PushListenerDispatcher getInstance() {
        return instance;
    }

    public void setListener(PushListener listener) {
        PushClient.getInstance().setPushListener(listener);
    }

    @Override
    public void onRegisteredForPushNotifications(String token) {
        PushListener listener = PushClient.getInstance().getPushListener();
        if (listener != null) {
            listener.onRegisteredForPushNotifications(token);
        } else {
            PushClient.getInstance().setDeviceId(token);
        }
    }

    @Override
    public void onFailedToRegisteredForPushNotifications(String error) {
        PushListener listener = PushClient.getInstance().getPushListener();
        if (listener != null) {
            listener.onFailedToRegisteredForPushNotifications(error);
        }
    }

    @Override
    public void onPushNotificationsReceived(HashMap<String, Object> data) {
        PushListener listener = PushClient.getInstance().getPushListener();
        if (listener != null) {
            listener.onPushNotificationsReceived(data);
        }
    }
}
