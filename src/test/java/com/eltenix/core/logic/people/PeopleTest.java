/*
 * Robolectric tests of the player profile: setting, union, append, increment and unsetting of
 * keys, clearing, and how the changes are sent as "pl" entries. setUp starts the back end and a
 * stub balancer that points at it and excludes the key "hidden", then starts the SDK and takes the
 * profile from its data storage. Each test changes the profile, sends the buffered events and
 * reads the entries' data from the recorded request. One test also merges PeopleMetric entries
 * directly.
 */
package com.eltenix.core.logic.people;

import com.eltenix.TestSupport;
import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.aggregated.people.PeopleMetric;
import com.eltenix.core.logic.SDKClient;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.eltenix.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    private final TestSupport backEnd = new TestSupport();
    private HttpServer balancer;
    private PlayerPreferences profile;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        backEnd.startBackEnd(100, 20);
        // Removing "/web" from the balancer address gives the worker root, which the stub balancer
        // below hands out.
        String worker = System.getProperty("eltenix.balancer").replace("/web", "");
        // This balancer answers result 1 with a large count for requests and the excluded profile
        // key "hidden", so setting that key must be filtered.
        balancer = TestSupport.startBalancer(new ArrayList<String>(),
                "{\"result\":1,\"worker\":\"" + worker + "\",\"countForRequest\":100,\"excludeProfileKeys\":[\"hidden\"]}");
        TestSupport.startSdk();
        profile = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences();
    }

    @After
    public void tearDown() {
        backEnd.stopBackEnd();
        balancer.stop(0);
    }

    /**
     * Arguments alternate key and value: values("a", 1, "b", 2) gives {a=1, b=2}. An odd count
     * throws ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    private static Map<String, Object> values(Object... keysValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < keysValues.length; i += 2) {
            values.put((String) keysValues[i], keysValues[i + 1]);
        }
        return values;
    }

    private JSONArray sentEntries() throws Exception {
        SDKClient.getInstance().sendBufferedEvents();
        idleUntil(() -> backEnd.received().contains("\"pl\""));
        String line = backEnd.received();
        // The JSON is parsed from the first '{', skipping the prefix the back end puts before the
        // body, and the "pl" array is returned.
        return new JSONObject(line.substring(line.indexOf('{'))).getJSONArray("pl");
    }

    @Test
    public void changedKeysReachTheWorkerAndRefusedOnesDoNot() throws Exception {
        profile.setUserData(values("name", "Ann", "age", 30, "gender", Gender.Female, "hidden", "x", "", "empty", "email", 5, "level", null, "badges", Collections.singletonList("gold")));
        // The union on a key that is not set yet starts from an empty list, so "tags" becomes
        // ["new"].
        profile.union(values("tags", Collections.singletonList("new")));
        // A single value in a union is treated as a one-element list: "vip" joins tags after
        // "new", and "silver" joins the badges set earlier.
        profile.union(values("tags", "vip", "badges", "silver"));
        profile.append(values("items", "sword"));
        // A union after an append keeps the appended item first: items becomes ["sword",
        // "shield"].
        profile.union(values("items", Collections.singletonList("shield")));
        profile.increment(Collections.<String, Number>singletonMap("coins", 5));
        profile.unsetUserData(Collections.singletonList("nickname"));

        JSONObject data = sentEntries().getJSONObject(0).getJSONObject("data");
        assertEquals("Ann", data.get("name"));
        assertEquals(30, data.get("age"));
        // The enum Gender.Female is sent as the number 2.
        assertEquals(2, data.get("gender"));
        assertEquals("[\"sword\",\"shield\"]", data.get("items").toString());
        assertEquals(5, data.get("coins"));
        assertTrue(data.isNull("nickname"));
        // Setting a key to null unsets it, and it is sent as JSON null, just like the unset
        // "nickname".
        assertTrue("a null value unsets the key", data.isNull("level"));
        assertEquals("a union's first list is the profile's own", "[\"new\",\"vip\"]", data.get("tags").toString());
        assertEquals("so is a set list", "[\"gold\",\"silver\"]", data.get("badges").toString());
        assertFalse("excluded key", data.has("hidden"));
        assertFalse("empty key", data.has(""));
        // "hidden" is excluded by the balancer's config, the empty key is rejected, and the
        // reserved "email" with a number value is refused, so none of the three reaches the
        // worker.
        assertFalse("reserved key of the wrong type", data.has("email"));
    }

    @Test
    public void clearSendsAResetAndKeepsCheater() throws Exception {
        profile.setUserData(values("name", "Ann", "cheater", true));
        // Clearing keeps "cheater", so the profile's cheater flag survives a reset.
        profile.clearUserData();

        JSONArray entries = sentEntries();
        // The clear is sent as two entries: a null-data reset and then the kept {"cheater": true}.
        assertEquals(2, entries.length());
        assertTrue(entries.getJSONObject(0).isNull("data"));
        assertEquals("{\"cheater\":true}", entries.getJSONObject(1).getJSONObject("data").toString());
        assertNull(profile.getObject("name"));
        // Locally, "name" is gone and "cheater" keeps its value.
        assertEquals(true, profile.getObject("cheater"));
    }

    @Test
    public void incrementAndResetRules() throws Exception {
        profile.setUserData(values("score", 1, "title", "knight"));
        profile.increment(Collections.<String, Number>singletonMap("score", 2.5));
        // Adding 2.5 to the integer 1 gives the double 3.5, the wider of the two types.
        assertEquals("widest type wins", 3.5, profile.getObject("score"));
        profile.increment(Collections.<String, Number>singletonMap("title", 1));
        // An increment on a non-numeric value is refused, and "title" keeps "knight".
        assertEquals("not a number: refused", "knight", profile.getObject("title"));
        profile.increment(Collections.<String, Number>singletonMap("lives", 2L));
        // A missing key starts from 0, so adding the long 2 stores the long 2.
        assertEquals("a missing key starts from 0", 2L, profile.getObject("lives"));

        PeopleMetric metric = new PeopleMetric(new HashMap<String, Object>(values("cheater", true, "a", 1)));
        // Adding a null-data entry resets the metric, leaving [reset, {cheater: true}] and
        // dropping "a".
        metric.addEntry(new PeopleMetric(null));
        metric.addEntry(new PeopleMetric(new HashMap<String, Object>(values("b", 2))));
        // New data after a reset merges into the kept entry instead of adding a third one, so the
        // size stays 2.
        assertEquals("[reset, {cheater}] then new data merges into the kept entry", 2, metric.size());
        JSONObject kept = metric.toJSON().getJSONArray("entries").getJSONObject(1).getJSONObject("data");
        assertEquals(true, kept.get("cheater"));
        assertEquals(2, kept.get("b"));
        assertFalse(kept.has("a"));
    }
}
