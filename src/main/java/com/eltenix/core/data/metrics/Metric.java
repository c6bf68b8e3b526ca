package com.eltenix.core.data.metrics;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One metric: a name, the code it is grouped under in the upload, and its parameters. The
 * "timestamp" parameter is set at creation, in Unix seconds.
 */
public class Metric implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String code;
    private final HashMap<String, Object> parameters = new HashMap<String, Object>();

    public Metric(String name, String code) {
        this.name = name;
        this.code = code;
        addParameter("timestamp", DeviceUtils.getCurrentUnixTime());
    }

    public void addParameter(String key, Object value) {
        parameters.put(key, value);
    }

    public Object getParameter(String key) {
        return parameters.get(key);
    }

    /**
     * Copies the parameter into the JSON only when the metric holds it.
     */
    public void addValueIfConsist(String key, JSONObject json) throws JSONException {
        if (parameters.containsKey(key)) {
            json.put(key, parameters.get(key));
        }
    }

    public String getMetricCode() {
        return code;
    }

    public void addRecordParameter(String key, Object value) {
        addParameter(key, value);
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            putDataProperties(result, parameters);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void putDataProperties(JSONObject json, HashMap<String, Object> properties) throws JSONException {
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            json.put(property.getKey(), property.getValue());
        }
    }
}
