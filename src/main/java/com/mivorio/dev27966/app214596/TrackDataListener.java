package com.mivorio.dev27966.app214596;

/**
 * Passes fetched track data to the owner for the item it was created with.
 */
final class TrackDataListener implements TrackDataFetcher.ResultListener
{
	// - Class Data Members ------------------------------------------------------------

	private final Audio20821 owner;
	private final AudioItem item;

	// - Object Implementation ---------------------------------------------------------

	TrackDataListener(Audio20821 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

    // - Implementation of ResultListener ----------------------------------------------

	@Override
	public final void onTrackData(TrackData result)
	{
		owner.handleTrackData(item, result);
	}

	@Override
	public final void onHtml(String html, int error)
	{
		// Keep the HTML for these result codes.
		if (error == -3 || error == -1)
		{
			owner.lastBadHtml = html;
		}
	}

}
