package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.os.Environment;

/**
 * The cache keeps its files on external storage (see AudioCacheMap.getDirectory), so caching is
 * allowed, and queued downloads may resume, only while that storage is mounted.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCacheEnabled() {
        // Follows storage state alone; there is no separate user setting here.
        return isAllowed();
    }

    public static boolean isAutoDownloadEnabled() {
        return isAllowed();
    }
}
