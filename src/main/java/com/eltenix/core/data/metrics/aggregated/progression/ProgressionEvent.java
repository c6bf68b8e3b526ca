/*
 * Keeps progression records grouped by event id, each id mapping to a list of records in the
 * Opened, Closing or Closed state. New events are folded in through ProgressionEventMerger, which
 * mutates and returns this object's map. Only Closed records count toward size and are serialized.
 * toJSON and getCompletedEvents both remove the records they take out and drop ids whose lists
 * become empty, so either call consumes the finished records.
 */
package com.eltenix.core.data.metrics.aggregated.progression;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.security.DTDEncoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgressionEvent extends AggregatedMetric<ProgressionEvent> {
    public static final long serialVersionUID = 1l;


    private ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> records;


    /**
     * Builds an empty event, used as the container that getCompletedEvents fills.
     */
    public ProgressionEvent() {
        this(null, null, null);
    }

    public ProgressionEvent(String eventId, ProgressionEventParams params, ProgressionEventState state) {
        super("Progression Event","pe");
        records = new ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>>();

        // With null params no record is created and the map stays empty; otherwise the single
        // record is tagged with the current session id from the SDK client's data storage.
        if (params != null) {
            ProgressionEventRecord record = new ProgressionEventRecord(params, state);
            record.addRecordParameter("sessionId", SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId());
            CopyOnWriteArrayList<ProgressionEventRecord> list = new CopyOnWriteArrayList<ProgressionEventRecord>();
            list.add(record);
            records.put(eventId, list);
        }
    }

    /**
     * Always returns true; the merger may change both this map and the lists inside the incoming
     * metric.
     */
    @Override
    public boolean addEntry(ProgressionEvent metric) {

        ProgressionEventMerger merger = new ProgressionEventMerger(records, metric.records);

        records = merger.merge();

        return true;
    }

    /**
     * Counts Closed records only, e.g. one id holding [Closed, Opened] gives 1.
     */
    @Override
    public int size() {
        int size = 0;
        for (CopyOnWriteArrayList<ProgressionEventRecord> record : records.values()) {
            for (ProgressionEventRecord value : record) {
                if (value.isFinished()) {
                    size++;
                }
            }
        }
        return size;
    }

    /**
     * Serializing removes the finished records it writes, so a second call with no new closes
     * yields an empty entries array.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        try {
            JSONArray array = new JSONArray();

            Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> iterator = records.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> entry = iterator.next();

                CopyOnWriteArrayList<ProgressionEventRecord> list = entry.getValue();

                // The id is dropped only after its finished records are removed, so ids that still
                // hold open records stay.
                putFinishedRecords(array, entry.getKey(), list);

                if (list.size() == 0) {
                    iterator.remove();
                }
            }

            result.put("entries", array);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Each written record gets the encoded event id, its start timestamp and its record parameters
     * on top of the params JSON; records are collected first and removed afterwards in one call.
     */
    private void putFinishedRecords(JSONArray array, String key, CopyOnWriteArrayList<ProgressionEventRecord> list) throws JSONException {
        ArrayList<ProgressionEventRecord> toRemove = new ArrayList<ProgressionEventRecord>();

        for (ProgressionEventRecord value : list) {
            if (value.isFinished()) {
                JSONObject result = value.toJSON();
                result.put("id", DTDEncoder.encode(key, "UTF-8"));
                result.put("timestamp", value.getTimestampStart());
                putDataProperties(result, value.getRecordParameters());
                array.put(result);
                toRemove.add(value);
            }
        }
        list.removeAll(toRemove);
    }

    /**
     * Recreates the map if it is null before reading. Each id is listed at most once, since the
     * inner loop stops at its first Opened record.
     */
    public ArrayList<String> getOpenedEventIds() {
        if (records == null) {
            records = new ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>>();
        }

        ArrayList<String> names = new ArrayList<String>();
        for (Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> entry : records.entrySet()) {
            for (ProgressionEventRecord record : entry.getValue()) {
                if (record.getState() == ProgressionEventState.Opened) {
                    names.add(entry.getKey());
                    break;
                }
            }
        }

        return names;
    }

    /**
     * Removes Opened records under every id and drops ids left empty; Closing and Closed records
     * stay.
     */
    public void clearOpened() {
        Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> iterator = records.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> entry = iterator.next();

            CopyOnWriteArrayList<ProgressionEventRecord> list = entry.getValue();

            ArrayList<ProgressionEventRecord> toDelete = new ArrayList<ProgressionEventRecord>();

            for (ProgressionEventRecord value : list) {
                if (value.getState() == ProgressionEventState.Opened) {
                    toDelete.add(value);
                }
            }

            list.removeAll(toDelete);

            if (list.size() == 0) {
                iterator.remove();
            }
        }
    }

    /**
     * Moves Closed records into a new event under the same ids and removes them here; returns null
     * when nothing was Closed. If an exception is printed, whatever was moved before it is still
     * returned.
     */
    public ProgressionEvent getCompletedEvents() {
        ProgressionEvent completedEvents = new ProgressionEvent();
        try {
            Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> iterator = records.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> entry = iterator.next();

                CopyOnWriteArrayList<ProgressionEventRecord> list = entry.getValue();
                String key = entry.getKey();

                ArrayList<ProgressionEventRecord> toRemove = new ArrayList<ProgressionEventRecord>();
                for (ProgressionEventRecord value : list) {
                    if (value.isFinished()) {

                        if (completedEvents.records.get(key) == null) {
                            completedEvents.records.put(key, new CopyOnWriteArrayList<ProgressionEventRecord>());
                        }

                        completedEvents.records.get(key).add(value);
                        toRemove.add(value);
                    }
                }

                list.removeAll(toRemove);

                if (list.size() == 0) {
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (completedEvents.records.size() > 0) {
            return completedEvents;
        }
        return null;
    }
}
