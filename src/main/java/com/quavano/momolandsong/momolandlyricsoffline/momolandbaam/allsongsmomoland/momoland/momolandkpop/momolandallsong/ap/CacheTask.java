package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

/** A load or save of the cache that another thread may cancel. */
public interface CacheTask {
    /**
     * May be called from another thread while the task runs.
     */
    void cancel();

    boolean isCancelled();
}
