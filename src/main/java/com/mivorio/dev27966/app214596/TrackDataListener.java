package com.mivorio.dev27966.app214596;

/**
 * Passes a stream's fetched status to the owner for the item it was created with.
 */
final class TrackDataListener implements MetadataCallbacks.Listener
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

    // - Implementation of MetadataCallbacks.Listener -----------------------------------

	@Override
	public final void onInfoLoaded(ShoutcastInfo result)
	{
		owner.handleTrackData(item, result);
	}

	@Override
	public final void onError(String url, int error)
	{
		// Keep the stream's URL for these result codes.
		if (error == MetadataCallbacks.ERROR_UNREACHABLE || error == MetadataCallbacks.ERROR_UNPARSABLE)
		{
			owner.lastBadHtml = url;
		}
		owner.handleTrackData(item, ShoutcastInfo.empty());
	}

}
