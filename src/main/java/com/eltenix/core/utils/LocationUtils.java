/*
 * Static location helper whose getGPSCoordinates returns null for any context.
 */
package com.eltenix.core.utils;

import android.content.Context;
import android.location.Location;

public class LocationUtils {
    public static Location getGPSCoordinates(Context context) {
        return null;
    }
}
