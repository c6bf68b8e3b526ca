/*
 * Handles Firebase Cloud Messaging callbacks. Messages whose data payload has the "_k" key are
 * recorded as a PushReceived metric and shown through NotificationMaker; all other messages go to
 * the base service. A new token is first handed to the listener of the ElteNixPushManager
 * singleton, then stored and queued as a TokenSend metric.
 */
package com.eltenix.push.firebase;

import android.util.Log;

import com.eltenix.push.ElteNixPushManager;
import com.eltenix.push.data.metrics.PushReceived;
import com.eltenix.push.data.metrics.TokenSend;
import com.eltenix.push.utils.MetricsSender;
import com.eltenix.push.utils.NotificationMaker;
import com.eltenix.push.utils.PushStorageUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class DTDFcmMessagingService extends FirebaseMessagingService {

    // Data key that marks messages to be shown by this service
    private static final String DTDFlag = "_k";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("DTDFcmMessagingService", remoteMessage.toString());
        Map<String, String> data = remoteMessage.getData();
        // Only the data map is checked, not the notification payload.
        if (data.containsKey(DTDFlag)) {
            sendNotification(data);
        } else {
            super.onMessageReceived(remoteMessage);
        }
    }

    @Override
    public void onNewToken(String token) {
        sendRegistrationToListener(token);
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToListener(String token) {
        ElteNixPushManager.getInstance(this).getListener().onRegisteredForPushNotifications(token);
    }

    private void sendRegistrationToServer(String token) {
        PushStorageUtils.storeRegistrationId(this, token);
        MetricsSender.saveMetricToStorage(this, new TokenSend(token));
    }

    private void sendNotification(Map<String, String> bundle) {
        // The "_k" value must parse as an integer, for example "12" gives 12. A non-numeric value
        // throws before the notification is built, so neither the metric nor the notification is
        // produced.
        MetricsSender.saveMetricToStorage(this, new PushReceived(Integer.parseInt(bundle.get(DTDFlag))));
        new NotificationMaker().execute(this, bundle);
    }

}
