/*
 * Runnable that fills Audio20812's track-info fields from an AudioItem alone: title and
 * description come from the item, while artist, album, year and shoutcast are blanked. It then
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev27966.app214596;

final class Audio20812ShowInfoRunnable
  implements Runnable
{

  Audio20812ShowInfoRunnable(Audio20812 audio20812, AudioItem audioitem)
  {
    audio = audio20812;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.hideLoadingDialog();
    audio.resetTrackInfoState();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

  final Audio20812 audio;
  final AudioItem item;
}
