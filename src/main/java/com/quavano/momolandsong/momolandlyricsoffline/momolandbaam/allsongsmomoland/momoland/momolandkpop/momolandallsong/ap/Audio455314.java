package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.widget.Toast;

import java.io.IOException;

/**
 * The same audio screen as Audio455307 (layout, playlist, title). Only its track-info step
 * differs: dialog 3 starts the fetch through this screen's helpers StreamInfoListener (live
 * stream), FileTagsListener (file tags: artist, album, year), ShowBasicTrackInfo (title and
 * description only) and ShowTrackInfoFailure (failure toast).
 */
public class Audio455314 extends Audio455307 {

    /** Stream info arrived: shown with the inherited stream rows. */
    static void onStreamInfoFetched(Audio455314 audio, AudioItem item, StreamInfo streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }

    /** The request is over: nothing is left for a cancel of dialog 3 to stop. */
    static void cancelTrackInfoRequest(Audio455314 audio) {
        audio.pendingTask = null;
        audio.pendingTrackItem = null;
    }

    /** Drops an info dialog built for an earlier track, so showDialog(2) builds it afresh from the fields. */
    static void updateTrackInfo(Audio455314 audio) {
        audio.removeDialog(2);
    }

    /** The new info starts at the top. */
    static void prepareTrackInfoDialog(Audio455314 audio) {
        audio.trackInfoScrollY = 0;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        AudioItem item = this.pendingTrackItem;
        // Any other dialog, or dialog 3 with no pending track, takes the inherited path.
        if (id != 3 || item == null) {
            super.onPrepareDialog(id, dialog);
        } else if (item.source.isLive()) {
            // A stream whose status page was bad once is not asked again.
            if (isDifferentFromLastHtml(item.url)) {
                HtmlFetchTask task = new HtmlFetchTask(new StreamInfoListener(this, item));
                // The running task is kept in pendingTask until its listener clears it.
                this.pendingTask = task;
                task.execute(item.url);
            } else {
                showTrackInfo(item, StreamInfo.empty());
            }
        } else if (!item.isLocalFile()) {
            CacheFetchTask task = new CacheFetchTask(new FileTagsListener(this, item));
            this.pendingTask = task;
            task.execute(item.url);
        } else if (this.playlist == null) {
            // The playlist (and with it the asset folder) has not arrived yet: no tags to read.
            this.handler.post(new ShowBasicTrackInfo(this, item));
        } else {
            String folder = this.playlist.folder;
            // For example, folder "audio" and url "a.mp3" give "audio/a.mp3". A null or empty
            // folder uses the url as it is.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
            try {
                // A missing asset throws here and ends in the failure toast.
                AssetFileDescriptor file = getAssets().openFd(path);
                AssetFetchTask task = new AssetFetchTask(new FileTagsListener(this, item));
                this.pendingTask = task;
                task.execute(file);
            } catch (IOException e) {
                // Clearing the item makes a later prepare of dialog 3 take the inherited path
                // instead of starting another fetch.
                this.pendingTrackItem = null;
                this.handler.post(new ShowTrackInfoFailure(this));
            }
        }
    }

    static final class StreamInfoListener implements HtmlFetchTask.Listener {
        final Audio455314 audio;
        final AudioItem track;

        StreamInfoListener(Audio455314 audio, AudioItem track) {
            this.audio = audio;
            this.track = track;
        }

        @Override
        public final void onStreamInfo(StreamInfo streamInfo) {
            Audio455314.onStreamInfoFetched(this.audio, this.track, streamInfo);
        }

        /**
         * Only codes -3 and -1 keep the URL in lastBadHtml. Other codes are ignored here.
         */
        @Override
        public final void onError(String url, int code) {
            if (code == -3 || code == -1) {
                this.audio.lastBadHtml = url;
            }
        }
    }

    static final class FileTagsListener implements TrackInfoListener {
        final AudioItem track;
        final Audio455314 audio;
        FileTagsListener(Audio455314 audio, AudioItem item) {
            this.audio = audio;
            this.track = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 shows the info. A null info leaves artist, album and
            // year as empty strings rather than stale values.
            this.audio.removeDialog(3);
            // This clears pendingTrackItem, so preparing dialog 3 again does not start a second
            // fetch.
            Audio455314.cancelTrackInfoRequest(this.audio);
            this.audio.trackInfoTitle = this.track.title;
            if (info != null) {
                this.audio.trackInfoArtist = info.artist;
                this.audio.trackInfoAlbum = info.album;
                this.audio.trackInfoYear = info.year;
            } else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }

            // The shoutcast field is always cleared for an ordinary track.
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.track.description;
            // The stale dialog 2 is dropped after the fields are set, so showDialog(2) builds it
            // from these values.
            Audio455314.updateTrackInfo(this.audio);
            this.audio.showingTrackInfo = true;
            Audio455314.prepareTrackInfoDialog(this.audio);
            this.audio.showDialog(2);
        }
    }

    static final class ShowBasicTrackInfo implements Runnable {
        final AudioItem track;
        final Audio455314 audio;

        ShowBasicTrackInfo(Audio455314 audio, AudioItem item) {
            this.audio = audio;
            this.track = item;
        }

        /**
         * Fallback with only title and description. It clears artist, album, year and shoutcast so
         * stale values from a previous track are not shown.
         */
        public final void run() {
            this.audio.removeDialog(3);
            Audio455314.cancelTrackInfoRequest(this.audio);
            Audio455314.prepareTrackInfoDialog(this.audio);
            this.audio.trackInfoTitle = this.track.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.track.description;
            Audio455314.updateTrackInfo(this.audio);
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }

    static final class ShowTrackInfoFailure implements Runnable {
        final Audio455314 audio;

        ShowTrackInfoFailure(Audio455314 audio) {
            this.audio = audio;
        }

        /**
         * Failure path: closes dialog 3 and shows a long toast instead of the info dialog.
         */
        public final void run() {
            this.audio.removeDialog(3);
            // No info dialog follows; the fields keep whatever the previous track left.
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
