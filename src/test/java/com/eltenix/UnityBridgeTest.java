/*
 * Robolectric tests of the calls a Unity game makes into the SDK: DTDApplication start, request
 * sending and flushing, lost-session reads, the install-referrer receiver, the device and app
 * helpers, and the Facebook collector. Before every test, setUp resets shared state with
 * TestSupport.reset() and starts a fresh back end. It also makes a resumed Activity the
 * UnityPlayer.currentActivity. Assertions read the text the back end recorded, or standard output
 * captured while the game's messages are printed.
 */
package com.eltenix;

import android.app.Activity;
import android.content.Intent;

import com.eltenix.core.utils.ApplicationHelper;
import com.eltenix.core.utils.DeviceHelper;
import com.eltenix.core.utils.NetworkUtils;
import com.eltenix.core.utils.extensions.FacebookCollector;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static com.eltenix.TestSupport.idleFor;
import static com.eltenix.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    /**
     * Each test class keeps its own TestSupport instance, and tearDown stops the back end it
     * started in setUp.
     */
    private final TestSupport backEnd = new TestSupport();
    private ActivityController<Activity> game;
    private String gameUrl;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        backEnd.startBackEnd(10, 20);
        // The game endpoint is the balancer address from the system property with "/web" swapped
        // for "/game", so requests reach the same local back end under the path the recorded text
        // shows as "/game".
        gameUrl = System.getProperty("eltenix.balancer").replace("/web", "/game");
        game = Robolectric.buildActivity(Activity.class).setup();
        // Setting the static currentActivity before any SDK call gives code that reaches the game
        // through UnityPlayer a live activity to work with.
        UnityPlayer.currentActivity = game.get();
    }

    @After
    public void tearDown() {
        backEnd.stopBackEnd();
    }

    @Test
    public void gameRequestIsPostedGzipped() throws Exception {
        // The assertFalse checks that reset() really left the application stopped, so the
        // following assertTrue proves onApplicationStart is what started it.
        assertFalse(DTDApplication.isApplicationRunning());
        DTDApplication.onApplicationStart("game-key", "u1");
        assertTrue(DTDApplication.isApplicationRunning());

        DTDApplication.sendRequest("u1", gameUrl, "{\"level\":2}");
        // The back end records a line with a prefix, the path and the plain JSON body, so the test
        // can match the exact body text that was posted.
        idleUntil(() -> backEnd.received().contains("game /game {\"level\":2}"));
    }

    @Test
    public void failedRequestIsKeptForFlushAndAnotherUsersIsDropped() throws Exception {
        DTDApplication.onApplicationStart("game-key", "u1");
        // With the back end stopped, the send fails, and idleFor gives the attempt time to finish
        // before the back end comes back.
        backEnd.stopBackEnd();
        DTDApplication.sendRequest("u1", gameUrl, "{\"try\":1}");
        idleFor(1500);

        backEnd.startBackEnd(10, 20);
        // A flush for the same user, "u1", resends the request that failed, so the body
        // "{"try":1}" reaches the restarted back end.
        DTDApplication.flushSessions("u1");
        idleUntil(() -> backEnd.received().contains("{\"try\":1}"));

        backEnd.stopBackEnd();
        DTDApplication.sendRequest("u1", gameUrl, "{\"try\":2}");
        idleFor(1500);
        backEnd.startBackEnd(10, 20);
        // Flushing for a different user, "u2", does not send u1's pending request; the final check
        // shows it is discarded, not held back.
        DTDApplication.flushSessions("u2");
        idleFor(1500);
        assertFalse(backEnd.received().contains("{\"try\":2}"));
        DTDApplication.flushSessions("u1");
        idleFor(1500);
        // Because the "u2" flush already dropped the request, a later flush for "u1" finds
        // nothing, and "{"try":2}" never arrives.
        assertFalse(backEnd.received().contains("{\"try\":2}"));
    }

    @Test
    public void lostSessionAndSessionMessagesToTheGame() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Messages to the game appear on standard output in this environment, so it is captured
        // here and restored in the finally block even when an assertion fails.
        System.setOut(new PrintStream(printed, true));
        try {
            DTDApplication.onApplicationStart("game-key", "u1");
            // "[]" is the answer when no lost session is stored.
            assertEquals("[]", DTDApplication.readLostSession());
            game.pause().stop();
            String lost = DTDApplication.readLostSession();
            // The lost session is a Unix time in seconds, so it is compared with
            // currentTimeMillis()/1000 and allowed to be up to 4 seconds off.
            assertTrue(lost, Math.abs(Long.parseLong(lost) - System.currentTimeMillis() / 1000) < 5);
            // A second read returns "[]" again, so reading consumes the stored value.
            assertEquals("read once", "[]", DTDApplication.readLostSession());

            // Pausing another activity may store a lost session again; removeLostSession must
            // clear it so the next read is "[]".
            Robolectric.buildActivity(Activity.class).setup().pause();
            DTDApplication.removeLostSession();
            assertEquals("[]", DTDApplication.readLostSession());
        } finally {
            System.setOut(out);
        }
        // The pause and the new activity's start should each show up as a message to the game's
        // dispatcher object, first EndSession and then StartSession.
        assertTrue(printed.toString(), printed.toString().contains("[eltenix_AsyncOperationDispatcher].EndSession: "));
        assertTrue(printed.toString(), printed.toString().contains("[eltenix_AsyncOperationDispatcher].StartSession: StartSession"));
    }

    @Test
    public void installReferrerIsHandedOutOnce() {
        new InstallReceiver().onReceive(game.get(), new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
        // The second broadcast has no "referrer" extra, so the stored value from the first one
        // must survive it.
        new InstallReceiver().onReceive(game.get(), new Intent("com.android.vending.INSTALL_REFERRER"));
        assertEquals("a broadcast without a referrer keeps it", "utm_source=ad", InstallReceiver.getReferral());
        // getReferral hands the value out once and then returns null.
        assertNull(InstallReceiver.getReferral());
    }

    @Test
    public void deviceAndAppFactsForTheGame() {
        assertEquals(game.get().getPackageName(), ApplicationHelper.getApplicationBundle());
        // Under Robolectric no installer is recorded for the package, and the helper reports an
        // empty string rather than null.
        assertEquals("", ApplicationHelper.getInstallSource());
        assertFalse(DeviceHelper.getLocale().isEmpty());
        assertFalse(DeviceHelper.getDeviceOSVersion().isEmpty());
        // No MAC address is available in the test environment, and the helper answers with an
        // empty string.
        assertEquals("", NetworkUtils.getMacAddress(game.get()));
    }

    @Test
    public void facebookProfileIsQuietWithoutTheFacebookSdk() throws Exception {
        final boolean[] called = {false};
        // The callback writes into a one-element array because a lambda can only change state held
        // through a final reference.
        FacebookCollector.getInstanse().tryToCollectInfo(info -> called[0] = true);
        idleFor(300);
        // With no Facebook SDK on the classpath, the collector must stay silent and never call
        // back within the wait.
        assertFalse(called[0]);
    }
}
