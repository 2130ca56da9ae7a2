package com.mivorio.dev27966.app214596;

/**
 * Receives station information for one audio item and hands it back to the outer activity.
 */
final class Audio20822ResultListener implements MetadataCallbacks.Listener
{
	final Audio20822 outer;
	final AudioItem item;

	Audio20822ResultListener(Audio20822 audio20822, AudioItem audioItem)
	{
		outer = audio20822;
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo station)
	{
		// Loaded station info goes on to startInfoTask; the error path below passes the shared
		// empty info instead.
		outer.startInfoTask(item, station);
	}

	@Override
	public final void onError(String url, int type)
	{
		// Errors of any other type are dropped, and the previous lastBadHtml is kept.
		if (type == MetadataCallbacks.ERROR_UNREACHABLE  || type == MetadataCallbacks.ERROR_UNPARSABLE) 
			// Keep the stream's URL for these types
			outer.lastBadHtml = url;
		outer.startInfoTask(item, ShoutcastInfo.empty());
	}
}
