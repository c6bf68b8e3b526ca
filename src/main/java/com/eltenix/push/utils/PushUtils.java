/*
 * Checks whether Google Play services are usable on the device, returning true only on a SUCCESS
 * result and otherwise reporting the reason to the optional listener.
 */
package com.eltenix.push.utils;

import android.content.Context;

import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.PushListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PushUtils {

    public static boolean checkPlayServices(Context context, PushListener listener) {
        try {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
            if (resultCode == ConnectionResult.SUCCESS) {
                return true;
            } else {
                CoreLog.i("ElteNix", "This device is not supported. Code: " + resultCode);
                if(listener != null)
                    listener.onFailedToRegisteredForPushNotifications("This device is not supported. Code: " + resultCode);
                return false;
            }
        } catch (Exception e) {
            CoreLog.e("ElteNix", "Google play services not available");
            if(listener != null)
                listener.onFailedToRegisteredForPushNotifications(e.getMessage());
            return false;
        } catch (Error e){
            e.printStackTrace();
            if(listener != null)
                listener.onFailedToRegisteredForPushNotifications(e.getMessage());
        }
        return false;
    }

}
