/*
 * Robolectric tests of push handling as a native app and as a Unity game use it: token
 * registration, showing data messages as notifications, taps on the notification or its buttons,
 * hidden messages, channels and the icon. The listener writes each callback as a text line into
 * calls, in order, and tests compare against those lines. receive() feeds a message to the FCM
 * service and waits for the notification whose id is the message's "_k". sent() keeps uploading
 * until a push metric code ("pt", "pr" or "po") appears in the back end's recorded text.
 */
package com.eltenix.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltenix.TestSupport;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.firebase.DTDFcmMessagingService;
import com.eltenix.push.logic.DTDFcmInstanceIdService;
import com.eltenix.push.logic.notification.ActionButton;
import com.eltenix.push.unityplugin.PushProxy;
import com.eltenix.push.utils.PushStorageUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static com.eltenix.TestSupport.idleFor;
import static com.eltenix.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final TestSupport backEnd = new TestSupport();
    /**
     * Every listener callback adds one line here, so index and frequency checks show the order and
     * number of calls.
     */
    private final List<String> calls = new ArrayList<>();
    private Application app;
    private NotificationManager notifications;

    private final PushListener listener = new PushListener() {
        @Override
        public void onRegisteredForPushNotifications(String token) {
            calls.add("token " + token);
        }

        @Override
        public void onFailedToRegisteredForPushNotifications(String error) {
            calls.add("error " + error);
        }

        @Override
        public void onPushNotificationsReceived(HashMap<String, Object> data) {
            // The "_k" value doubles as the notification id, so "received 42" pairs with
            // notification 42.
            calls.add("received " + data.get("_k"));
        }

        @Override
        public void onPushNotificationOpened(PushMessage message, ActionButton button) {
            calls.add("opened " + message.getSystemId() + " " + (button == null ? null : button.getId()));
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        backEnd.startBackEnd(100, 20);
        TestSupport.startSdk();
    }

    @After
    public void tearDown() {
        backEnd.stopBackEnd();
    }

    /**
     * Builds the message data from alternating keys and values, as FCM delivers it.
     */
    private static HashMap<String, String> push(String... keysValues) {
        HashMap<String, String> data = new HashMap<>();
        for (int i = 0; i < keysValues.length; i += 2) {
            data.put(keysValues[i], keysValues[i + 1]);
        }
        return data;
    }

    /**
     * Push as a native host app starts it, with its listener.
     */
    private void startPush() {
        // Init gets an empty Intent, so no tap is delivered at start; the listener is set after
        // init and must still get the token.
        ElteNixPushManager.init(new Intent());
        PushListenerDispatcher.getInstance().setListener(listener);
    }

    private Notification receive(int id, HashMap<String, String> data) throws Exception {
        Robolectric.buildService(DTDFcmMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // The message is handled asynchronously, so the test idles until the notification with
        // that id is posted.
        idleUntil(() -> shadowOf(notifications).getNotification(id) != null);
        assertTrue(calls.contains("received " + id));
        return shadowOf(notifications).getNotification(id);
    }

    /**
     * Sends until the metric of the code has reached the back end: a push's metrics may be saved
     * by the notification's background task after the test goes on.
     */
    private String sent(String code) throws Exception {
        idleUntil(() -> {
            // Each round sends, then idles briefly, so metrics saved late are picked up by a later
            // round.
            SDKClient.getInstance().sendBufferedEvents();
            idleFor(100);
            return backEnd.received().contains("\"" + code + "\"");
        });
        return backEnd.received();
    }

    @Test
    public void tokenIsStoredSentAndGivenToTheListener() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        startPush();
        // The first callback after startPush is the Firebase token, even though the listener was
        // set after init.
        assertEquals("token " + token, calls.get(0));
        // The token is uploaded as a "pt" entry holding just the token.
        assertTrue(sent("pt").contains("\"pt\":[{\"token\":\"" + token + "\"}]"));

        Robolectric.buildService(DTDFcmMessagingService.class).create().get().onNewToken("new-token");
        assertEquals("token new-token", calls.get(1));
        // A new token goes to the listener and replaces the stored registration id.
        assertEquals("new-token", PushStorageUtils.getRegistrationId(app));

        Robolectric.buildService(DTDFcmInstanceIdService.class).create().get().onTokenRefresh();
        // A token refresh reports the Firebase token again as the third callback.
        assertEquals("token " + token, calls.get(2));
    }

    @Test
    public void dataMessageIsCountedAndShownWithItsButtons() throws Exception {
        startPush();
        Notification notification = receive(42, push("_k", "42", "title", "Sale", "alert", "All items -50%",
                "color", "ff0000", "badge", "3",
                "actions", "[{\"id\":\"buy\",\"text\":\"Buy\"},{\"id\":\"later\",\"text\":\"Later\"}]"));

        assertEquals("Sale", shadowOf(notification).getContentTitle().toString());
        assertEquals("All items -50%", shadowOf(notification).getContentText().toString());
        assertEquals(2, notification.actions.length);
        assertEquals("Later", notification.actions[1].title.toString());
        // The six-digit colour "ff0000" is shown fully opaque, as 0xffff0000.
        assertEquals(0xffff0000, notification.color);
        assertEquals(3, notification.number);
        // Receiving the message is counted as a "pr" entry with the push id 42.
        assertTrue(sent("pr").contains("\"pr\":[{\"pushId\":42,"));
    }

    @Test
    public void tapOnAButtonTellsTheListenerAndSendsPushOpenOnce() throws Exception {
        startPush();
        Notification notification = receive(7, push("_k", "7", "title", "T", "alert", "A",
                "actions", "[{\"id\":\"play\",\"text\":\"Play\"}]"));
        // The button's PendingIntent holds the message and the button id, so the test can act out
        // the tap by hand.
        Intent tap = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        PushMessage message = (PushMessage) tap.getSerializableExtra(PushClient.MESSAGE_BUNDLE);

        PushClient.getInstance().onPushClicked(app, message, tap.getStringExtra(PushClient.BUTTON_ID_BUNDLE));
        assertTrue(calls.toString(), calls.contains("opened 7 play"));
        // The "po" entry must name the button: "[^}]*" keeps the match inside the first entry.
        assertTrue(sent("po").matches("(?s).*\"po\":\\[\\{\"pushId\":7,[^}]*\"button\":\"play\".*"));

        PushClient.getInstance().onPushClicked(app, (PushMessage) tap.getSerializableExtra(PushClient.MESSAGE_BUNDLE), "play");
        SDKClient.getInstance().sendBufferedEvents();
        idleFor(1000);
        // A second tap on the same message is skipped, so "po" appears only once; splitting on it
        // gives two pieces.
        assertEquals("a repeat tap is skipped", 1, backEnd.received().split("\"po\"").length - 1);
    }

    @Test
    public void tapOnAnOlderNotificationCarriesItsOwnPush() throws Exception {
        startPush();
        Notification older = receive(101, push("_k", "101", "alert", "A", "link", "https://example.com/sale"));
        receive(102, push("_k", "102", "alert", "B"));
        // The older notification's content intent carries push 101, not the later 102, so each
        // notification opens its own message.
        PushMessage tapped = (PushMessage) shadowOf(older.contentIntent).getSavedIntent().getSerializableExtra(PushClient.MESSAGE_BUNDLE);
        assertEquals(101, tapped.getSystemId());

        PushClient.getInstance().onPushClicked(app, tapped, null);
        assertTrue(calls.contains("opened 101 null"));
        // A tap on a message with a link starts an activity for that link.
        assertEquals("https://example.com/sale", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void tapBeforeTheStartOpensTheAppAndIsHandledOnceAtInit() throws Exception {
        // The launcher is added before the reset, so the receiver can find an activity to open
        // while the SDK is not started.
        TestSupport.addLauncher(app);
        TestSupport.reset();
        receiverWithoutUnity().onReceive(app, new Intent("com.eltenix.android.push.CLICKED")
                .putExtra(PushClient.MESSAGE_BUNDLE, new PushMessage(push("_k", "12", "alert", "A"))));
        // With no Unity and no running SDK, the tap receiver opens the app's launcher activity,
        // GameActivity.
        assertEquals("GameActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        TestSupport.startSdk();
        startPush();
        // The saved tap reaches the listener exactly once when push starts, and a "po" entry is
        // sent for it.
        assertEquals(calls.toString(), 1, Collections.frequency(calls, "opened 12 null"));
        assertTrue(sent("po").contains("\"po\":[{\"pushId\":12,"));
    }

    /**
     * The tap receiver as a native host app has it: where the Unity player is not found.
     */
    private static BroadcastReceiver receiverWithoutUnity() throws Exception {
        ClassLoader withoutUnity = new ClassLoader(PushTest.class.getClassLoader()) {
            // defines the receiver and PushProxy itself, so that PushProxy.isUnity looks for Unity here
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Any class of the Unity player fails to load, as in an app without Unity.
                if (name.startsWith("com.unity3d.")) {
                    throw new ClassNotFoundException(name);
                }
                // All other classes come from the parent loader, so the receiver shares the SDK's
                // singletons and statics with the test.
                if (!name.equals(PushClickReceiver.class.getName()) && !name.equals(PushProxy.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                try {
                    // The bytes are read from the parent's class file; this needs the class on a
                    // plain file path, and any failure becomes a ClassNotFoundException.
                    byte[] code = Files.readAllBytes(Paths.get(getParent().getResource(name.replace('.', '/') + ".class").toURI()));
                    return defineClass(name, code, 0, code.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        // The cast works because BroadcastReceiver itself comes from the parent loader.
        return (BroadcastReceiver) withoutUnity.loadClass(PushClickReceiver.class.getName()).newInstance();
    }

    @Test
    public void hostsIconIsOnTheNextNotificationAfterATap() throws Exception {
        startPush();
        ElteNixPushManager.getInstance(app).setCustomSmallIcon(android.R.drawable.star_on);
        // A tap between setting the icon and the next message must not reset it, so notification 2
        // shows the host's icon.
        PushClient.getInstance().onPushClicked(app, new PushMessage(push("_k", "1")), null);
        assertEquals(android.R.drawable.star_on, receive(2, push("_k", "2", "alert", "A")).getSmallIcon().getResId());
    }

    @Test
    public void hiddenMessageShowsNothingAndCountsAsATap() throws Exception {
        startPush();
        Robolectric.buildService(DTDFcmMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(push("_k", "9", "hidden", "true", "alert", "A")));
        idleUntil(() -> calls.contains("opened 9 null"));
        assertTrue(calls.contains("received 9"));
        assertNull(shadowOf(notifications).getNotification(9));
        assertTrue(sent("po").contains("\"po\":[{\"pushId\":9,"));
    }

    @Test
    public void unknownChannelFallsBackToTheDefaultOne() throws Exception {
        startPush();
        Notification notification = receive(5, push("_k", "5", "alert", "A", "channel", "unknown"));

        // A channel the app has not created is replaced by the default "_eltenix" channel, which
        // is named "Notifications".
        assertEquals("_eltenix", notification.getChannelId());
        assertEquals("Notifications", notifications.getNotificationChannel("_eltenix").getName().toString());
    }

    @Test
    public void unityGameGetsRegistrationPushesAndTheSavedTap() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The Unity plugin sends its callbacks to the game as printed messages, which the test
        // captures and checks after restoring standard output.
        System.setOut(new PrintStream(printed, true));
        try {
            PushProxy proxy = PushProxy.connect(new Intent());
            // Messages to the game are addressed to this object name.
            proxy.setListenerName("PushListener");
            ElteNixPushManager.getInstance(app).getListener().onFailedToRegisteredForPushNotifications("no network");
            Robolectric.buildService(DTDFcmMessagingService.class).create().get()
                    .onMessageReceived(new RemoteMessage(push("_k", "11", "alert", "A", "actions", "[{\"id\":\"go\",\"text\":\"Go\"}]")));
            idleUntil(() -> shadowOf(notifications).getNotification(11) != null);
            PendingIntent button = shadowOf(notifications).getNotification(11).actions[0].actionIntent;
            // Sending the button's PendingIntent acts out a real tap, which is saved until the
            // game connects again.
            button.send();
            idleFor(300);

            // Reconnecting hands over the saved tap, so its "po" entry with the button "go" is
            // then sent.
            PushProxy.connect(new Intent());
            assertTrue(sent("po").matches("(?s).*\"po\":\\[\\{\"pushId\":11,[^}]*\"button\":\"go\".*"));
        } finally {
            System.setOut(out);
        }
        String game = printed.toString();
        // Splitting on each message and subtracting one counts it, so registration, failure and
        // receipt are each printed exactly once.
        assertEquals(game, 1, game.split("PushListener.onRegisteredForPushNotifications: " + FirebaseInstanceId.getInstance().getToken()).length - 1);
        assertEquals(game, 1, game.split("PushListener.onFailedToRegisteredForPushNotifications: no network").length - 1);
        assertEquals(game, 1, game.split("PushListener.onPushNotificationsReceived: \\{").length - 1);
    }
}
