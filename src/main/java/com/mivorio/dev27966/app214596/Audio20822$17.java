package com.mivorio.dev27966.app214596;

final class Audio20822$17
	implements TrackInfoCallback
{

	final Audio20822 outer;
	final AudioItem item;

	Audio20822$17(Audio20822 audio20822, AudioItem audioItem)
	{
		outer = audio20822;
		item = audioItem;
	}

	/**
	 * A null info still shows the dialog, with blank artist, album and genre, so the user always
	 * sees at least the title and URL.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown, so only one of them is on screen at a
		// time.
		outer.removeDialog(3);
		Audio20822.access$5300(outer);
		outer.infoTitle = item.title;
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoDescription = "";
		outer.infoUrl = item.url;
		Audio20822.access$5100(outer);
		outer.showTrackInfo = true;
		Audio20822.access$5500(outer);
		outer.showDialog(2);
	}
}
