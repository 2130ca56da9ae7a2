/*
 * Run to show track info without fetched details: it closes the loading dialogs and fills the
 * activity's fields from the item alone, with blanks elsewhere.
 */
package com.mivorio.dev27966.app214596;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Audio20824 activity;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio20824 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
    @Override
    public final void run()
    {
    	activity.removeDialog(3);
    	activity.hideLoadingDialog();
		// Here the reset runs before the fields are filled; TrackInfoLoadedCallback runs it after.
		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoYear = "";
    	activity.trackInfoShoutcast = "";
    	activity.trackInfoDescription = item.description;
    	activity.updateTrackInfoViews();
    	activity.showingTrackInfo = true;
    	activity.showDialog(2);   	
    }
}
