package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

/** What the cache service offers its clients; Callback reports each item's state change. */
public interface CacheBinding {
    interface Callback {
        /**
         * Called once for each change of an item's state, keyed by its uri.
         */
        void onStateChanged(String uri, CacheItem.CacheState state);
    }
}
