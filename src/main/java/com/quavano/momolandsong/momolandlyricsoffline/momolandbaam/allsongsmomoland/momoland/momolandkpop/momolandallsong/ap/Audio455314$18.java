package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

final class Audio455314$18 implements Runnable {
    final AudioItem track;
    final Audio455314 audio;

    Audio455314$18(Audio455314 audio,AudioItem item) {
        this.audio = audio;
        this.track = item;
    }

    /**
     * Fallback with only title and description. It clears artist, album, year and shoutcast so
     * stale values from a previous track are not shown.
     */
    public final void run() {
        this.audio.removeDialog(3);
        Audio455314.access$5300(this.audio);
        Audio455314.access$5500(this.audio);
        this.audio.trackInfoTitle = this.track.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.track.description;
        Audio455314.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
