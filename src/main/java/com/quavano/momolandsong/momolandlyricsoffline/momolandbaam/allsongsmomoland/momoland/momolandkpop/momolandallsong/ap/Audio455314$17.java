package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

final class Audio455314$17 implements TrackInfoListener {
    final AudioItem track;
    final Audio455314 audio;
    Audio455314$17(Audio455314 audio ,AudioItem item) {
        this.audio = audio;
        this.track = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 shows the info. A null info leaves artist, album and
        // year as empty strings rather than stale values.
        this.audio.removeDialog(3);
        Audio455314.access$5300(this.audio);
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
        Audio455314.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio455314.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
