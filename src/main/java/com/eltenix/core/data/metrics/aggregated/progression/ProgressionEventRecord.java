/*
 * Tracks one progression event occurrence: its state, params, start and end timestamps, and extra
 * parameters attached when it is serialized. A Closing record merged into an Opened one closes it
 * and stamps the end time, and toJSON then derives a duration from the two timestamps.
 */
package com.eltenix.core.data.metrics.aggregated.progression;

import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class ProgressionEventRecord implements Serializable, Cloneable {
    private static final long serialVersionUID = 1l;

    private ProgressionEventState eventState;
    private ProgressionEventParams params;
    private long timestampStart;
    /**
     * Stays zero until merge runs, so a record that never closed gets no derived duration.
     */
    private long timestampEnd;
    private HashMap<String, Object> recordParameters;

    public ProgressionEventRecord(ProgressionEventParams params, ProgressionEventState state) {
        eventState = state;
        this.params = params;

        timestampStart = DeviceUtils.getCurrentUnixTime();
    }

    public boolean isFinished() {
        return eventState == ProgressionEventState.Closed;
    }

    public long getTimestampStart() {
        return timestampStart;
    }

    /**
     * Uses the params JSON and fills its duration only when that is missing or zero and the
     * difference is positive, e.g. start 100 and end 160 set duration 60.
     */
    public JSONObject toJSON() {

        JSONObject jsonObject =  params.toJSON();

        long seconds = timestampEnd - timestampStart;
        JSONObject paramsObject = jsonObject.optJSONObject("params");
        if (paramsObject.optLong("duration", 0) == 0) {
            if (seconds > 0) {
                try {
                    paramsObject.put("duration", seconds);
                } catch (Exception e) {

                }
            }
        }

        return jsonObject;
    }

    public void merge(ProgressionEventRecord newValue) {
        this.eventState = ProgressionEventState.Closed;

        params.merge(newValue.params);
        timestampEnd = DeviceUtils.getCurrentUnixTime();
    }

    public ProgressionEventState getState() {
        return eventState;
    }

    /**
     * Takes the state, params and start time of the newer record but keeps this record's end
     * timestamp and record parameters.
     */
    public void replace(ProgressionEventRecord newValue) {
        this.eventState = newValue.eventState;
        params = newValue.params;
        timestampStart = newValue.timestampStart;
    }

    @Override
    public String toString() {
        return "ProgressionEventRecord{" +
                "eventState=" + eventState +
                ", params=" + params +
                ", timestampStart=" + timestampStart +
                ", timestampEnd=" + timestampEnd +
                '}';
    }

    /**
     * The map is created lazily, so getRecordParameters never returns null.
     */
    public void addRecordParameter(String key, Object value) {
        if (recordParameters == null) {
            recordParameters = new HashMap<String, Object>();
        }

        recordParameters.put(key, value);
    }

    public HashMap<String, Object> getRecordParameters() {
        if (recordParameters == null) {
            recordParameters = new HashMap<String, Object>();
        }
        return recordParameters;
    }
}
