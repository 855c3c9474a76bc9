/*
 * Off the main thread, reads a remote track's tags with MediaMetadataRetriever, then passes the
 * result to deliverTags on the main thread. Each constructor sets one of the two listener kinds.
 */
package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file track from its URL.
 */
public class CacheFetchTask extends MetadataTask<String, TrackInfo> {

    CacheFetchTask(MetadataTask.OnMetadataTaskListener listener) {
        super(listener, null);
    }

    CacheFetchTask(TrackInfoListener listener) {
        super(null, listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // Only urls[0] is read, and it is opened with no extra request headers.
                retriever.setDataSource(urls[0], new HashMap<String, String>());
                return TrackInfo.read(retriever);
            } finally {
                // The retriever is released in finally, so it is freed even when reading fails.
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, such as an unreachable URL, yields null tags.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliverTags(info);
    }
}
