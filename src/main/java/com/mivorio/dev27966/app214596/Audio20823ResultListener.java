package com.mivorio.dev27966.app214596;

/**
 * Callback from MetadataCallbacks for the stream status of one item.
 */
final class Audio20823ResultListener implements MetadataCallbacks.Listener {
	final Audio20823 owner;
	final AudioItem item;

	Audio20823ResultListener(Audio20823 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onError(String url, int code) {
		// Only these codes mark the stream's URL as bad; other failure codes are ignored here.
		if ((code == MetadataCallbacks.ERROR_UNREACHABLE) || (code == MetadataCallbacks.ERROR_UNPARSABLE)) {
			this.owner.lastBadHtml = url;
		}
		// Every error still shows the dialog, with the shared empty info in place of a status.
		this.owner.showTrackInfo(this.item, ShoutcastInfo.empty());
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		// Loaded info goes straight to showTrackInfo.
		this.owner.showTrackInfo(this.item, info);
	}
}
