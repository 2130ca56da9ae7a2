package com.mivorio.dev27966.app214596;

/**
 * Fallback for an item whose tags cannot be read.
 */
final class Audio20822ShowInfoRunnable
	implements Runnable
{

	final Audio20822 outer;
	final AudioItem item;

	Audio20822ShowInfoRunnable(Audio20822 audio20822, AudioItem audioItem)
	{
		outer = audio20822;
		item = audioItem;
	}

	/**
	 * Shows the track dialog with only the title and description. Every other field is cleared so values
	 * from an earlier track do not remain.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.hideLoadingDialog();
		// Dialog 2 is removed before the fields change, so showDialog builds it anew.
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
