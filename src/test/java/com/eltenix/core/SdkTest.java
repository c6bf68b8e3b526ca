/*
 * Robolectric tests of SDK start-up and session handling: init arguments, the balancer's config
 * and how its result codes update it, session opening and closing across activity pauses, keeping
 * failed uploads across restarts, and the saved-user data read by the game.
 * TestSupport.startBackEnd(sendCount, sessionDelay) serves the balancer and worker. startSdk()
 * initializes the SDKClient singleton, and reset() clears it, so reset followed by startSdk acts
 * as an app restart. Several tests save storages before such a restart to show what is read back
 * from files.
 */
package com.eltenix.core;

import android.app.Activity;
import android.app.Application;

import com.eltenix.TestSupport;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.SDKRequests;
import com.eltenix.core.logic.UsersStorages;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.nativedata.NativeDataLoader;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.eltenix.TestSupport.KEY;
import static com.eltenix.TestSupport.SECRET;
import static com.eltenix.TestSupport.idleFor;
import static com.eltenix.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private final TestSupport backEnd = new TestSupport();
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // The back end is not started in setUp, because each test picks its own send count and
        // session delay.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backEnd.stopBackEnd();
    }

    @Test
    public void startTakesTheBalancersConfigAndKeepsIt() throws Exception {
        backEnd.startBackEnd(7, 20);
        SDKClient client = TestSupport.startSdk();

        NetworkStorage config = client.getNetworkStorage();
        // The active node must point at the local back end started above.
        assertTrue(config.getActiveNodeUrl().startsWith("http://127.0.0.1:"));
        assertEquals(7, config.getSendCount());
        assertEquals("1", config.getConfigVersion());
        assertTrue(client.getUsersStorages().getDataStorage().getSessionInfo().isOpenedSession());
        // The config received at start is written under the application key's folder, as the file
        // NetworkStorage1.
        assertTrue(new File(app.getFilesDir(), KEY + "/NetworkStorage1").exists());
        // The back end must record no 403, so the requests made during start are accepted.
        assertFalse(backEnd.received().contains("403"));
    }

    @Test
    public void refusedStarts() throws Exception {
        backEnd.startBackEnd(10, 20);
        // An empty key, a null secret and a null application are each refused, so after all three
        // no user storages exist.
        ElteNix.init(app, "", SECRET);
        ElteNix.init(app, KEY, null);
        ElteNix.init(null, KEY, SECRET);
        assertNull(SDKClient.getInstance().getUsersStorages());

        SDKClient client = TestSupport.startSdk();
        UsersStorages storages = client.getUsersStorages();
        // A second init with other credentials is ignored while the SDK runs: the key and the very
        // same storages instance (checked with ==) remain.
        ElteNix.init(app, "other-key", "other-secret");
        assertEquals(KEY, client.getApplicationKey());
        assertTrue(storages == client.getUsersStorages());
    }

    @Test
    public void closedSessionIsSentSignedAfterALongPause() throws Exception {
        // A session delay of 0 means a pause of 1.1 seconds is enough to end the session;
        // shortPauseContinuesTheSession makes the same pause with 20, and its session continues.
        backEnd.startBackEnd(100, 0);
        TestSupport.startSdk();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Thread.sleep(1100);
        activity.pause().stop();
        Thread.sleep(1100);
        // The new activity's start after the long pause closes the previous session, which is then
        // sent in an "ss" entry.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();

        idleUntil(() -> backEnd.received().contains("\"ss\""));
        // The first recorded request is the core one, with the uid in its query; it must carry a
        // New start and a Closed end.
        String line = backEnd.received().split("\n")[0];
        assertTrue(line, line.startsWith("core uid="));
        assertTrue(line, line.contains("\"startEvent\":\"New\""));
        assertTrue(line, line.contains("\"endEvent\":\"Closed\""));
    }

    @Test
    public void shortPauseContinuesTheSession() throws Exception {
        backEnd.startBackEnd(100, 20);
        SDKClient client = TestSupport.startSdk();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        Thread.sleep(1100);
        activity = Robolectric.buildActivity(Activity.class).setup();

        // The pause is counted in the continued session's delay, which must be at least 1 after a
        // 1.1-second pause.
        assertTrue(client.getUsersStorages().getDataStorage().getSessionInfo().getCurrentSessionData().getDelay() >= 1);
        activity.pause().stop();
        idleFor(500);
        // Pausing again without another long wait sends no "ss" entry, because the session is
        // still open.
        assertFalse(backEnd.received().contains("\"ss\""));
    }

    @Test
    public void failedUploadIsKeptAndSentFirstNextTime() throws Exception {
        backEnd.startBackEnd(100, 20);
        SDKClient client = TestSupport.startSdk();
        backEnd.stopBackEnd();

        client.addMetric(new Metric("First", "m1"));
        // With the back end stopped, this upload fails, and the batch holding "m1" must be kept
        // for later.
        client.sendBufferedEvents();
        idleFor(1500);
        client.addMetric(new Metric("Second", "m2"));
        // Saving writes both the failed batch and the unsent "m2" to files, so they survive the
        // reset below.
        client.saveStorages();

        // the app starts again with the back end back
        backEnd.startBackEnd(100, 20);
        TestSupport.reset();
        TestSupport.startSdk();
        idleUntil(() -> backEnd.received().contains("\"m2\""));
        String[] lines = backEnd.received().split("\n");
        // On restart, the batch that failed earlier is sent before newer metrics, so "m1" is on
        // the first recorded line and "m2" on the second.
        assertTrue(lines[0], lines[0].contains("\"m1\""));
        assertTrue(lines[1], lines[1].contains("\"m2\""));

        // and the app starts again: what the worker accepted is not sent again
        idleFor(1000);
        TestSupport.reset();
        TestSupport.startSdk();
        idleFor(1000);
        // After another restart only the two earlier lines exist, so batches the worker accepted
        // are not kept for resending.
        assertEquals(2, backEnd.received().split("\n").length);
    }

    @Test
    public void nativeDataGivesTheSavedUsersToTheGame() throws Exception {
        backEnd.startBackEnd(100, 20);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Before the SDK has started no users are saved, and the game gets "{}".
        assertEquals("{}", NativeDataLoader.GetNativeData(KEY));

        TestSupport.startSdk();
        // After start, the saved data lists the empty user id as active, with a level of 0.
        assertEquals("{\"activeUserId\":\"\",\"users\":{\"\":{\"level\":0}}}", NativeDataLoader.GetNativeData(KEY));
        NativeDataLoader.RemoveNativeData(KEY);
        // RemoveNativeData deletes the saved data, so the next read is "{}" again.
        assertEquals("{}", NativeDataLoader.GetNativeData(KEY));
    }
    @Test
    public void balancerResultCodesKeepOverwriteOrClearTheConfig() throws Exception {
        backEnd.startBackEnd(10, 20);
        final List<String> bodies = new ArrayList<>();
        // The stub balancer answers with these bodies one after another and records each request
        // body in bodies, so bodies.get(1) is the request that received the second answer.
        HttpServer balancer = TestSupport.startBalancer(bodies,
                "{\"result\":1,\"worker\":\"http://w1\",\"configVersion\":\"7\",\"excludeMetrics\":[\"m1\"],\"sessionDelay\":5}",
                "{\"result\":0,\"worker\":\"http://w2\",\"countForRequest\":3}",
                "{\"result\":2,\"worker\":\"http://w3\"}",
                "{\"worker\":\"http://w4\",\"configVersion\":\"9\"}");
        try {
            NetworkStorage config = TestSupport.startSdk().getNetworkStorage();
            // Result 1 gives a complete config: version "7", "m1" excluded and a session delay of
            // 5.
            assertEquals("7", config.getConfigVersion());
            assertTrue(config.isMetricExcluded("m1"));
            assertEquals(5, config.getSessionDelay());

            config = askBalancer();
            // The second request carries the saved version "7", so the balancer can answer result
            // 0 to keep it.
            assertTrue(bodies.get(1), bodies.get(1).contains("\"configVersion\":\"7\""));
            assertEquals("kept", "7", config.getConfigVersion());
            assertTrue(config.isMetricExcluded("m1"));
            // Result 0 keeps the version and the exclusions but still takes the new worker and its
            // count for requests.
            assertEquals("http://w2", config.getActiveNodeUrl());
            assertEquals(3, config.getSendCount());

            config = askBalancer();
            assertNull("cleared", config.getConfigVersion());
            assertFalse(config.isMetricExcluded("m1"));
            assertEquals("http://w3", config.getActiveNodeUrl());

            config = askBalancer();
            assertEquals("no result: a whole new config", "9", config.getConfigVersion());
            // An answer without a result replaces the config as a whole, so the session delay
            // returns to 20 even though this answer carries none.
            assertEquals(20, config.getSessionDelay());
        } finally {
            balancer.stop(0);
        }
    }

    private NetworkStorage askBalancer() throws Exception {
        final NetworkStorage[] answer = new NetworkStorage[1];
        // getActiveNode answers through a callback, so the result goes into a one-element array
        // and the test idles until it is set.
        SDKRequests.getActiveNode(app, storage -> answer[0] = storage);
        idleUntil(() -> answer[0] != null);
        // Each answer is saved as the current config, so the next balancer request starts from it,
        // as the version sent after result 1 shows.
        IOUtils.saveStorage(app, answer[0], NetworkStorage.NAME, true);
        return answer[0];
    }
}
