/*
 * Records that a push was opened as a metric named "Push Open" with code "po", carrying the push
 * id and, when one is given, the pressed button index, and serializes these to JSON.
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

final public class PushOpen extends Metric {

	public PushOpen(int pushSystemId, String buttonIndex) {
		super("Push Open", "po");
		addParameter(PUSH_ID_KEY, pushSystemId);
		// A null or empty button index is left out, so toJSON then emits no button key.
		if (buttonIndex != null
				&& !buttonIndex.equalsIgnoreCase(""))
			addParameter(BUTTON_INDEX_KEY, buttonIndex);
	}

	public PushOpen(int pushSystemId) {
		this(pushSystemId, null);
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		try {
			result.put(PUSH_ID_KEY, getParameter(PUSH_ID_KEY));
			result.put("timestamp", getParameter("timestamp"));
			addValueIfConsist(BUTTON_INDEX_KEY, result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static final String PUSH_ID_KEY = "pushId";
	public static final String BUTTON_INDEX_KEY = "button";
}
