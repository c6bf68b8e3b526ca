/*
 * Aggregates people property updates into an ordered list of PeopleData entries and serializes
 * them as the JSON entries array. Updates merge into the latest entry until a null-map update
 * arrives, which starts a new entry and carries forward only the saved cheater flag. Record
 * parameters go onto every entry held at the time. Serialization encodes keys and strings with
 * DTDEncoder and maps the NULL_VALUE sentinel to JSON null.
 */
package com.eltenix.core.data.metrics.aggregated.people;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.utils.security.DTDEncoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleMetric extends AggregatedMetric<PeopleMetric> {
    public static final String DATA_KEY = "data";
    /**
     * A property value equal to this string is sent as JSON null instead of being encoded.
     */
    public static final String NULL_VALUE = "[eltenix_null]";
    
    private CopyOnWriteArrayList<PeopleData> peopleDatas;

    public PeopleMetric(HashMap<String, Object> data) {
        super("People", "pl");
        peopleDatas = new CopyOnWriteArrayList<PeopleData>();
        peopleDatas.add(new PeopleData(data));
    }

    @Override
	public int size() {
		return peopleDatas.size();
	}

    /**
     * Returns false only for a null metric. Each incoming entry is applied against the current
     * last entry, which is looked up again on every pass because earlier passes may append or
     * replace entries.
     */
    @Override
    public boolean addEntry(PeopleMetric metric) {
        if (metric != null) {
            for (PeopleData mergedPeopleData : metric.peopleDatas) {
                PeopleData oldData = peopleDatas.get(peopleDatas.size() - 1);
                // A null-map incoming entry resets the list, e.g. [{a:1,cheater:true}] plus a null
                // entry becomes [null entry, {cheater:true}]; savedData ends up coming from the
                // last current entry only.
                if (mergedPeopleData.getPeopleData() == null) {
                    PeopleData savedData = null;
                    for (PeopleData currentData : peopleDatas) {
                        savedData = currentData.getSavedData();
                    }
                    peopleDatas.clear();
                    peopleDatas.add(mergedPeopleData);
                    if (savedData != null) {
                        peopleDatas.add(savedData);
                    }
                    continue;
                }
                // After a reset the last entry has a null map, so the next update is appended;
                // otherwise it merges into the last entry, which keeps its own timestamp and
                // record parameters.
                if (oldData.getPeopleData() == null) {
                    peopleDatas.add(mergedPeopleData);
                } else {
                    oldData.mergePeopleData(mergedPeopleData.getPeopleData());
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Applies only to entries held now; entries added later by addEntry do not receive the
     * parameter.
     */
    @Override
    public void addRecordParameter(String key, Object value) {
        for (PeopleData data : peopleDatas) {
            data.addRecordParameter(key, value);
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        try {
            JSONArray array = new JSONArray();

            for (PeopleData data : peopleDatas) {
                JSONObject jsonData = new JSONObject();

                if (data.getPeopleData() == null) {
                    jsonData.put(DATA_KEY, JSONObject.NULL);
                } else {
                    HashMap<String, Object> oldPref = data.getPeopleData();
                    HashMap<String, Object> newPref = new HashMap<String, Object>();

                    for (Map.Entry<String, Object> oldEntry : oldPref.entrySet()) {
                        String key = DTDEncoder.encode(oldEntry.getKey(), "UTF-8");

                        // The sentinel check runs before encoding, so it is matched against the
                        // raw value.
                        if (oldEntry.getValue().equals(NULL_VALUE)) {
                            newPref.put(key, JSONObject.NULL);
                            continue;
                        }

                        Object value = oldEntry.getValue();
                        if (value instanceof String) {
                            newPref.put(key, DTDEncoder.encode((String) value, "UTF-8"));
                        } else if (value instanceof Collection) {
                            ArrayList newCollection = new ArrayList();
                            for (Object collectionEntry : (Collection)value) {
                                if (collectionEntry instanceof String) {
                                    newCollection.add(DTDEncoder.encode((String)collectionEntry, "UTF-8"));
                                } else {
                                    newCollection.add(collectionEntry);
                                }
                            }
                            newPref.put(key, newCollection);
                        } else {
                            newPref.put(key, value);
                        }
                    }
                    jsonData.put(DATA_KEY, new JSONObject(newPref));
                }

                jsonData.put("timestamp", data.getTimestamp());
                putDataProperties(jsonData, data.getRecordParameters());
                array.put(jsonData);
            }

            result.put("entries", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
