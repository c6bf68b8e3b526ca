/*
 * Handles each incoming push broadcast. If the app holds the permissions, it vibrates and wakes
 * the screen. It then records a received-push metric and hands the same intent to
 * GcmIntentService, which posts the notification. Any exception is printed and swallowed, so a
 * failure in an early step skips every later step, including the forwarding.
 */
package com.eltenix.push.logic;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;

import com.eltenix.push.data.PushMessage;
import com.eltenix.push.data.metrics.PushReceived;
import com.eltenix.push.utils.MetricsSender;

public class GcmBroadcastReceiver extends BroadcastReceiver {
	public static final String TAG = GcmBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Each device effect is checked against its permission first, so a missing permission
			// skips that effect rather than raising a SecurityException.
			if (context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
				Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(500);
			}

			if (context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
				// Held for 10 s at most, so the screen is woken for the push and then let go.
				wakeLock.acquire(10000);
			}

			// Report the push metric carried in the "_k" extra
			Bundle extras;
			if ((extras = intent.getExtras()) != null && extras.containsKey(PushMessage.SYSTEM_ID)) {
				// A non-numeric id makes parseInt throw, and through the catch below this also
				// stops the intent from being forwarded.
				MetricsSender.saveMetricToStorage(context, new PushReceived(Integer.parseInt(extras.get(PushMessage.SYSTEM_ID).toString())));
			}

			GcmIntentService.forwardToService(context, intent, GcmIntentService.class.getName());
			// Reports RESULT_OK as the result of the broadcast once the service has been started.
			setResult(Activity.RESULT_OK, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
