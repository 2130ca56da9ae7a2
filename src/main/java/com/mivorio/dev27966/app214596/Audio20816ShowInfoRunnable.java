/*
 * Runnable that shows track info for one AudioItem from the item's own title and description only.
 * It removes dialog 3 and the loading dialog, and blanks the artist, album, year and Shoutcast
 * fields. Then it refreshes the owner's fields, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev27966.app214596;

final class Audio20816ShowInfoRunnable implements Runnable {
    final Audio20816 owner;
    final AudioItem item;

    Audio20816ShowInfoRunnable(Audio20816 owner, final AudioItem item) { this.owner = owner; this.item = item; }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissLoadingDialog();
        owner.resetTrackInfoFields();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
