package com.eltenix.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.unityplugin.PushProxy;

/**
 * Receives the taps on a notification and its buttons. Under Unity the tap is kept for
 * PushProxy.connect and the game is opened. Without Unity, PushClient handles the tap; while the
 * SDK is not started it keeps the tap, and the app is opened so that the host's
 * ElteNixPushManager.init handles it.
 */
public class PushClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PushProxy.isUnity()) {
            PushProxy.saveExtras(context, intent);
        } else {
            PushMessage message = (PushMessage) intent.getSerializableExtra(PushClient.MESSAGE_BUNDLE);
            if (message != null) {
                PushClient.getInstance().onPushClicked(context, message, intent.getStringExtra(PushClient.BUTTON_ID_BUNDLE));
            }
            if (SDKClient.getInstance().isInitialized()) {
                return;
            }
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
