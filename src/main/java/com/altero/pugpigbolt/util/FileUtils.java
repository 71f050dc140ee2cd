/*
 * Small path helpers over java.io.File.
 */
package com.altero.pugpigbolt.util;

import android.net.Uri;

import java.io.File;

public class FileUtils {
    public static String appendPath(String directory, String name) {
        return new File(directory, name).getPath();
    }

    /**
     * Returns true when the file is already absent or was deleted.
     */
    public static boolean removeItemAtPath(File file) {
        return !file.exists() || file.delete();
    }

    public static Uri fileURLWithPath(String path) {
        return Uri.fromFile(new File(path));
    }
}
