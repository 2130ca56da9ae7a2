package com.mivorio.dev27966.app214596;

/**
 * Stream status callback that keeps the stream's URL only for the error codes that mark it as
 * having no usable status page.
 */
final class Audio20813ResultListener
  implements MetadataCallbacks.Listener
{

  Audio20813ResultListener(Audio20813 audio20813, AudioItem audioitem)
  {
    audio = audio20813;
    item = audioitem;
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Other codes leave lastFailedUrl as it was; the dialog still shows, with empty stream info.
    if(errorCode == MetadataCallbacks.ERROR_UNREACHABLE || errorCode == MetadataCallbacks.ERROR_UNPARSABLE)
      audio.lastFailedUrl = url;
    audio.showTrackInfo(item, ShoutcastInfo.empty());
  }

  @Override
  public final void onInfoLoaded(ShoutcastInfo info)
  {
    audio.showTrackInfo(item, info);
  }

  final Audio20813 audio;
  final AudioItem item;
}
