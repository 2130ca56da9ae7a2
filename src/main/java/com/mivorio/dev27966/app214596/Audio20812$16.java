package com.mivorio.dev27966.app214596;

/**
 * Track info callback that keeps the server response only for error codes -3 and -1.
 */
final class Audio20812$16
  implements TrackInfoFetcher.Callback
{

  Audio20812$16(Audio20812 audio20812, AudioItem audioitem)
  {
    audio = audio20812;
    item = audioitem;
  }

  @Override
  public final void onError(String response, int errorCode)
  {
    if(errorCode == -3 || errorCode == -1)
      audio.lastBadHtml = response;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    Audio20812.showTrackInfo(audio, item, trackInfo);
  }

  final Audio20812 audio;
  final AudioItem item;
}
