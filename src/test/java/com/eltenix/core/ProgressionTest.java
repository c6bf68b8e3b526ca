/*
 * Robolectric tests of how progression events are merged in the metrics storage and then sent. A
 * ProgressionEvent carries an id, parameters and an Opened, Closing or Closed state, and add()
 * hands it to the SDKClient singleton. Only finished records are uploaded, in a "pe" entry; open
 * ones stay in storage until a Closing arrives. The back end and the SDK are restarted before each
 * test, and one test restarts them again to show how a new start treats open records.
 */
package com.eltenix.core;

import com.eltenix.TestSupport;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEvent;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEventState;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.SDKClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static com.eltenix.TestSupport.idleFor;
import static com.eltenix.TestSupport.idleUntil;
import static com.eltenix.core.data.metrics.aggregated.progression.ProgressionEventState.Closing;
import static com.eltenix.core.data.metrics.aggregated.progression.ProgressionEventState.Opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProgressionTest {
    private final TestSupport backEnd = new TestSupport();
    private SDKClient client;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // The first argument becomes the config's send count; SdkTest shows startBackEnd(7, ...)
        // giving getSendCount() of 7.
        backEnd.startBackEnd(100, 20);
        client = TestSupport.startSdk();
    }

    @After
    public void tearDown() {
        backEnd.stopBackEnd();
    }

    /**
     * The event always goes to SDKClient.getInstance(), the same singleton startSdk returned in
     * setUp.
     */
    private void add(String id, ProgressionEventParams params, ProgressionEventState state) {
        SDKClient.getInstance().addMetric(new ProgressionEvent(id, params, state));
    }

    private MetricsStorage metrics() {
        return SDKClient.getInstance().getUsersStorages().getMetricsStorage();
    }

    @Test
    public void openedThenClosingSendsOneClosedRecordWithItsDuration() throws Exception {
        add("level-1", new ProgressionEventParams().put("source", "map"), Opened);
        // Waiting just over a second ensures the computed duration is at least 1, which the
        // "[1-9]" pattern below requires.
        Thread.sleep(1100);
        add("level-1", new ProgressionEventParams().put("success", true), Closing);
        // The Closing event merges into the open record, and only the finished record is sent by
        // this call.
        client.sendBufferedEvents();

        idleUntil(() -> backEnd.received().contains("\"pe\""));
        String body = backEnd.received();
        assertTrue(body, body.contains("\"id\":\"level-1\""));
        assertTrue(body, body.contains("\"source\":\"map\""));
        assertTrue(body, body.contains("\"success\":true"));
        // The (?s) flag lets ".*" span line breaks, so the duration can sit anywhere in the
        // multi-line recorded text.
        assertTrue(body, body.matches("(?s).*\"duration\":[1-9].*"));
        assertTrue(body, body.contains("\"sessionId\":" + client.getUsersStorages().getDataStorage().getSessionId()));
        // Splitting on the "id" key and subtracting one counts its occurrences: text holding it
        // once splits into two pieces, so exactly one record was sent.
        assertEquals(1, body.split("\"id\"").length - 1);
    }

    @Test
    public void mergerRules() throws Exception {
        add("nothing-open", new ProgressionEventParams(), Closing);
        // A Closing with no matching Opened is dropped instead of being stored, so the storage
        // size stays 0.
        assertEquals("a Closing with nothing open is dropped", 0, metrics().size());

        add("a", new ProgressionEventParams(), Opened);
        add("b", new ProgressionEventParams(), Opened);
        // Opening "b" while "a" is open drops "a", so only one progression is open at a time.
        assertEquals("a new Opened drops older open ones", Collections.singletonList("b"), metrics().getProgressionEvent().getOpenedEventIds());

        client.sendBufferedEvents();
        idleFor(1000);
        // After a send and a second of idling, no "pe" entry has reached the back end, because
        // open records are never sent.
        assertFalse("open records are not sent", backEnd.received().contains("\"pe\""));
        assertEquals("and stay", Arrays.asList("b"), metrics().getProgressionEvent().getOpenedEventIds());

        add("b", new ProgressionEventParams().put("duration", 50), Closing);
        client.sendBufferedEvents();
        idleUntil(() -> backEnd.received().contains("\"pe\""));
        // A duration set by the host in the Closing parameters overrides the one the SDK would
        // measure.
        assertTrue("the host's duration stays", backEnd.received().contains("\"duration\":50"));

        add("c", new ProgressionEventParams(), Opened);
        add("c", new ProgressionEventParams().put("score", 7), ProgressionEventState.Closed);
        // A Closed record for an id that is still open is kept as a separate record, and "c" stays
        // open beside it, so the size is 1.
        assertEquals("a finished record for an open id is kept", 1, metrics().size());
        assertEquals(Collections.singletonList("c"), metrics().getProgressionEvent().getOpenedEventIds());
        // The storages are saved before the reset so the next start loads the open id "c" from
        // disk; the empty list afterwards comes from the start clearing it.
        client.saveStorages();
        TestSupport.reset();
        TestSupport.startSdk();
        assertTrue("open records are cleared at the next start", metrics().getProgressionEvent().getOpenedEventIds().isEmpty());
    }
}
