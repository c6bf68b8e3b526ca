/*
 * Receives the forwarded push intent on an IntentService worker thread and asks
 * GoogleCloudMessaging for its message type. Send-error, deleted and normal messages are all
 * handled the same way: a notification is built from the title and body extras. Tapping the
 * notification opens the app's launch activity with the push extras attached. Every notification
 * uses the same id, so each new push replaces the one before it.
 */
package com.eltenix.push.logic;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.eltenix.push.data.PushMessage;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * Retargets the caller's own intent at the named service class, so its extras reach
	 * onHandleIntent unchanged.
	 */
	static void forwardToService(Context context, Intent intent, String intentServiceClassName) {
		intent.setClassName(context, intentServiceClassName);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			String messageType = gcm.getMessageType(intent);

			// Missing or empty extras end handling without a notification, and a message type
			// other than the three below also posts nothing.
			if (extras == null || extras.isEmpty()) {
				return;
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				showNotification(extras);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				showNotification(extras);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				showNotification(extras);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showNotification(Bundle message) {
		Context context = this;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Stays 0 as the small icon if the lookup of the application icon below fails.
		int logo = 0;

		PackageManager pm = context.getPackageManager();

		if (pm != null) {
			Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());

			// If the package has no launch activity, no notification is posted at all.
			if (intent != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtras(message);

				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites
				// its extras, so tapping the notification delivers the latest push's data.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				String packageName;
				ApplicationInfo applicationInfo;
				try {
					packageName = context.getPackageName();
					applicationInfo = pm.getApplicationInfo(packageName, 0);
					logo = applicationInfo.icon;
				} catch (Exception e) {
					e.printStackTrace();
				}

				Notification.Builder builder = new Notification.Builder(context).setSmallIcon(logo).setAutoCancel(true).setContentTitle(message.getString(PushMessage.TITLE))
						.setStyle(new Notification.BigTextStyle().bigText(message.getString(PushMessage.BODY))).setContentText(message.getString(PushMessage.BODY));

				builder.setContentIntent(contentIntent);

				Notification notification = builder.build();

				notificationManager.notify(NOTIFICATION_ID, notification);
			}
		}
	}
}
