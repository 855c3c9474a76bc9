package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

/**
 * Receives a file track's tags on the main thread; info is null when the file could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
