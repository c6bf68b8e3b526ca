/*
 * Returns a per-install identifier string that is kept in an app-private file and reused across
 * launches. getCustomUDID first reads the local file. If that is missing, it looks for a file at
 * the same relative path under each installed app's data directory. Only when both come up empty
 * does it generate a random UUID. Whatever it finds or creates is written back locally, so later
 * calls stop at the first step.
 */
package com.eltenix.core.extensions.udids;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.eltenix.core.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class ElteNixUdid {

    public static final String TAG = ElteNixUdid.class.getSimpleName();
    private static final String STORE_FOR_UDID = "store_for_udid";

    /**
     * A null context yields null without reading or writing anything.
     */
    public static String getCustomUDID(Context context) {
        if (context == null) {
            return null;
        }

        String udid = loadUDIDLocally(context, STORE_FOR_UDID);
        if (udid == null) {
            udid = findUDIDInOtherApps(context, STORE_FOR_UDID);
            if (udid == null) {
                udid = UUID.randomUUID().toString();
            }

            // The save runs for found and generated values alike, so after the first call the
            // local file short-circuits every later call.
            IOUtils.saveString(context, STORE_FOR_UDID, udid);
        }

        return udid;
    }

    private static String loadUDIDLocally(Context context, String fileName) {
        File saveFile = context.getFileStreamPath(fileName);
        if (saveFile.exists()) {
            return IOUtils.loadString(saveFile);
        }
        return null;
    }

    // Looks for the same file at the same relative path inside other installed apps' data directories
    private static String findUDIDInOtherApps(Context context, String fileName) {
        File saveFile = context.getFileStreamPath(fileName);
        try {
            ApplicationInfo myInfo = null;
            PackageManager packageManager = context.getPackageManager();
            try {
                myInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String localFullPath = saveFile.getCanonicalPath();
            if (myInfo != null && localFullPath.startsWith(myInfo.dataDir)) {
                // The suffix is the file's path below this app's data directory. If the data
                // directory is /d/app and the file is /d/app/files/x, the suffix /files/x is
                // joined onto every installed app's dataDir.
                String independPathPart = localFullPath.substring(myInfo.dataDir.length());
                List<ApplicationInfo> apps = packageManager.getInstalledApplications(0);
                if (apps != null) {
                    for (ApplicationInfo ai : apps) {
                        File otherAppFile = new File(ai.dataDir, independPathPart);
                        // The first app in getInstalledApplications order with an existing file
                        // wins. The current app is in that list too, but from getCustomUDID its
                        // own file is already known to be missing.
                        if (otherAppFile.exists()) {
                            saveFile = otherAppFile;
                            break;
                        }
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block reads whichever file saveFile points at after the search, which is
            // the local path if nothing matched. Its return takes effect even when the catch block
            // has returned null.
            if (saveFile.exists()) {
                return IOUtils.loadString(saveFile);
            }
        }

        return null;
    }
}
