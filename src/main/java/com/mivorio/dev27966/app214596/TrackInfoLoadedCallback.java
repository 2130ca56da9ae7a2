/*
 * Receives fetched track info, closes the loading dialogs, fills the activity's track-info fields
 * from the item and the result, refreshes the views and opens dialog 2.
 */
package com.mivorio.dev27966.app214596;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio20824 activity;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio20824 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
    	activity.removeDialog(3);
    	activity.hideLoadingDialog();
    	activity.trackInfoTitle = item.title;
    	// A null result still opens the dialog, with artist, album and year left blank.
    	if (info != null)
    	{
        	activity.trackInfoArtist = info.artist;
        	activity.trackInfoAlbum = info.album;
        	activity.trackInfoYear = info.year;
    	}
    	else
    	{
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
    	}
    	activity.trackInfoShoutcast = "";
    	activity.trackInfoDescription = item.description;
    	activity.updateTrackInfoViews();
    	activity.showingTrackInfo = true;
    	activity.resetTrackInfoState();
    	activity.showDialog(2);
    }
}
