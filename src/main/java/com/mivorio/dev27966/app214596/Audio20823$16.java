package com.mivorio.dev27966.app214596;

/**
 * Callback from ShoutcastInfoLoader for the track info of one item.
 */
final class Audio20823$16 implements ShoutcastInfoLoader.TrackLoadListener {
	final Audio20823 this$0;
	final AudioItem item;

	Audio20823$16(Audio20823 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackLoadFailed(String message, int code) {
		// Only codes -3 and -1 store a message; other failure codes are ignored here.
		if ((code == -3) || (code == -1)) {
			this.this$0.trackInfoError = message;
		}
	}

	@Override
	public final void onTrackLoaded(ShoutcastInfo info) {
		Audio20823.access$3300(this.this$0, this.item, info);
	}
}
