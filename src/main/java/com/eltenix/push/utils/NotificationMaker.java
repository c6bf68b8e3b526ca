/*
 * Turns raw push data into a shown notification on a background thread. doInBackground expects a
 * Context and then a Bundle or a string Map, builds a PushMessage and reports receipt to
 * PushClient. It then either treats a hidden message as clicked at once, or builds a notification
 * through NotificationConstructor and posts it under the message's system id. Tapping the
 * notification sends a broadcast back to this app carrying the message. It returns null on every
 * path, so the task result carries nothing.
 */
package com.eltenix.push.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.eltenix.android.R;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.PushClient;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.PushStorage;
import com.eltenix.push.logic.notification.NotificationConstructor;

import java.util.HashMap;
import java.util.Map;

public class NotificationMaker extends AsyncTask<Object, Void, Notification> {

    @Override
    protected Notification doInBackground(Object... params) {
        Context applicationContext = (Context)params[0];
        PushMessage message = new PushMessage(getCurrentParameters(params[1]));
        int id = message.getSystemId();
        CoreLog.d("DTDPushMessages", "Message: " + message);
        PushClient.getInstance().onPushReceived(message);
        // Hidden messages show nothing and go straight to the click handler.
        if(message.isHidden()){
            PushClient.getInstance().onPushClicked(applicationContext, message, null);
        } else {
            NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            PushStorage pushStorage = IOUtils.loadStorage(applicationContext, PushStorage.class, PushStorage.NAME, false);
            if (notificationManager == null) {
                Log.e("ElteNix", "notificationManager is null");
                return null;
            }
            Intent notificationIntent = obtainIntent(applicationContext);

            if(notificationIntent != null) {

                notificationIntent.putExtra(PushClient.MESSAGE_BUNDLE, message);

                Notification.Builder builder = null;
                String channelId = message.getChannel();
                // From API 26 a builder needs a channel: the default one is created on first use,
                // and a channel named by the message is used only if the app has already
                // registered it, else the default.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    if(notificationManager.getNotificationChannel(DEFAULT_CHANNEL) == null){
                        NotificationChannel defaultChannel = new NotificationChannel(DEFAULT_CHANNEL,
                                applicationContext.getString(R.string.default_notification_channel_name),
                                NotificationManager.IMPORTANCE_DEFAULT);
                        notificationManager.createNotificationChannel(defaultChannel);
                    }
                    if(channelId == null){
                        builder = new Notification.Builder(applicationContext, DEFAULT_CHANNEL);
                    } else {
                        if(notificationManager.getNotificationChannel(channelId) != null){
                            builder = new Notification.Builder(applicationContext, channelId);
                        } else {
                            builder = new Notification.Builder(applicationContext, DEFAULT_CHANNEL);
                        }
                    }
                } else {
                    builder = new Notification.Builder(applicationContext);
                }
                NotificationConstructor constructor = new NotificationConstructor(applicationContext);
                constructor.fillNotification(builder, message, pushStorage);

                builder.setContentIntent(obtainPendingIntent(applicationContext, notificationIntent, id));

                Notification notification;
                // Before API 16 only the older getNotification method exists on the builder.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    notification = builder.getNotification();
                } else {
                    notification = builder.build();
                }

                // Auto-cancel is also set on the flags, so a tap dismisses the notification;
                // notifying with the same id replaces an earlier notification with that id.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(id, notification);
            }
        }
        return null;
    }

    private PendingIntent obtainPendingIntent(Context context, Intent notificationIntent, int id) {
        // The push id is the request code, so each notification's tap carries its own push, and
        // FLAG_UPDATE_CURRENT updates only the intent of a push with the same id.
        return PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The intent is explicit to this package, so only the app's own receivers get the click
     * broadcast.
     */
    private Intent obtainIntent(Context context){
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction("com.eltenix.android.push.CLICKED");
        return intent;
    }

    /**
     * Bundle values are turned into strings with String.valueOf, so 5 becomes "5" and a null value
     * becomes "null"; any other object is cast to a string Map and copied.
     */
    private HashMap<String,String> getCurrentParameters(Object object) {
        HashMap<String,String> currentParameters = new HashMap<String, String>();
        if (object instanceof Bundle) {
            Bundle bundle = (Bundle) object;
            for(String key: bundle.keySet()){
                currentParameters.put(key, String.valueOf(bundle.get(key)));
            }
        } else {
            currentParameters =  new HashMap<>( (Map<? extends String, ? extends String>) object);
        }

        return currentParameters;
    }

    /**
     * Default channel id, created with the app's default channel name string on first use.
     */
    private static final String DEFAULT_CHANNEL = "_eltenix";

}
