/*
 * Shows a track's info without tags. It closes dialog 3, clears the pending lookup and removes the
 * old dialog 2, fills in the title and description with the other fields empty, and shows dialog
 * 2.
 */
package com.mivorio.dev27966.app214596;

final class Audio20823ShowInfoRunnable implements Runnable {
	final Audio20823 owner;
	final AudioItem item;

	Audio20823ShowInfoRunnable(Audio20823 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.hideLoadingDialog();
		this.owner.resetTrackInfoState();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
