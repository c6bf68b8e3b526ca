/*
 * Wraps a push token as a metric with code "pt", the code MetricsSender uses to keep only the
 * newest token; its JSON holds only the token.
 */
package com.eltenix.push.data.metrics;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

final public class TokenSend extends Metric {

	public TokenSend(String token) {
		super("DeviceId Send", "pt");
		addParameter(TOKEN_KEY, token);
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		try {
			result.put(TOKEN_KEY, getParameter(TOKEN_KEY));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static final String TOKEN_KEY = "token";
	private static final long serialVersionUID = 1l;

}
