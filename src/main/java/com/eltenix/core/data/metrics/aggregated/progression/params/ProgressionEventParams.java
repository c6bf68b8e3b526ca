package com.eltenix.core.data.metrics.aggregated.progression.params;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The values a host gives a progression event (for example "source", "difficulty", "success",
 * "duration"); they are sent in the record's "params" object.
 */
public class ProgressionEventParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> params = new HashMap<String, Object>();

    public ProgressionEventParams put(String key, Object value) {
        params.put(key, value);
        return this;
    }

    /**
     * The finishing values overwrite the opening ones of the same key.
     */
    public void merge(ProgressionEventParams other) {
        if (other != null) {
            params.putAll(other.params);
        }
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            result.put("params", new JSONObject(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
