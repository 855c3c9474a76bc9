package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.widget.Toast;

final class Audio455319$19 implements Runnable {
	final Audio455319 owner;

	Audio455319$19(Audio455319 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
