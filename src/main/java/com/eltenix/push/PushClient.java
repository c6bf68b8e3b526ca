/*
 * Routes Firebase push messages between notification display, taps and the host app's
 * PushListener. Incoming data that carries a system id is counted as received and shown through
 * NotificationMaker. Taps arrive through onPushClicked or an Intent and are queued in the
 * persisted PushStorage. checkSavedData then reports each one once, runs its action and records an
 * open metric. Until a listener is set, opened messages and their buttons are buffered and the
 * device token is held, and setPushListener replays both. Construction needs SDKClient to supply a
 * Context; without one, storage loading and registration are skipped.
 */
package com.eltenix.push;

import android.content.Context;
import android.content.Intent;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.data.metrics.PushOpen;
import com.eltenix.push.data.metrics.PushReceived;
import com.eltenix.push.data.metrics.TokenSend;
import com.eltenix.push.logic.PushStorage;
import com.eltenix.push.logic.notification.ActionButton;
import com.eltenix.push.utils.MetricsSender;
import com.eltenix.push.utils.NotificationMaker;
import com.eltenix.push.utils.PushStorageUtils;
import com.eltenix.push.utils.PushUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.LinkedList;
import java.util.Map;

public class PushClient {
    /**
     * Intent extra keys that setIntent reads and then removes; they carry the serialized
     * PushMessage and the tapped button id.
     */
    public static final String MESSAGE_BUNDLE = "com.eltenix.android.MESSAGE_BUNDLE";
    public static final String BUTTON_ID_BUNDLE = "com.eltenix.android.BUTTON_ID";

    private static PushClient instance;

    private PushListener pushListener;
    private PushStorage pushStorage;
    /**
     * Registration token held until setPushListener hands it over and resets it to null, so it is
     * delivered once; setDeviceId and registration overwrite it.
     */
    private String deviceId;
    /**
     * Icon ids set before pushStorage exists; loadStorage applies any nonzero value and then
     * resets it to 0.
     */
    private int savedSmallIcon;
    private int savedLargeIcon;

    /**
     * Parallel queues where the same position pairs a message with its button; checkSavedData adds
     * to the front of both and setPushListener takes from the back, so replay runs oldest first.
     */
    private LinkedList<PushMessage> savedMessage = new LinkedList<>();
    private LinkedList<ActionButton> savedButton = new LinkedList<>();

    public static PushClient getInstance() {
        if(instance == null)
            instance = new PushClient();
        return instance;
    }

    /**
     * reGetContext also loads pushStorage, and pushListener is still null here, so
     * checkPlayServices and registration cannot reach a listener yet.
     */
    private PushClient() {
        final Context context = reGetContext();
        if(context == null)
            return;

        if (!PushUtils.checkPlayServices(context, pushListener)) {
            CoreLog.d("ElteNix", "Play services not exist");
        } else {
            obtainDeviceId(context);
        }
    }

    public PushListener getPushListener() {
        return pushListener;
    }

    /**
     * A null listener is ignored and the previous one kept. Each buffered message is reported as
     * received, but as opened only when it is not hidden.
     */
    void setPushListener(PushListener pushListener) {
        if(pushListener == null)
            return;

        this.pushListener = pushListener;
        if(deviceId != null && deviceId.length() > 0){
            this.pushListener.onRegisteredForPushNotifications(deviceId);
            deviceId = null;
        }

        while (savedMessage.size() > 0) {
            PushMessage message = savedMessage.removeLast();
            ActionButton button = savedButton.removeLast();
            this.pushListener.onPushNotificationsReceived(message.getData());
            if(!message.isHidden()) {
                pushListener.onPushNotificationOpened(message, button);
            }
        }
    }

    void displayPushNotification(Context context, RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Messages without a system id get neither a metric nor a notification, and a non-numeric
        // id makes parseInt throw before the notification is built.
        if(data.containsKey(PushMessage.SYSTEM_ID)) {
            MetricsSender.saveMetricToStorage(
                    context,
                    new PushReceived(Integer.parseInt(data.get(PushMessage.SYSTEM_ID))));

            new NotificationMaker().execute(context, data);
        }
    }

    void setIntent(Intent intent) {
        Context context = reGetContext();
        if(context == null)
            return;
        PushMessage pushMessage = (PushMessage) intent.getSerializableExtra(
                MESSAGE_BUNDLE);
        String buttonId = intent.getStringExtra(BUTTON_ID_BUNDLE);
        // The extras are removed so a later call with the same Intent does not queue the message
        // again.
        intent.removeExtra(MESSAGE_BUNDLE);
        intent.removeExtra(BUTTON_ID_BUNDLE);
        if(pushMessage != null) {
            // Message and action id are pushed as a pair, so the later popMessage and popActionId
            // calls stay aligned; the button id may be null.
            pushStorage.pushMessage(pushMessage);
            pushStorage.pushActionId(buttonId);
        }
        // This drains the whole queue, including taps that onPushClicked left stored while the SDK
        // was uninitialized.
        while (pushStorage.hasStoredNotifications()) {
            pushMessage = pushStorage.popMessage();
            buttonId = pushStorage.popActionId();
            checkSavedData(context, buttonId, pushMessage);
        }
    }

    /**
     * Until PushStorage is loaded the icon is buffered for loadStorage; an id of 0 counts as
     * unset. A set icon is saved, as NotificationMaker and a tap read it from the stored file.
     */
    void setCustomSmallIcon(Context context, int customSmallIcon){
        if(pushStorage != null) {
            pushStorage.setSmallIcon(customSmallIcon);
            saveStorage(context);
        } else
            savedSmallIcon = customSmallIcon;
    }

    /**
     * Buffers the large icon exactly as setCustomSmallIcon does the small one, through
     * savedLargeIcon.
     */
    void setCustomLargeIcon(Context context, int customLargeIcon){
        if(pushStorage != null) {
            pushStorage.setLargeIcon(customLargeIcon);
            saveStorage(context);
        } else
            savedLargeIcon = customLargeIcon;
    }

    /**
     * Without a listener the payload is dropped, not buffered.
     */
    public void onPushReceived(PushMessage pushMessage){
        if(pushListener != null)
            pushListener.onPushNotificationsReceived(pushMessage.getData());
    }

    public void onPushClicked(Context context, PushMessage pushMessage, String button) {
        boolean isSdkInitialized = SDKClient.getInstance().isInitialized();

        // Calling perform here marks the message, so checkSavedData does not report the open a
        // second time.
        if(pushListener != null) {
            ActionButton actionButton = getClickedButton(pushMessage, button);
            pushListener.onPushNotificationOpened(pushMessage, actionButton);
            pushMessage.perform();
        }
        // Reloads from file, replacing the in-memory storage, before the tap is queued.
        loadStorage(context);

        pushStorage.pushMessage(pushMessage);
        pushStorage.pushActionId(button);
        // When the SDK is not yet initialized, the tap stays in the saved queue until setIntent
        // drains it.
        if(isSdkInitialized) {
            String buttonId = pushStorage.popActionId();
            pushMessage = pushStorage.popMessage();
            checkSavedData(context, buttonId, pushMessage);
        }
        saveStorage(context);
    }

    private void checkSavedData(Context context, String buttonId, PushMessage pushMessage) {
        if(context == null)
            return;

        // A system id already recorded is skipped unless the message comes from the API source.
        // For example, tapping message 42 with button "b1" notifies the listener, runs the action,
        // sends PushOpen(42,"b1") and records 42, and a second tap is only logged.
        if(pushStorage == null)
            pushStorage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME, false);
        int savedId = pushMessage.getSystemId();
        ActionButton actionButton = getClickedButton(pushMessage, buttonId);
        if(pushStorage.isPushIdExist(savedId) && !pushMessage.isApiSource()){
            CoreLog.i("ElteNix", "You have already clicked on this push. Skipped...");
        } else {
            if(!pushMessage.isPerformed()) {
                if(pushListener != null) {
                    if(!pushMessage.isHidden()) {
                        pushListener.onPushNotificationOpened(pushMessage, actionButton);
                        pushMessage.perform();
                    }
                }
                else {
                    // With no listener the message is buffered for setPushListener, while its
                    // action and open metric below still run now.
                    savedMessage.addFirst(pushMessage);
                    savedButton.addFirst(actionButton);
                }
            }
            if(!pushMessage.isHidden()) {
                ActionExecutor actionExecutor = new ActionExecutor(context);
                actionExecutor.executeAction(pushMessage, actionButton);
            }
            sendPushOpen(context, savedId, buttonId);
            pushStorage.addPushId(savedId);
        }
        // Storage is saved on every call, including skipped duplicates.
        IOUtils.saveStorage(context, pushStorage, PushStorage.NAME, false);
    }

    private ActionButton getClickedButton(PushMessage pushMessage, String button) {
        // A null id means the notification body was tapped, and an id matching no action also
        // yields null.
        if(button == null)
            return null;

        for (ActionButton b:pushMessage.getActions()) {
            if(b.getId().equals(button))
                return b;
        }
        return null;
    }

    public void setDeviceId(String token){
        deviceId = token;
    }

    public void saveStorage(Context context){
        IOUtils.saveStorage(context, pushStorage, PushStorage.NAME, false);
    }

    /**
     * Because pushStorage is set first, the setCustom calls write the icons into storage and save
     * them instead of buffering them again.
     */
    private void loadStorage(Context context){
        pushStorage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME, false);
        if(savedSmallIcon != 0) {
            setCustomSmallIcon(context, savedSmallIcon);
            savedSmallIcon = 0;
        }
        if(savedLargeIcon != 0) {
            setCustomLargeIcon(context, savedLargeIcon);
            savedLargeIcon = 0;
        }
    }

    /**
     * Returns null when SDKClient throws or has no context, and loads storage the first time a
     * context is available.
     */
    private Context reGetContext(){
        try{
            Context context = SDKClient.getInstance().getContext();
            if(context!=null) {
                if(pushStorage == null)
                    loadStorage(context);
            }
            return context;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    private void sendPushOpen(Context context, int savedId, String button) {
        MetricsSender.saveMetricToStorage(
                context,
                new PushOpen(savedId, button));
        // The new metric is saved first, so the send attempt includes it together with any earlier
        // unsent metrics.
        MetricsSender.trySendSavedMetrics(context);
    }

    private void obtainDeviceId(Context context) {
        deviceId = PushStorageUtils.getRegistrationId(context);

        // An empty stored id means no token is stored yet, so Firebase is asked for one; otherwise
        // the stored token is reported and buffered events are flushed.
        if (deviceId.isEmpty()) {
            registerInBackground(context);
        } else {
            MetricsSender.saveMetricToStorage(
                    context,
                    new TokenSend(deviceId));
            SDKClient.getInstance().sendBufferedEvents();
        }
    }

    /**
     * Reached only from the constructor, where pushListener is null, so the token reaches the
     * listener later through setPushListener. Catching Error as well covers linkage failures such
     * as missing Firebase classes.
     */
    private void registerInBackground(Context context) {
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            // A null token leaves deviceId at the empty stored value and sends nothing.
            if(token != null)
                sendRegistrationToServer(context, deviceId = token);
            if (pushListener != null)
                pushListener.onRegisteredForPushNotifications(deviceId);
        } catch (Exception ex) {
            CoreLog.e("ElteNix", ex.getMessage());
            if(pushListener != null)
                pushListener.onFailedToRegisteredForPushNotifications(ex.getMessage());
        } catch (Error er) {
            CoreLog.e("ElteNix", er.getMessage());
            if(pushListener != null)
                pushListener.onFailedToRegisteredForPushNotifications(er.getMessage());
        }
    }

    private void sendRegistrationToServer(Context context, String regid) {
        // Persisting the id lets the next obtainDeviceId skip Firebase and report the stored token
        // directly.
        PushStorageUtils.storeRegistrationId(context, regid);
        MetricsSender.saveMetricToStorage(
                context,
                new TokenSend(regid));
        SDKClient.getInstance().sendBufferedEvents();
    }
}
