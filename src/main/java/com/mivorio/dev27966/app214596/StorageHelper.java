package com.mivorio.dev27966.app214596;

import android.os.Environment;

/**
 * Whether the shared storage that holds the cached audio can be written now.
 */
public final class StorageHelper {

    private StorageHelper() {
    }

    public static boolean isAvailable() {
        // Only MEDIA_MOUNTED counts; a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
