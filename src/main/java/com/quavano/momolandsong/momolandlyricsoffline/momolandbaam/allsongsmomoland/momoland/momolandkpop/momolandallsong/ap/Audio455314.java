package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * The same audio screen as Audio455307 (layout, playlist, title). Only its track-info step
 * differs: dialog 3 starts the fetch through this screen's helpers $16 (live stream), $17 (file
 * tags: artist, album, year), $18 (title and description only) and $19 (failure toast).
 */
public class Audio455314 extends Audio455307 {

    /** Stream info arrived: shown with the inherited stream rows. */
    static void access$3300(Audio455314 audio, AudioItem item, StreamInfo streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }

    /** The request is over: nothing is left for a cancel of dialog 3 to stop. */
    static void access$5300(Audio455314 audio) {
        audio.pendingTask = null;
        audio.pendingTrackItem = null;
    }

    /** Drops an info dialog built for an earlier track, so showDialog(2) builds it afresh from the fields. */
    static void access$5100(Audio455314 audio) {
        audio.removeDialog(2);
    }

    /** The new info starts at the top. */
    static void access$5500(Audio455314 audio) {
        audio.trackInfoScrollY = 0;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        AudioItem item = this.pendingTrackItem;
        if (id != 3 || item == null) {
            super.onPrepareDialog(id, dialog);
        } else if (item.source.isLive()) {
            // A stream whose status page was bad once is not asked again.
            if (isDifferentFromLastHtml(item.url)) {
                HtmlFetchTask task = new HtmlFetchTask(new Audio455314$16(this, item));
                this.pendingTask = task;
                task.execute(item.url);
            } else {
                showTrackInfo(item, StreamInfo.empty());
            }
        } else if (!item.isLocalFile()) {
            CacheFetchTask task = new CacheFetchTask(new Audio455314$17(this, item));
            this.pendingTask = task;
            task.execute(item.url);
        } else if (this.playlist == null) {
            // The playlist (and with it the asset folder) has not arrived yet: no tags to read.
            this.handler.post(new Audio455314$18(this, item));
        } else {
            String folder = this.playlist.folder;
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
            try {
                AssetFileDescriptor file = getAssets().openFd(path);
                AssetFetchTask task = new AssetFetchTask(new Audio455314$17(this, item));
                this.pendingTask = task;
                task.execute(file);
            } catch (IOException e) {
                this.pendingTrackItem = null;
                this.handler.post(new Audio455314$19(this));
            }
        }
    }
}
