package com.eltenix.core.data;

import android.content.Context;

import com.eltenix.core.ElteNix;
import com.eltenix.core.utils.ApplicationUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <code>WorkerServerPost</code> class
 * <p/>
 * Basic info about the SDK - sent with the backend request
 */

public class WorkerServerPost {

    /**
     * Map that contains basic info about the SDK
     */
    private HashMap<String, Object> dictionary;

    public WorkerServerPost(Context context, String configVersion) {
        dictionary = new HashMap<String, Object>();
        dictionary.put("appVersion", ApplicationUtils.getApplicationVersionName(context));
        dictionary.put("sdkVersion", ElteNix.getSdkVersion());
        // The config version is sent only when it is non-null and non-empty; otherwise the key is
        // absent from the JSON.
        if (configVersion != null && !configVersion.equals("")) {
            dictionary.put("configVersion", configVersion);
        }
    }

    /**
     * @return JSON object with the basic info about the SDK
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        // A failing put ends the loop, and the entries added before it are still returned.
        try {
            for (Map.Entry<String, Object> entry : dictionary.entrySet()) {
                result.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
