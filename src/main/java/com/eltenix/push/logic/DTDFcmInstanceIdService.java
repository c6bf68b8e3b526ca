/*
 * Reacts to a Firebase token refresh by handing the new token to the app's push listener, or to
 * PushClient when no listener is set. It then stores the token and queues a TokenSend metric
 * before asking the core client to obtain push metrics.
 */
package com.eltenix.push.logic;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.push.PushClient;
import com.eltenix.push.PushListener;
import com.eltenix.push.data.metrics.TokenSend;
import com.eltenix.push.utils.MetricsSender;
import com.eltenix.push.utils.PushStorageUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class DTDFcmInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        sendRegistrationToListener(refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToListener(String token) {
        PushListener listener = PushClient.getInstance().getPushListener();
        if (listener != null) {
            listener.onRegisteredForPushNotifications(token);
        } else {
            PushClient.getInstance().setDeviceId(token);
        }
    }

    private void sendRegistrationToServer(String token) {
        PushStorageUtils.storeRegistrationId(this, token);
        // Saving through MetricsSender replaces any earlier unsent token metric rather than adding
        // a second one.
        MetricsSender.saveMetricToStorage(DTDFcmInstanceIdService.this, new TokenSend(token));
        SDKClient.getInstance().obtainPushMetrics();
    }

}
