package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

/**
 * A live stream's status as its SHOUTcast v1 status page (7.html) reports it. The shared
 * {@link #empty()} instance stands for "no status to show".
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();
    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    int totalListeners;
    int bitrate;
    String name = "";

    static StreamInfo empty() {
        return EMPTY;
    }

    /** The song title the stream is playing now ("" when none). */
    String getName() {
        return this.name;
    }
}
