/*
 * Reads and deletes a serialized UsersStorages object kept in the Unity activity's internal files
 * directory, either in a subdirectory named by the app key or directly in the files root.
 * RemoveNativeData deletes both copies. GetNativeData opens whichever copy exists, deserializes it
 * through DecompressibleInputStream and returns its JSON text. A null UnityPlayer.currentActivity
 * throws inside each method's try block and is caught there.
 */
package com.eltenix.nativedata;

import com.eltenix.core.logic.UsersStorages;
import com.eltenix.core.utils.DecompressibleInputStream;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class NativeDataLoader {

    private final static String FILE_NAME = "UsersStorages1";


    /**
     * Each copy is deleted on its own; the boolean from delete() is not checked, so a failed
     * delete goes unnoticed, and any exception is only printed.
     */
    public static void RemoveNativeData(String appkey) {
        try {
            File file = new File(UnityPlayer.currentActivity.getFilesDir().getAbsolutePath() + File.separator + FILE_NAME);
            if (file.exists()) {
                file.delete();
            }
            file = new File(UnityPlayer.currentActivity.getFilesDir().getAbsolutePath() + File.separator + appkey + File.separator + FILE_NAME);
            if (file.exists()) {
                file.delete();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns a non-null JSON string. It returns "{}" when no file exists, the file is
     * empty, reading or closing fails, or the stored object is not a UsersStorages.
     */
    public static String GetNativeData(String appkey) {

        // Stays null when neither file exists; the available() check below then skips reading, and
        // the method falls through to "{}".
        FileInputStream inputStream = null;
        try {
            // Prefer the storage file under the app key directory, fall back to the shared one
            File file = new File(UnityPlayer.currentActivity.getFilesDir().getAbsolutePath() + File.separator + appkey + File.separator + FILE_NAME);
            if (file.exists()) {
                inputStream = new FileInputStream(file);
            }
            else {
                file = new File(UnityPlayer.currentActivity.getFilesDir().getAbsolutePath() + File.separator + FILE_NAME);
                if (file.exists()) {
                    inputStream = new FileInputStream(file);
                }
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            return "{}";
        }
        catch (Exception e) {
            e.printStackTrace();
            return "{}";
        }


        DecompressibleInputStream objectInputStream = null;
        Object object = null;

        try {
            // On a freshly opened FileInputStream, available() reports the bytes left, so a
            // zero-length file skips deserialization and leaves object null.
            if ((inputStream != null?inputStream.available():0)>0) {
                objectInputStream = new DecompressibleInputStream(inputStream);
                object = objectInputStream.readObject();
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return "{}";
        }
        finally {
            try {
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                return "{}";
            }
        }

        // instanceof is false for null, so a skipped read also ends in "{}".
        if (object instanceof UsersStorages) {
            return ((UsersStorages) object).GetJson().toString();
        }

        return "{}";
    }
}
