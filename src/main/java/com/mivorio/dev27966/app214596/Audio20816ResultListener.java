/*
 * Metadata listener for one AudioItem that passes every outcome to its Audio20816 owner. Loaded
 * info is shown as it is. Any error shows an empty ShoutcastInfo, and for the two listed codes the
 * URL is first stored in lastBadHtml.
 */
package com.mivorio.dev27966.app214596;

final class Audio20816ResultListener implements MetadataCallbacks.Listener {
    final Audio20816 owner;
    final AudioItem item;

    Audio20816ResultListener(Audio20816 owner, final AudioItem item) { this.owner = owner; this.item = item; }

    // from MetadataCallbacks.Listener
    @Override
    public final void onError(String url, int code) {
        // Keep the stream's URL for these two error codes
        if (code == MetadataCallbacks.ERROR_UNREACHABLE
                || code == MetadataCallbacks.ERROR_UNPARSABLE) {
            owner.lastBadHtml = url;
        }
        // Every error code reaches this call, so the owner always gets a showTrackInfo call for
        // the item.
        owner.showTrackInfo(item, ShoutcastInfo.empty());
    }

    // from MetadataCallbacks.Listener
    @Override
    public final void onInfoLoaded(final ShoutcastInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }
}
