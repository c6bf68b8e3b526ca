/*
 * Persists SDK state in the app's private files folder in two forms: Java objects serialized
 * through gzip, and UTF-8 text files. saveStorage and loadStorage both resolve their path through
 * getStorageFile, so an object is found again only when both calls pass the same name and the same
 * inAppKeyFolder flag. With the flag set, the application key is read from SDKClient's instance on
 * every call, so that key must already be set. I/O failures are logged and swallowed. The one
 * exception is loadStorage, which throws when it cannot create a fallback instance.
 */
package com.eltenix.core.utils;

import android.content.Context;

import com.eltenix.core.logic.DataStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stored objects, written compressed to name + "1" in the files folder, or in its folder of the
 * application key when inAppKeyFolder is set; and plain strings at getFileStreamPath(name).
 */
public class IOUtils {

    public static void saveStorage(Context context, Object storage, String name) {
        // Uses the flag off, so the file sits directly in the files folder. isStorageExist and
        // deleteStorage do not look there.
        saveStorage(context, storage, name, false);
    }

    public static void saveStorage(Context context, Object storage, String name, boolean inAppKeyFolder) {
        File file = getStorageFile(context, name, inAppKeyFolder);
        // Creates the key folder when it is missing. The result is ignored, so a folder that
        // cannot be made shows up as the stream failure caught below.
        file.getParentFile().mkdirs();
        try {
            // The layers match DecompressibleInputStream, which unwraps gzip and then reads the
            // object back.
            ObjectOutputStream outputStream = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)));
            try {
                outputStream.writeObject(storage);
            } finally {
                // Closing the object stream also closes the gzip stream, which writes the gzip
                // trailer. Without the trailer the file would not decompress.
                outputStream.close();
            }
        } catch (Exception e) {
            // A write that fails partway can leave a truncated file. The next loadStorage then
            // logs that file and returns a new instance.
            CoreLog.e("ElteNix", "Storage " + name + " is not saved", e);
        }
    }

    public static <T> T loadStorage(Context context, Class<T> storageClass, String name) {
        return loadStorage(context, storageClass, name, false);
    }

    /**
     * A missing or unreadable file gives a new instance of the class.
     */
    public static <T> T loadStorage(Context context, Class<T> storageClass, String name, boolean inAppKeyFolder) {
        File file = getStorageFile(context, name, inAppKeyFolder);
        if (file.exists()) {
            try {
                ObjectInputStream inputStream = new DecompressibleInputStream(new FileInputStream(file));
                try {
                    // A file that holds another type makes cast throw. That is caught below like
                    // any read error, so the caller gets a new instance.
                    return storageClass.cast(inputStream.readObject());
                } finally {
                    inputStream.close();
                }
            } catch (Exception e) {
                CoreLog.e("ElteNix", "Storage " + name + " is not loaded", e);
            }
        }
        try {
            // Requires an accessible no-argument constructor. A class without one ends in an
            // IllegalArgumentException, never in a null result.
            return storageClass.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static boolean isStorageExist(Context context, String name) {
        // Always checks the key folder, so it does not see storages saved with the three-argument
        // saveStorage.
        return getStorageFile(context, name, true).exists();
    }

    public static void deleteStorage(Context context, String name) {
        // The result of delete is ignored, and a missing file is simply left missing.
        getStorageFile(context, name, true).delete();
    }

    public static DataStorage loadDataStorage(Context context) {
        return loadStorage(context, DataStorage.class, DataStorage.NAME, true);
    }

    public static void saveString(Context context, String name, String value) {
        // A null value writes nothing, so an earlier stored string stays in place.
        if (value == null) {
            return;
        }
        try {
            // The stream truncates, so the new value replaces the old one. Unlike storages, the
            // name gets no "1" suffix and no key folder.
            FileOutputStream outputStream = new FileOutputStream(context.getFileStreamPath(name));
            try {
                outputStream.write(value.getBytes("UTF-8"));
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            CoreLog.e("ElteNix", "String " + name + " is not saved", e);
        }
    }

    /**
     * Null when nothing is stored under the name.
     */
    public static String loadString(Context context, String name) {
        File file = context.getFileStreamPath(name);
        return file.exists() ? loadString(file) : null;
    }

    public static String loadString(File file) {
        try {
            FileInputStream inputStream = new FileInputStream(file);
            try {
                // The buffer is sized from the file's current length; the int cast assumes a file
                // under 2 GB.
                byte[] bytes = new byte[(int) file.length()];
                int read = 0;
                while (read < bytes.length) {
                    // read can return fewer bytes than asked, so the loop keeps filling from the
                    // offset reached.
                    read += inputStream.read(bytes, read, bytes.length - read);
                }
                return new String(bytes, "UTF-8");
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            CoreLog.e("ElteNix", "File " + file + " is not read", e);
            // Read errors return null, the same result loadString(Context, String) gives for a
            // missing file.
            return null;
        }
    }

    private static File getStorageFile(Context context, String name, boolean inAppKeyFolder) {
        File folder = context.getFilesDir();
        if (inAppKeyFolder) {
            folder = new File(folder, SDKClient.getInstance().getApplicationKey());
        }
        // For example, name "PS" with the flag set resolves to files/<application key>/PS1.
        return new File(folder, name + "1");
    }
}
