/*
 * Looks up resource ids in the running app's package by type and name.
 */
package com.eltenix.push.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ResourceUtils {

    public static int getApplicationResourceId(Context context, String resourceType, String resourceName){
        int res = 0;
        // getIdentifier returns 0 for an unknown name; a null name with any type other than
        // drawable, or a failed application-info lookup, also leaves 0.
        if(resourceName != null){
            res = context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
        } else if(resourceType.equalsIgnoreCase("drawable")){
            // Without a name, fall back to the application icon
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo ai = packageManager.getApplicationInfo(context.getPackageName(), 0);
                res = ai.icon;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

}
