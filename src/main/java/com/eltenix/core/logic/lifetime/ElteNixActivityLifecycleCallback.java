/*
 * Turns activity lifecycle events into SDK session starts and ends. A session starts when the
 * callback is constructed, and again on the next activity start after every tracked activity has
 * stopped. activityStates maps each activity's hashCode to whether it is started, and a session
 * ends when no entry is true.
 */
package com.eltenix.core.logic.lifetime;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.eltenix.core.logic.SDKClient;

import java.util.HashMap;

public class ElteNixActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {

	public final static String TAG = "DTDLifecycleCallback";

	private boolean isFirstForeground = true;

	private HashMap<Integer, Boolean> activityStates;

	public ElteNixActivityLifecycleCallback() {
		activityStates = new HashMap<>();
		startSession();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		activityStates.put(activity.hashCode(), true);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		activityStates.put(activity.hashCode(), true);
		// Trace: the constructor opens a session and clears the flag. A starts: nothing happens. A
		// stops: every entry is false, so the session ends and the flag is set. A starts again: a
		// new session opens.
		if (isFirstForeground) {
			startSession();
		}
		activityStates.put(activity.hashCode(), true);
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
		isFirstForeground = false;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		activityStates.put(activity.hashCode(), false);
		if (isAllActivitiesInBackground()) {
			endSession();
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Dropping destroyed activities keeps their entries out of the background check.
		activityStates.remove(activity.hashCode());
	}

	private void startSession() {
		SDKClient.getInstance().startSession();
		isFirstForeground = false;
	}

	private void endSession() {
		SDKClient.getInstance().endSession();
		isFirstForeground = true;
	}

	private boolean isAllActivitiesInBackground() {
		for (boolean state : activityStates.values())
			if (state)
				return false;
		return true;
	}
}
