/*
 * Keeps push metrics in a local store named "MetricsSender" until the core client has user
 * storages, then hands them over and empties the store.
 */
package com.eltenix.push.utils;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.IOUtils;

import java.util.ArrayList;

public class MetricsSender {

	public static void trySendSavedMetrics(Context context) {
		SDKClient client = SDKClient.getInstance();
		// If the client has no user storages yet, nothing is loaded and saved metrics stay for a
		// later call.
		if (client.getUsersStorages() == null) {
			return;
		}

		ArrayList<Metric> savedMetrics = IOUtils.loadStorage(context, ArrayList.class, NAME, false);

		if(savedMetrics.size() > 0){
			for(Metric metric : savedMetrics) {
				client.addMetric(metric);
			}
			savedMetrics.clear();
			IOUtils.saveStorage(context, savedMetrics, NAME, false);
		}
	}
	
	public static void saveMetricToStorage(Context context, Metric metric) {
		ArrayList<Metric> savedMetrics = IOUtils.loadStorage(context, ArrayList.class, NAME, false);

		// A new token metric replaces earlier ones: stored [pr, old pt] plus a new pt becomes [pr,
		// new pt], and entries with a null code are dropped too. Removal goes through a separate
		// list to avoid changing the list while iterating it.
		if(metric.getMetricCode().equals("pt")){
			//Delete old token
			ArrayList<Metric> toRemove = new ArrayList<>();
			for (Metric savedMetric : savedMetrics) {
				String code = savedMetric.getMetricCode();
				if(code == null || code.equals("pt")){
					toRemove.add(savedMetric);
				}
			}
			savedMetrics.removeAll(toRemove);
		}
		savedMetrics.add(metric);
		IOUtils.saveStorage(context, savedMetrics, NAME, false);
	}

	private static final String NAME = "MetricsSender";

}
