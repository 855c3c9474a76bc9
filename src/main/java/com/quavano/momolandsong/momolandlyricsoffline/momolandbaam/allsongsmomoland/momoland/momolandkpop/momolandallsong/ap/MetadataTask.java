package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.os.AsyncTask;

/**
 * Reads a track's details for the track-info dialog on a background thread and hands them to
 * the screen on the main thread. A cancelled task hands over nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Audio455307's listener: it shows stream details only. */
    public interface OnMetadataTaskListener {
        void onDone(StreamInfo streamInfo);
    }

    final OnMetadataTaskListener listener;
    final TrackInfoListener trackInfoListener;

    /**
     * One listener may be null. deliverTags falls back to listener when trackInfoListener is null,
     * so at least one of the two must be set.
     */
    MetadataTask(OnMetadataTaskListener listener, TrackInfoListener trackInfoListener) {
        this.listener = listener;
        this.trackInfoListener = trackInfoListener;
    }

    /**
     * Hands a file track's tags over. Audio455307's listener blanks the tag rows, so once the file
     * has been read it gets StreamInfo.empty().
     */
    void deliverTags(TrackInfo info) {
        if (this.trackInfoListener != null) {
            this.trackInfoListener.onTrackInfo(info);
        } else {
            this.listener.onDone(StreamInfo.empty());
        }
    }
}
