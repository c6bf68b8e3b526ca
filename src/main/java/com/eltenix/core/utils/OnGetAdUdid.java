/*
 * Callback receiving an adUdid string and an isLimitedTrackingEnabled flag.
 */
package com.eltenix.core.utils;

public interface OnGetAdUdid {
    void onGet(String adUdid, boolean isLimitedTrackingEnabled);
}
