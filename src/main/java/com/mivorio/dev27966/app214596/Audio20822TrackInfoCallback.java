package com.mivorio.dev27966.app214596;

/**
 * Ends a tag lookup for one item by filling the fields and showing dialog 2.
 */
final class Audio20822TrackInfoCallback
	implements TrackInfoCallback
{

	final Audio20822 outer;
	final AudioItem item;

	Audio20822TrackInfoCallback(Audio20822 audio20822, AudioItem audioItem)
	{
		outer = audio20822;
		item = audioItem;
	}

	/**
	 * A null info still shows the dialog, with blank artist, album and year, so the user always
	 * sees at least the title and description.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown, so only one of them is on screen at a
		// time.
		outer.removeDialog(3);
		outer.hideLoadingDialog();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		// Removing dialog 2 after the fields are set makes showDialog build it anew rather than
		// reuse the old view.
		outer.resetTrackInfoState();
		outer.showDialog(2);
	}
}
