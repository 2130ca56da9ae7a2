package com.mivorio.dev27966.app214596;

/**
 * Stream status callback that keeps the stream's URL only for the error codes that mark it as
 * having no usable status page.
 */
final class Audio20812ResultListener
  implements MetadataCallbacks.Listener
{

  Audio20812ResultListener(Audio20812 audio20812, AudioItem audioitem)
  {
    audio = audio20812;
    item = audioitem;
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Other error codes keep the earlier URL; either way the dialog still shows, with empty stream
    // info.
    if(errorCode == MetadataCallbacks.ERROR_UNREACHABLE || errorCode == MetadataCallbacks.ERROR_UNPARSABLE)
      audio.lastBadHtml = url;
    audio.showTrackInfo(item, ShoutcastInfo.empty());
  }

  @Override
  public final void onInfoLoaded(ShoutcastInfo info)
  {
    audio.showTrackInfo(item, info);
  }

  final Audio20812 audio;
  final AudioItem item;
}
