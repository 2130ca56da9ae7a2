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
	 * Shows the track dialog with only the title and URL. Every other field is cleared so values
	 * from an earlier track do not remain.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio20822.access$5300(outer);
		Audio20822.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoDescription = "";
		outer.infoUrl = item.url;
		Audio20822.access$5100(outer);
		outer.showTrackInfo = true;
		outer.showDialog(2);
	}
}
