/*
 * Holds one batch of people properties, its creation timestamp, and extra record parameters that
 * PeopleMetric adds to the serialized entry. A null property map marks a reset entry, and
 * getSavedData carries only the cheater flag across such a reset.
 */
package com.eltenix.core.data.metrics.aggregated.people;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

public class PeopleData implements Serializable {
    private static final long serialVersionUID = 0L;

    private HashMap<String, Object> peopleData;
    /**
     * Set once in the constructor, so merging more properties into this object leaves it
     * unchanged.
     */
    private long timestamp;
    private HashMap<String, Object> recordParameters;

    public PeopleData(HashMap<String, Object> data) {
        peopleData = data;
        timestamp = DeviceUtils.getCurrentUnixTime();
        recordParameters = new HashMap<String, Object>();
    }

    public HashMap<String, Object> getPeopleData() {
        return peopleData;
    }

    /**
     * A null argument turns this into a reset entry; otherwise incoming keys overwrite existing
     * ones, e.g. {a:1} merged with {a:2,b:3} gives {a:2,b:3}.
     */
    public void mergePeopleData(HashMap<String, Object> peopleData) {
        if (peopleData == null) {
            this.peopleData = null;
        } else {
            this.peopleData.putAll(peopleData);
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public PeopleData getSavedData() {
        if (peopleData != null) {
            HashMap<String, Object> returnedData = new HashMap<String, Object>();

            // Only the cheater key survives; an entry without it still yields an empty, non-null
            // PeopleData with a fresh timestamp.
            if (peopleData.get("cheater") != null)
                returnedData.put("cheater", peopleData.get("cheater"));

            return new PeopleData(returnedData);
        }

        return null;
    }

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
