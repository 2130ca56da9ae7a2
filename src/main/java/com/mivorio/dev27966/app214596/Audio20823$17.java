package com.mivorio.dev27966.app214596;

/**
 * Shows the track info dialog once lookup finishes, with blank fields when no info came back.
 */
final class Audio20823$17 implements TrackInfoCallback {
	final Audio20823 this$0;
	final AudioItem item;

	Audio20823$17(Audio20823 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is taken down before the fields are filled and dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audio20823.hideLoadingDialog(this.this$0);
		this.this$0.trackInfoTitle = this.item.title;
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// This path has no Shoutcast data, so the field is cleared rather than left over from an
		// earlier track.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		Audio20823.updateTrackInfoViews(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio20823.resetTrackInfoState(this.this$0);
		this.this$0.showDialog(2);
	}
}
