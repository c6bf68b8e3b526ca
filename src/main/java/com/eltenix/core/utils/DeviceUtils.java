package com.eltenix.core.utils;

import android.content.Context;
import android.os.Handler;

import com.eltenix.core.extensions.udids.ElteNixUdid;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.UsersStorages;
import com.eltenix.core.utils.log.CoreLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class DeviceUtils {

    public static long getCurrentUnixTime() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Looks the advertising id up off the main thread and answers on it; without Play services the
     * answer is a null id with tracking limited.
     */
    public static void getAdvertiserID(final Context context, final OnGetAdUdid onGetAdUdid) {
        final Handler mainHandler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = null;
                boolean limited = true;
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    id = info.getId();
                    limited = info.isLimitAdTrackingEnabled();
                } catch (Throwable e) {
                    CoreLog.d("ElteNix", "Advertising id is not available: " + e);
                }
                final String adUdid = id;
                final boolean isLimited = limited;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onGetAdUdid.onGet(adUdid, isLimited);
                    }
                });
            }
        }).start();
    }

    /**
     * The device id is the advertising id, or the app's own UDID where there is none or tracking
     * is limited; a change keeps the old id as the previous one.
     */
    public static void getDeviceIDs(final Context context, final OnGetIDs onGetIDs) {
        getAdvertiserID(context, new OnGetAdUdid() {
            @Override
            public void onGet(String adUdid, boolean isLimitedTrackingEnabled) {
                String uid = adUdid == null || isLimitedTrackingEnabled ? ElteNixUdid.getCustomUDID(context) : adUdid;
                UsersStorages usersStorages = SDKClient.getInstance().getUsersStorages();
                usersStorages.setSavedAdvertisingId(uid);
                onGetIDs.onGetIDs(uid, usersStorages.getSavedUdids());
            }
        });
    }
}
