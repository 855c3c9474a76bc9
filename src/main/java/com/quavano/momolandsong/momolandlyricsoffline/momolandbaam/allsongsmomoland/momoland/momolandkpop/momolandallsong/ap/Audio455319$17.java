package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

final class Audio455319$17 implements TrackInfoListener {
	final Audio455319 owner;
	final AudioItem item;

	Audio455319$17(Audio455319 audio, AudioItem audioItem) {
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
		this.owner.infoNotes = "";
		this.owner.infoUrl = this.item.url;
		Audio455319.updateTrackInfo(this.owner);
		// The flag is set before showDialog(2), which relies on the fields prepared above.
		this.owner.infoDialogOpen = true;
		Audio455319.prepareTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
