/*
 * Callback that fills Audio20812's track-info fields when tags for an AudioItem arrive, taking
 * title and description from the item. It closes dialog 3 and the loading dialog first, then
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev27966.app214596;

final class Audio20812TrackInfoCallback
  implements TrackInfoCallback
{

  Audio20812TrackInfoCallback(Audio20812 audio20812, AudioItem audioitem)
  {
    audio = audio20812;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo tags)
  {
    audio.removeDialog(3);
    audio.hideLoadingDialog();
    audio.trackInfoTitle = item.title;
    // Null tags blank artist, album and year instead.
    if(tags != null)
    {
      audio.trackInfoArtist = tags.artist;
      audio.trackInfoAlbum = tags.album;
      audio.trackInfoYear = tags.year;
    } else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.resetTrackInfoState();
    audio.showDialog(2);
  }

  final Audio20812 audio;
  final AudioItem item;
}
