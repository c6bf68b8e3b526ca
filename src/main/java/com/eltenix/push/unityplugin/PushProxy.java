/*
 * Relays push-notification events from the push manager to a Unity listener object. connect()
 * starts the manager with the launch intent. If that intent has no push id, it uses the extras
 * stored earlier by saveExtras instead. It then returns one shared proxy that is registered as the
 * push listener. The registration id, registration error and latest push payload are held in
 * fields until setListenerName supplies a target, and each is cleared once sent. Only one value of
 * each kind is held, so a newer one replaces an undelivered older one.
 */
package com.eltenix.push.unityplugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.ElteNixPushManager;
import com.eltenix.push.PushListener;
import com.eltenix.push.PushListenerDispatcher;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.PushStorage;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class PushProxy {

    public static final String SAVED_EXTRAS = "DTD_SAVED_EXTRAS";

    private static PushProxy instance;

    public static PushProxy connect(Intent intent) {
        CoreLog.d("ElteNix", "Intent: " + intent);
        // Any exception from reading extras or starting the manager is printed and swallowed, and
        // the shared proxy is still returned.
        try
        {
            Bundle bundle = intent.getExtras();

            // Without push extras in the launch intent, fall back to the extras saved earlier
            if (bundle == null || bundle.get(PushMessage.SYSTEM_ID) == null) {
                // loadExtras also clears the stored bundle, so saved extras are replayed on one
                // launch only.
                bundle = loadExtras(SDKClient.getInstance().getContext());
                if (bundle != null) {
                    // The stored bundle is wrapped in a fresh VIEW intent so the manager receives
                    // it as ordinary intent extras.
                    intent = new Intent("android.intent.action.VIEW");
                    intent.putExtras(bundle);
                }
            }
            ElteNixPushManager.init(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return getInstance();
    }

    private static PushProxy getInstance() {
        if (null == instance) {
            instance = new PushProxy();
        }

        return instance;
    }

    /**
     * Returns true only when the UnityPlayer class can be loaded by name.
     */
    public static boolean isUnity(){
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Building the single instance is what hooks the dispatcher, so events reach this proxy only
     * after the first connect call.
     */
    private PushProxy() {
        PushListenerDispatcher.getInstance().setListener(pushListener);
    }

    private String registrationError;
    private String registrationId;
    private String pendingPushJson;
    private String listenerName;

    /**
     * Flushes anything buffered before a listener existed, in the order id, error, then push.
     */
    public void setListenerName(String listenerName) {
        this.listenerName = listenerName;
        sendRegistrationId();
        sendRegistrationError();
        sendPendingPush();
    }

    private PushListener pushListener = new PushListener() {
        @Override
        public void onRegisteredForPushNotifications(String registrationId) {
            PushProxy.this.registrationId = registrationId;
            sendRegistrationId();
        }

        @Override
        public void onFailedToRegisteredForPushNotifications(String error) {
            PushProxy.this.registrationError = error;
            sendRegistrationError();
        }

        @Override
        public void onPushNotificationsReceived(HashMap<String, Object> data) {
            try {
                // If the map cannot be converted, the exception is printed and any earlier pending
                // payload is left in place.
                JSONObject json = new JSONObject(data);
                PushProxy.this.pendingPushJson = json.toString();
                sendPendingPush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void sendPendingPush() {
        if (pendingPushJson != null && listenerName != null) {
            sendToUnity("onPushNotificationsReceived", pendingPushJson);
            pendingPushJson = null;
        }
    }

    private void sendRegistrationError() {
        if (registrationError != null && listenerName != null) {
            sendToUnity("onFailedToRegisteredForPushNotifications", registrationError);
            registrationError = null;
        }
    }

    private void sendRegistrationId() {
        // An empty id is neither sent nor cleared.
        if (registrationId != null && registrationId.length() > 0 && listenerName != null) {
            sendToUnity("onRegisteredForPushNotifications", registrationId);
            registrationId = null;
        }
    }

    // Calls UnityPlayer.UnitySendMessage via reflection so the plugin does not depend on Unity classes
    private void sendToUnity(String methodName, String message) {
        if (listenerName == null) return;

        try {
            // The class and method are looked up again on every call. On failure the message is
            // only printed, and the caller still clears its field, so the value is lost.
            Class unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method unitySendMessageMethod = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
            unitySendMessageMethod.invoke(null, listenerName, methodName, message);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveExtras(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The load, replace and save sequence overwrites any earlier saved bundle. An intent
            // without extras leaves storage untouched.
            PushStorage storage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME, false);
            storage.setSavedBundle(bundle);
            IOUtils.saveStorage(context, storage, PushStorage.NAME, false);

            CoreLog.d("ElteNix", "Saved string: "+bundle.toString());
        }
    }

    public static Bundle loadExtras(Context context) {
        if (context == null) return null;

        PushStorage storage = IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME, false);
        Bundle bundle = storage.getSavedBundle();
        // The storage is saved again right after clearing, so the next load will not return this
        // bundle again.
        storage.clearSavedBundle();
        IOUtils.saveStorage(context, storage, PushStorage.NAME, false);

        CoreLog.d("ElteNix", "Loaded bundle: "+(bundle == null ? "null" : bundle.toString()));

        return bundle;
    }

}
