/*
 * Deletes a file or a whole directory tree, keeping or removing the top directory as the caller
 * asks.
 */
package org.belrito.iris.files;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes a file, or everything inside a directory. The directory itself is deleted too only
     * when deleteRoot is true, so false empties it and leaves it in place.
     *
     * @return true when everything named was deleted
     */
    public static boolean deleteFile(String path, boolean deleteRoot) {
        return deleteFile(new File(path), deleteRoot);
    }

    private static boolean deleteFile(File file, boolean deleteRoot) {
        boolean deleted = true;
        // Null for a plain file, a missing path or a directory that cannot be listed, so those
        // skip straight to the root step.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are always removed themselves, and &= keeps going after a failure so
                // every entry is tried; one failure makes the result false.
                deleted &= deleteFile(child, true);
            }
        }
        // A path that does not exist counts as deleted, so deleteFile on a missing path returns
        // true.
        if (deleteRoot && file.exists()) {
            deleted &= file.delete();
        }
        return deleted;
    }
}
