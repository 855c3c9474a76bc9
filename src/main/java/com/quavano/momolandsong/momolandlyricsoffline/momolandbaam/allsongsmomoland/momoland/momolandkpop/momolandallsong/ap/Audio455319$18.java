package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

final class Audio455319$18 implements Runnable {
	final Audio455319 owner;
	final AudioItem item;

	Audio455319$18(Audio455319 audio, AudioItem audioItem) {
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
