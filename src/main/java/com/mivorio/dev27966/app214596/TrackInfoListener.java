/*
 * When track info arrives, closes dialog 3 and the loading dialog, then fills the owner's
 * track-info fields from the item and the result, using empty strings if the result is null,
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev27966.app214596;

final class TrackInfoListener implements TrackInfoCallback
{
	// - Class Data Members ------------------------------------------------------------

	private final Audio20821 owner;
	private final AudioItem item;

	// - Object Implementation ---------------------------------------------------------

	TrackInfoListener(Audio20821 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

    // - Implementation of TrackInfoCallback -------------------------------------------

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		owner.removeDialog(3);
		owner.hideLoadingDialog();
		owner.trackInfoTitle = item.title;
		if (result != null)
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// Runs after the fields are set and the views updated, and before the dialog is shown.
		owner.resetTrackInfoState();
		owner.showDialog(2);
	}

}
