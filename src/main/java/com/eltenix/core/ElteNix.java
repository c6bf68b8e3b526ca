package com.eltenix.core;

import android.content.Context;

import com.eltenix.core.logic.SDKClient;

/**
 * The host app's entry point to the SDK.
 */
public class ElteNix {

    /**
     * Starts the SDK with the application's keys; a second start, or one with empty keys, is
     * refused.
     */
    public static void init(Context context, String applicationKey, String secretKey) {
        SDKClient.getInstance().initialize(context, applicationKey, secretKey);
    }

    public static String getSdkVersion() {
        return Config.VERSION;
    }
}
