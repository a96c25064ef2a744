/*
 * Holds one stateless check on the external storage.
 */
package com.ixdevo.doundou;

import android.os.Environment;

final class NetworkUtils {

    /**
     * Downloads and deletes go to the external storage's Music folder, so both need it mounted
     * writable.
     */
    static boolean canDownload() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
