package com.mivorio.dev27966.app214596;

final class Audio20822$18
	implements Runnable
{

	final Audio20822 outer;
	final AudioItem item;

	Audio20822$18(Audio20822 audio20822, AudioItem audioItem)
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
		Audio20822.hideLoadingDialog(outer);
		Audio20822.resetTrackInfoState(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio20822.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
