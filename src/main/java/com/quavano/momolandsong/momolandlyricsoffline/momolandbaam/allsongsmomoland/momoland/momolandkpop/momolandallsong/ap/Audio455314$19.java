package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.widget.Toast;

final class Audio455314$19 implements Runnable {
    final Audio455314 audio;

    Audio455314$19(Audio455314 audio) {
        this.audio = audio;
    }

    /**
     * Failure path: closes dialog 3 and shows a long toast instead of the info dialog.
     */
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
