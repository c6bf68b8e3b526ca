/*
 * Sends one GCM push through the Robolectric runtime and checks each hand-off:
 * GcmBroadcastReceiver must start GcmIntentService with the broadcast and release its wake lock
 * within a minute; the service, run by hand on that intent, must post a notification built from
 * the title and alert extras; and after a flush the back end must hold a push-received record for
 * the _k id.
 */
package com.eltenix.push.logic;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.eltenix.TestSupport;
import com.eltenix.core.logic.SDKClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

import static com.eltenix.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
    private final TestSupport backEnd = new TestSupport();

    @After
    public void tearDown() {
        backEnd.stopBackEnd();
    }

    @Test
    public void gcmBroadcastSavesPushReceivedAndPostsTheNotification() throws Exception {
        TestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.addLauncher(app);
        backEnd.startBackEnd(100, 20);
        TestSupport.startSdk();
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);

        new GcmBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("_k", "31").putExtra("title", "News").putExtra("alert", "A new level is out"));
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), forwarded.getComponent().getClassName());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // Runs all main-looper work due within one minute of fake time, so the wake lock must be
        // released by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse("the wake lock is let go", wakeLock.isHeld());
        // Robolectric does not run started services by itself, so the service is created and
        // handed the forwarded intent directly.
        Robolectric.buildService(GcmIntentService.class).create().get().onHandleIntent(forwarded);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("News", shadowOf(notification).getContentTitle().toString());
        assertEquals("A new level is out", shadowOf(notification).getContentText().toString());
        // getClassName gives the full name, so this expects a class named GameActivity with no
        // package.
        assertEquals("GameActivity", shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        SDKClient.getInstance().sendBufferedEvents();
        // The _k extra "31" must arrive as the number 31 in the first entry of the "pr" array.
        idleUntil(() -> backEnd.received().contains("\"pr\":[{\"pushId\":31,"));
    }
}
