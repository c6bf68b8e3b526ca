/*
 * Decides whether the SDK may start. It refuses when the given config already has both storages
 * loaded, on devices below Ice Cream Sandwich, for a null context, and for a null or empty
 * application or secret key. Every refusal except the first is logged.
 */
package com.eltenix.core.logic.lifetime;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class SDKChecker {

    public boolean isMayStart(Context context, String applicationKey, String secretKey, SDKConfig config) {
        if (config != null && config.isLoaded()) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Log.e("ElteNix", "Device api < ICE_CREAM_SANDWICH, sdk take off");
            return false;
        }

        if (context == null) {
            Log.e("ElteNix", "Context is null");
            return false;
        }

        if (applicationKey == null || applicationKey.equals("")) {
            Log.e("ElteNix", "Application key is null or empty");
            return false;
        }

        if (secretKey == null || secretKey.equals("")) {
            Log.e("ElteNix", "Secret key is null or empty");
            return false;
        }

        return true;
    }
}
