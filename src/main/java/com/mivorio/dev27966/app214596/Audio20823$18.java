package com.mivorio.dev27966.app214596;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio20823$18 implements Runnable {
	final Audio20823 this$0;
	final AudioItem item;

	Audio20823$18(Audio20823 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, then dialog 2 is shown with every other field blank.
		this.this$0.removeDialog(3);
		Audio20823.hideLoadingDialog(this.this$0);
		Audio20823.resetTrackInfoState(this.this$0);
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		Audio20823.updateTrackInfoViews(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
