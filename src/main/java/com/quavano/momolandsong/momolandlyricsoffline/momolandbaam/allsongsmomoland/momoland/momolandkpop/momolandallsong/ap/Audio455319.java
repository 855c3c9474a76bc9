package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The same audio screen as Audio455307 (layout, playlist, title). Only its track-info step
 * differs: dialog 3 starts the fetch through this screen's helpers StreamInfoListener (live
 * stream), FileTagsListener (file tags: artist, album, genre), ShowBasicTrackInfo (title and URL
 * only) and ShowTrackInfoFailure (failure toast). The dialog shows the genre in its own row and
 * the URL in the description's place.
 */
public class Audio455319 extends Audio455307 {
    /**
     * The live stream URL whose status page failed with code -3 or -1. It survives recreation
     * under the key "StreamMessage".
     */
    String badStatusPageUrl;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    /**
     * The genre row is visible only when this is non-empty. It survives recreation under the key
     * "TrackInfoGenre".
     */
    String infoGenre;
    String infoNotes;
    String infoUrl;
    /**
     * Set by the helpers, then moved onto showingTrackInfo and cleared in onPrepareDialog(2), so
     * only the next prepare of dialog 2 sees it.
     */
    boolean infoDialogOpen;

    static void onStreamInfoFetched(Audio455319 owner, AudioItem item, StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    /** The request is over: nothing is left for a cancel of dialog 3 to stop. */
    static void cancelTrackInfoRequest(Audio455319 owner) {
        owner.pendingTask = null;
        owner.pendingTrackItem = null;
    }

    /** Hands this screen's fields to the inherited dialog fields (the genre row reads infoGenre). */
    static void updateTrackInfo(Audio455319 owner) {
        owner.trackInfoTitle = owner.infoTitle;
        owner.trackInfoArtist = owner.infoArtist;
        owner.trackInfoAlbum = owner.infoAlbum;
        // This screen never shows a year; the genre has its own row instead.
        owner.trackInfoYear = "";
        // The notes go into the inherited shoutcast field.
        owner.trackInfoShoutcast = owner.infoNotes;
        owner.trackInfoDescription = owner.infoUrl;
        // An info dialog built for an earlier track is dropped, so showDialog(2) builds it afresh.
        owner.removeDialog(2);
    }

    /** The new info starts at the top. */
    static void prepareTrackInfoDialog(Audio455319 owner) {
        owner.trackInfoScrollY = 0;
    }

    /** A stream's info shows the URL too, and no genre. */
    @Override
    void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        super.fillTrackInfo(audioItem, streamInfo);
        // The description row shows the stream URL.
        this.trackInfoDescription = audioItem.url;
        // The genre is cleared so a stream shown after a file does not carry the file's genre.
        this.infoGenre = "";
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        AudioItem item = this.pendingTrackItem;
        // Dialog 3 with a pending track only starts the fetch and skips the inherited prepare.
        if (id == 3 && item != null) {
            startTrackInfo(item);
            return;
        }
        if (id == 2 && this.infoDialogOpen) {
            // The helpers flag the dialog here; the inherited dialog reads showingTrackInfo.
            this.showingTrackInfo = true;
            this.infoDialogOpen = false;
        }
        // The inherited prepare fills the shared rows first. The genre rows are set afterwards and
        // are skipped while trackInfoView is null.
        super.onPrepareDialog(id, dialog);
        if (id == 2 && this.trackInfoView != null) {
            // A null or empty genre hides the heading, the text and the line together.
            int visibility = this.infoGenre != null && this.infoGenre.length() > 0 ? View.VISIBLE : View.GONE;
            TextView genreText = (TextView) this.trackInfoView.findViewById(R.id.genre_text);
            genreText.setText(this.infoGenre);
            genreText.setVisibility(visibility);
            this.trackInfoView.findViewById(R.id.genre_heading).setVisibility(visibility);
            this.trackInfoView.findViewById(R.id.genre_line).setVisibility(visibility);
        }
    }

    private void startTrackInfo(AudioItem item) {
        if (item.source.isLive()) {
            // A stream whose status page was bad once is not asked again.
            if (item.url != null && !item.url.equals(this.badStatusPageUrl)) {
                HtmlFetchTask task = new HtmlFetchTask(new StreamInfoListener(this, item));
                this.pendingTask = task;
                task.execute(item.url);
            } else {
                // Called directly, not posted, unlike the file fallback below.
                onStreamInfoFetched(this, item, StreamInfo.empty());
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
                AssetFileDescriptor file = getAssets().openFd(path);
                AssetFetchTask task = new AssetFetchTask(new FileTagsListener(this, item));
                this.pendingTask = task;
                task.execute(file);
            } catch (IOException e) {
                // Clearing the item makes a later prepare of dialog 3 take the inherited path.
                this.pendingTrackItem = null;
                this.handler.post(new ShowTrackInfoFailure(this));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("TrackInfoGenre", this.infoGenre);
        bundle.putString("StreamMessage", this.badStatusPageUrl);
    }

    /** Read before the inherited restore brings back the managed info dialog. */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // A bundle without these keys leaves both fields null. A null genre hides the row, and a
        // null URL blocks no stream.
        this.infoGenre = bundle.getString("TrackInfoGenre");
        this.badStatusPageUrl = bundle.getString("StreamMessage");
        super.onRestoreInstanceState(bundle);
    }

    static final class StreamInfoListener implements HtmlFetchTask.Listener {
        final Audio455319 owner;
        final AudioItem item;

        StreamInfoListener(Audio455319 audio, AudioItem audioItem) {
            this.owner = audio;
            this.item = audioItem;
        }

        @Override
        public final void onStreamInfo(StreamInfo streamInfo) {
            Audio455319.onStreamInfoFetched(this.owner, this.item, streamInfo);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 keep the URL; any other code is ignored.
            if ((code == -3) || (code == -1))
                this.owner.badStatusPageUrl = url;
        }
    }

    static final class FileTagsListener implements TrackInfoListener {
        final Audio455319 owner;
        final AudioItem item;

        FileTagsListener(Audio455319 audio, AudioItem audioItem) {
            this.owner = audio;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is closed and the pending request cancelled before filling the fields, so a
            // late result cannot reopen the dialog.
            this.owner.removeDialog(3);
            Audio455319.cancelTrackInfoRequest(this.owner);
            this.owner.infoTitle = this.item.title;
            if (info != null) {
                this.owner.infoArtist = info.artist;
                this.owner.infoAlbum = info.album;
                this.owner.infoGenre = info.genre;
            } else {
                this.owner.infoArtist = "";
                this.owner.infoAlbum = "";
                this.owner.infoGenre = "";
            }
            // A file track has no notes; the URL takes the description's place.
            this.owner.infoNotes = "";
            this.owner.infoUrl = this.item.url;
            Audio455319.updateTrackInfo(this.owner);
            // The flag is set before showDialog(2), which relies on the fields prepared above.
            this.owner.infoDialogOpen = true;
            Audio455319.prepareTrackInfoDialog(this.owner);
            this.owner.showDialog(2);
        }
    }

    static final class ShowBasicTrackInfo implements Runnable {
        final Audio455319 owner;
        final AudioItem item;

        ShowBasicTrackInfo(Audio455319 audio, AudioItem audioItem) {
            this.owner = audio;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            Audio455319.cancelTrackInfoRequest(this.owner);
            // Unlike the listener path, the dialog is prepared here before the fields are filled,
            // showing only the title and URL.
            Audio455319.prepareTrackInfoDialog(this.owner);
            this.owner.infoTitle = this.item.title;
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
            this.owner.infoNotes = "";
            this.owner.infoUrl = this.item.url;
            Audio455319.updateTrackInfo(this.owner);
            this.owner.infoDialogOpen = true;
            this.owner.showDialog(2);
        }
    }

    static final class ShowTrackInfoFailure implements Runnable {
        final Audio455319 owner;

        ShowTrackInfoFailure(Audio455319 audio) {
            this.owner = audio;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
