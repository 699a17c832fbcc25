/*
 * Deletes a file tree depth first, children before their parent, because File.delete fails on a
 * directory that is not empty.
 */
package com.telnovo.partnersminiscreentester_ble.utilities;

import java.io.File;

public class FileHelper {

    /**
     * Deletes the directory with everything under it. Returns true if it is gone.
     */
    public static boolean deleteDirectory(File dir) {
        // listFiles gives null for a plain file or an unreadable directory; then only the delete
        // below runs.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        return dir.delete();
    }
}
