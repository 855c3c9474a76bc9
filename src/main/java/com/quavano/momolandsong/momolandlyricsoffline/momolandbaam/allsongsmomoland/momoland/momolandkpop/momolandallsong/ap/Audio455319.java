package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The same audio screen as Audio455307 (layout, playlist, title). Only its track-info step
 * differs: dialog 3 starts the fetch through this screen's helpers $16 (live stream), $17 (file
 * tags: artist, album, genre), $18 (title and URL only) and $19 (failure toast). The dialog shows
 * the genre in its own row and the URL in the description's place.
 */
public class Audio455319 extends Audio455307 {
    String streamMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoNotes;
    String infoUrl;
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
        owner.trackInfoYear = "";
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
        this.trackInfoDescription = audioItem.url;
        this.infoGenre = "";
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        AudioItem item = this.pendingTrackItem;
        if (id == 3 && item != null) {
            startTrackInfo(item);
            return;
        }
        if (id == 2 && this.infoDialogOpen) {
            // The helpers flag the dialog here; the inherited dialog reads showingTrackInfo.
            this.showingTrackInfo = true;
            this.infoDialogOpen = false;
        }
        super.onPrepareDialog(id, dialog);
        if (id == 2 && this.trackInfoView != null) {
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
            if (item.url != null && !item.url.equals(this.streamMessage)) {
                HtmlFetchTask task = new HtmlFetchTask(new Audio455319$16(this, item));
                this.pendingTask = task;
                task.execute(item.url);
            } else {
                onStreamInfoFetched(this, item, StreamInfo.empty());
            }
        } else if (!item.isLocalFile()) {
            CacheFetchTask task = new CacheFetchTask(new Audio455319$17(this, item));
            this.pendingTask = task;
            task.execute(item.url);
        } else if (this.playlist == null) {
            // The playlist (and with it the asset folder) has not arrived yet: no tags to read.
            this.handler.post(new Audio455319$18(this, item));
        } else {
            String folder = this.playlist.folder;
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
            try {
                AssetFileDescriptor file = getAssets().openFd(path);
                AssetFetchTask task = new AssetFetchTask(new Audio455319$17(this, item));
                this.pendingTask = task;
                task.execute(file);
            } catch (IOException e) {
                this.pendingTrackItem = null;
                this.handler.post(new Audio455319$19(this));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("TrackInfoGenre", this.infoGenre);
        bundle.putString("StreamMessage", this.streamMessage);
    }

    /** Read before the inherited restore brings back the managed info dialog. */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        this.infoGenre = bundle.getString("TrackInfoGenre");
        this.streamMessage = bundle.getString("StreamMessage");
        super.onRestoreInstanceState(bundle);
    }
}
