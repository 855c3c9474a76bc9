/*
 * Cancellation flag that one thread sets and another polls; volatile makes the write visible
 * across threads.
 */
package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

public class CacheTaskImpl implements CacheTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }
}
