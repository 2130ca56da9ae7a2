package com.mivorio.dev27966.app214596;

/**
 * Track info callback that keeps the response only for error codes -3 and -1.
 */
final class Audio20813$16
  implements TrackInfoFetcher.Callback
{

  Audio20813$16(Audio20813 audio20813, AudioItem audioitem)
  {
    audio = audio20813;
    item = audioitem;
  }

  @Override
  public final void onError(String response, int errorCode)
  {
    if(errorCode == -3 || errorCode == -1)
      audio.lastFailedUrl = response;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    Audio20813.showTrackInfo(audio, item, trackInfo);
  }

  final Audio20813 audio;
  final AudioItem item;
}
