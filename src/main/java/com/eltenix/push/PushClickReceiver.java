package com.eltenix.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltenix.push.data.PushMessage;
import com.eltenix.push.unityplugin.PushProxy;

/**
 * Receives the taps on a notification and its buttons. Under Unity the tap is kept for
 * PushProxy.connect and the game is opened.
 */
public class PushClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PushProxy.isUnity()) {
            PushProxy.saveExtras(context, intent);
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return;
        }
        PushMessage message = (PushMessage) intent.getSerializableExtra(PushClient.MESSAGE_BUNDLE);
        if (message != null) {
            PushClient.getInstance().onPushClicked(context, message, intent.getStringExtra(PushClient.BUTTON_ID_BUNDLE));
        }
    }
}
