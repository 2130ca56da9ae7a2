/*
 * Receives the tags read for a track and shows them in Audio20823's dialog 2, after closing dialog
 * 3. The title and description always come from the item, and the shoutcast text is always empty.
 */
package com.mivorio.dev27966.app214596;

final class Audio20823TrackInfoCallback implements TrackInfoCallback {
	final Audio20823 owner;
	final AudioItem item;

	Audio20823TrackInfoCallback(Audio20823 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.hideLoadingDialog();
		this.owner.trackInfoTitle = this.item.title;
		// Null info leaves artist, album and year as empty strings rather than null, which hides
		// their rows.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.resetTrackInfoState();
		this.owner.showDialog(2);
	}
}
