package com.mivorio.dev27966.app214596;

/**
 * Shows track info using only the item's own title and description, with the lookup fields left
 * empty.
 */
final class TrackInfoFallback implements Runnable
{
	// - Class Data Members ------------------------------------------------------------

	private final Audio20821 owner;
	private final AudioItem item;

	// - Object Implementation ---------------------------------------------------------

	TrackInfoFallback(Audio20821 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

    // - Implementation of Runnable ----------------------------------------------------

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.hideLoadingDialog();
		// Unlike TrackInfoListener, resetTrackInfoState runs before the fields are set and before
		// updateTrackInfoViews.
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
