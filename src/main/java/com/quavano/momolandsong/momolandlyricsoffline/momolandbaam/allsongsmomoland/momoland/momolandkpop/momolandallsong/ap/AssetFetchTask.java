/*
 * Reads the tags of a bundled asset track on a worker thread with MediaMetadataRetriever, then
 * passes the result, or null on any I/O or runtime failure, to deliverTags.
 */
package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled (asset) file track; the task closes the descriptor it is given.
 */
public class AssetFetchTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    AssetFetchTask(MetadataTask.OnMetadataTaskListener listener) {
        super(listener, null);
    }

    AssetFetchTask(TrackInfoListener listener) {
        super(null, listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read; try-with-resources closes it even when setDataSource
        // throws.
        try (AssetFileDescriptor file = files[0]) {
            try {
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                return TrackInfo.read(retriever);
            } finally {
                // The inner finally releases the retriever before the outer block closes the
                // descriptor it reads from.
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliverTags(info);
    }
}
