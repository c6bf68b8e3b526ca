/*
 * Builds FirebaseOptions that use the context's package name as the application id, together with
 * a caller-supplied GCM sender id.
 */
package com.eltenix.push.utils;

import android.content.Context;

import com.google.firebase.FirebaseOptions;

public class FirebaseOptionsLoader {

    private final Context context;

    public FirebaseOptionsLoader(Context context) {
        this.context = context;
    }

    /**
     * A null sender id returns null without building anything.
     */
    public FirebaseOptions load(String senderId) {
        return senderId == null ? null : loadOptions(senderId);
    }

    private FirebaseOptions loadOptions(String senderId) {
        FirebaseOptions result = null;
        try {
            FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
            builder.setApplicationId(context.getPackageName());
            builder.setGcmSenderId(senderId);
            result = builder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
