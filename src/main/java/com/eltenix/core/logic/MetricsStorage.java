package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One user's metrics waiting to be sent, grouped by code; codes that the config excludes are not
 * stored. Metrics of an aggregated code ("pl", "pe") are merged into one.
 */
public class MetricsStorage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String userId;
    private String prevUserId;
    private int level;
    private LinkedHashMap<String, ArrayList<Metric>> metrics = new LinkedHashMap<String, ArrayList<Metric>>();
    private LinkedHashMap<String, AggregatedMetric> aggregatedMetrics = new LinkedHashMap<String, AggregatedMetric>();

    @SuppressWarnings("unchecked")
    public void addMetric(Metric metric) {
        String code = metric.getMetricCode();
        NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
        if (networkStorage != null && networkStorage.isMetricExcluded(code)) {
            return;
        }
        if (metric instanceof AggregatedMetric) {
            AggregatedMetric current = aggregatedMetrics.get(code);
            if (current == null) {
                // A progression event goes through the merger even when it is the first, so that
                // a Closing with nothing open is dropped.
                current = metric instanceof ProgressionEvent ? new ProgressionEvent() : (AggregatedMetric) metric;
                aggregatedMetrics.put(code, current);
                if (current == metric) {
                    return;
                }
            }
            current.addEntry(metric);
        } else {
            if (!metrics.containsKey(code)) {
                metrics.put(code, new ArrayList<Metric>());
            }
            metrics.get(code).add(metric);
        }
    }

    /**
     * Moves everything that is ready to send into a new storage of the same user; open progression
     * records stay here.
     */
    public MetricsStorage takeReadyMetrics() {
        MetricsStorage ready = new MetricsStorage();
        ready.userId = userId;
        ready.prevUserId = prevUserId;
        ready.metrics = metrics;
        metrics = new LinkedHashMap<String, ArrayList<Metric>>();
        for (Map.Entry<String, AggregatedMetric> entry : aggregatedMetrics.entrySet()) {
            if (entry.getValue() instanceof ProgressionEvent) {
                ProgressionEvent completed = ((ProgressionEvent) entry.getValue()).getCompletedEvents();
                if (completed != null) {
                    ready.aggregatedMetrics.put(entry.getKey(), completed);
                }
            } else {
                ready.aggregatedMetrics.put(entry.getKey(), entry.getValue());
            }
        }
        aggregatedMetrics.keySet().retainAll(Collections.singleton("pe"));
        return ready;
    }

    public ProgressionEvent getProgressionEvent() {
        return (ProgressionEvent) aggregatedMetrics.get("pe");
    }

    /**
     * Moves the other storage's People entries into this one.
     */
    @SuppressWarnings("unchecked")
    public void absorbPeopleData(MetricsStorage other) {
        AggregatedMetric people = other.aggregatedMetrics.remove("pl");
        if (people != null) {
            addMetric(people);
        }
    }

    public int size() {
        int size = 0;
        for (ArrayList<Metric> list : metrics.values()) {
            size += list.size();
        }
        for (AggregatedMetric metric : aggregatedMetrics.values()) {
            size += metric.size();
        }
        return size;
    }

    /**
     * The body posted to the worker: for each code, the array of its metrics or entries. The
     * storage itself is left as it is, so a failed post can send it again.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            for (Map.Entry<String, ArrayList<Metric>> entry : metrics.entrySet()) {
                JSONArray array = new JSONArray();
                for (Metric metric : entry.getValue()) {
                    array.put(metric.toJSON());
                }
                result.put(entry.getKey(), array);
            }
            for (Map.Entry<String, AggregatedMetric> entry : aggregatedMetrics.entrySet()) {
                // A progression event's toJSON removes the records it writes, so it is written
                // from a copy.
                JSONArray entries = copy(entry.getValue()).toJSON().getJSONArray("entries");
                if (entries.length() > 0) {
                    result.put(entry.getKey(), entries);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static Metric copy(Metric metric) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream outputStream = new ObjectOutputStream(bytes);
        outputStream.writeObject(metric);
        outputStream.close();
        return (Metric) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setPrevUserId(String prevUserId) {
        this.prevUserId = prevUserId;
    }

    public String getPrevUserId() {
        return prevUserId;
    }

    /**
     * The user's level; the balance and the level-up flag of the older storage are not kept.
     */
    public void setLevel(int level, Map<String, Number> balance, boolean isLevelUp) {
        this.level = level;
    }
}
