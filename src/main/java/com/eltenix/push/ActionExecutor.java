/*
 * Turns a tap on a push, or on one of its buttons, into an activity start. Callers pass null as
 * the button for a tap on the notification itself.
 */
package com.eltenix.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.notification.ActionButton;

/**
 * Does what a tap asks: opens the tapped button's link, else the message's link, else the app.
 */
public class ActionExecutor {

    private final Context context;

    public ActionExecutor(Context context) {
        this.context = context;
    }

    public void executeAction(PushMessage message, ActionButton button) {
        // A button without a link falls back to the message's link. For example, a linkless button
        // on a message with a link opens the message's link.
        String link = button != null && button.getLink() != null ? button.getLink() : message.getLink();
        Intent intent = link != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // When the app has no launcher activity and there is no link, nothing is started.
        if (intent == null) {
            return;
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the activity. A link that
            // no app can open is logged and dropped.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            CoreLog.e("ElteNix", "Push action is not done", e);
        }
    }
}
