package com.mivorio.dev27966.app214596;

/**
 * Callback from MetadataCallbacks for the stream status of one item.
 */
final class Audio20823$16 implements MetadataCallbacks.Listener {
	final Audio20823 this$0;
	final AudioItem item;

	Audio20823$16(Audio20823 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.item = audioItem;
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 mark the stream's URL as bad; other failure codes are ignored here.
		if ((code == -3) || (code == -1)) {
			this.this$0.lastBadHtml = url;
		}
		this.this$0.showTrackInfo(this.item, ShoutcastInfo.empty());
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		this.this$0.showTrackInfo(this.item, info);
	}
}
