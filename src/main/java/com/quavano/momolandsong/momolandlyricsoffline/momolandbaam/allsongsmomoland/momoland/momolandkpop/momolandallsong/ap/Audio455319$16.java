package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

final class Audio455319$16 implements HtmlFetchTask.Listener {
	final Audio455319 owner;
	final AudioItem item;

	Audio455319$16(Audio455319 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		Audio455319.onStreamInfoFetched(this.owner, this.item, streamInfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message; any other code is ignored.
		if ((code == -3) || (code == -1))
			this.owner.streamMessage = message;
	}
}
