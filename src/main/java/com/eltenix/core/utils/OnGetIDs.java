package com.eltenix.core.utils;

/**
 * Receives the device id and the one it had before, null when it never changed.
 */
public interface OnGetIDs {
    void onGetIDs(String uid, String prevuid);
}
