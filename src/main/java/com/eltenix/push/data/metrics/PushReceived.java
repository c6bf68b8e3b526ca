/*
 * Records receipt of a push as a metric named "Push Received" with code "po" replaced by "pr"; its
 * JSON holds only the push id and the inherited timestamp parameter.
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

final public class PushReceived extends Metric {

	public PushReceived(int pushSystemId) {
		super("Push Received", "pr");
		addParameter(PUSH_ID_KEY, pushSystemId);
	}


	@Override
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		try {
			result.put(PUSH_ID_KEY, getParameter(PUSH_ID_KEY));
			result.put("timestamp", getParameter("timestamp"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}


	public static final String PUSH_ID_KEY = "pushId";
}
