/*
 * TrackInfoCallback for one AudioItem that fills its owner's track info fields and then opens
 * dialog 2. The title and description always come from the item, and the Shoutcast field is always
 * blanked. Artist, album and year come from the TrackInfo when it is non-null and are set to empty
 * strings when it is null.
 */
package com.mivorio.dev27966.app214596;

final class Audio20816TrackInfoCallback implements TrackInfoCallback {
    final Audio20816 owner;
    final AudioItem item;

    Audio20816TrackInfoCallback(Audio20816 owner, final AudioItem item) { this.owner = owner; this.item = item; }

    // from TrackInfoCallback
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        owner.removeDialog(3);
        owner.dismissLoadingDialog();
        owner.trackInfoTitle = item.title;

        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoFields();
        owner.showDialog(2);
    }
}
