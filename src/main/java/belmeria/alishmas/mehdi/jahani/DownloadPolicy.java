/*
 * A switch for cache downloads that covers the whole process, combined with a check that external
 * storage is mounted.
 */
package belmeria.alishmas.mehdi.jahani;

import android.os.Environment;

/**
 * Whether tracks may be downloaded into the cache.
 */
public final class DownloadPolicy {
    /**
     * Volatile, so a change made on one thread is seen by service threads that read it.
     */
    static volatile boolean allowed = true;

    private DownloadPolicy() {
    }

    public static boolean isAllowed() {
        return allowed;
    }

    /**
     * Downloads can start now when they are allowed and external storage is mounted.
     */
    public static boolean canDownloadNow() {
        return allowed && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
