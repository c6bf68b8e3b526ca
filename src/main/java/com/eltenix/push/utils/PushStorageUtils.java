/*
 * Keeps the push token as a plain UTF-8 file through IOUtils string storage. That file sits
 * outside any key folder, so all application keys share one token.
 */
package com.eltenix.push.utils;

import android.content.Context;

import com.eltenix.core.utils.IOUtils;

/**
 * The push token this device registered with.
 */
public class PushStorageUtils {
    private static final String REGISTRATION_ID = "registration_id";

    /**
     * "" when none is stored.
     */
    public static String getRegistrationId(Context context) {
        String registrationId = IOUtils.loadString(context, REGISTRATION_ID);
        // Maps null to "", so a missing file and an unreadable file give the same answer.
        return registrationId == null ? "" : registrationId;
    }

    public static void storeRegistrationId(Context context, String registrationId) {
        // A null token writes nothing, so the previous token stays.
        IOUtils.saveString(context, REGISTRATION_ID, registrationId);
    }
}
