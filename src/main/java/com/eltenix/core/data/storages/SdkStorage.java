/*
 * Keeps SDK settings in a storage file named "ElteNix_SDK_Data.dat" through the IStorage base;
 * here it holds only a notifications flag.
 */
package com.eltenix.core.data.storages;

import android.content.Context;

public class SdkStorage extends IStorage {

    @Override
    String getName() {
        return "ElteNix_SDK_Data.dat";
    }

    private static final String NOTIFICATIONS_ENABLED_PROPERTY_CODE = "NOTIFICATIONS_ENABLED_PROPERTY_CODE";

    public SdkStorage(Context context) {
        super(context);
    }

    public boolean getNotificationsEnabled() {
        Boolean value = getBoolean(NOTIFICATIONS_ENABLED_PROPERTY_CODE);
        // An unset flag reads as enabled.
        return value != null ? value : true;
    }

    public void setNotificationEnabled(boolean value) {
        setBoolean(NOTIFICATIONS_ENABLED_PROPERTY_CODE, value);
    }
}
