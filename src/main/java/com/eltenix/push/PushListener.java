package com.eltenix.push;

import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.notification.ActionButton;

import java.util.HashMap;

/**
 * The host's listener of push registration, received pushes and taps on them.
 */
public abstract class PushListener {

    public abstract void onRegisteredForPushNotifications(String token);

    public abstract void onFailedToRegisteredForPushNotifications(String error);

    public abstract void onPushNotificationsReceived(HashMap<String, Object> data);

    /**
     * A tap on the notification (button null) or on one of its buttons.
     */
    public void onPushNotificationOpened(PushMessage message, ActionButton button) {
    }
}
