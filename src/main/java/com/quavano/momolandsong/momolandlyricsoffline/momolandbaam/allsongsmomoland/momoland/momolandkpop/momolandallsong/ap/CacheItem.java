package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

/** What the cache knows of one url: its file, its state, whether the file is kept, and progress. */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public String path;
    public CacheState state;
    /** True while the downloaded file is kept (saved) in the cache. */
    public boolean pinned;
    public int progress;

    CacheItem(String path, CacheState state, boolean pinned, int progress) {
        this.path = path;
        this.state = state;
        this.pinned = pinned;
        this.progress = progress;
    }

    public static CacheItem empty() {
        // No path, NONE, not pinned, and zero progress.
        return new CacheItem("", CacheState.NONE, false, 0);
    }

    /** A file is cached once it was saved or has finished downloading. */
    boolean isCached() {
        return this.pinned || this.state == CacheState.DOWNLOADED;
    }

    /**
     * Every field is a String, an enum or a primitive, so changing the copy never changes this
     * item.
     */
    CacheItem copy() {
        return new CacheItem(this.path, this.state, this.pinned, this.progress);
    }
}
