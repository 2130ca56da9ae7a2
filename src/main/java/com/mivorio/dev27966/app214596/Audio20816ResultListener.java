package com.mivorio.dev27966.app214596;

final class Audio20816ResultListener implements ShoutcastInfoLoader.TrackLoadListener {
    final Audio20816 owner;
    final AudioItem item;

    Audio20816ResultListener(Audio20816 owner, final AudioItem item) { this.owner = owner; this.item = item; }

    // from TrackLoadListener
    @Override
    public final void onLoadError(String html, int offset) {
        // Keep the response text for these two error codes
        if (offset == -3
                || offset == -1) {
            owner.lastBadHtml = html;
        }
    }

    // from TrackLoadListener
    @Override
    public final void onInfoLoaded(final ShoutcastInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }
}
