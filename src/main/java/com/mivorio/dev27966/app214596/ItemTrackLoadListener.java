package com.mivorio.dev27966.app214596;

/**
 * Passes Shoutcast results to the activity and keeps the stream's URL for the error codes -3 and
 * -1 only.
 */
final class ItemTrackLoadListener implements MetadataCallbacks.Listener
{
	final Audio20824 activity;
	final AudioItem item;
	
	ItemTrackLoadListener(Audio20824 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
    @Override
    public final void onInfoLoaded(ShoutcastInfo info)
    {
    	activity.showTrackInfo(item, info);
    }
    
    @Override
    public final void onError(String url, int code)
    {
    	if (code == -3
    	  || code == -1)
		{
        	// Other error codes only show the empty stream info.
        	activity.lastBadHtml = url;
		}
    	activity.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
