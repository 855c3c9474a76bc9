package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

final class Audio455314$16 implements com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.HtmlFetchTask.Listener {
    final Audio455314 audio;
    final AudioItem track;

    Audio455314$16(Audio455314 audio, AudioItem track) {
        this.audio = audio;
        this.track = track;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Audio455314.access$3300(this.audio, this.track, streamInfo);
    }

    /**
     * Only codes -3 and -1 keep the HTML in lastBadHtml. Other codes are ignored here.
     */
    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = html;
        }

    }
}
