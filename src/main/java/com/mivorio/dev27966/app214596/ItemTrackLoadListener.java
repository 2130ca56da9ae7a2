package com.mivorio.dev27966.app214596;

/**
 * Passes Shoutcast results to the activity and keeps the message for the error codes -3 and -1
 * only.
 */
final class ItemTrackLoadListener implements ShoutcastInfoLoader.TrackLoadListener
{
	final Audio20824 activity;
	final AudioItem item;
	
	ItemTrackLoadListener(Audio20824 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
    	activity.showShoutcastInfo(item, info);
    }
    
    @Override
    public final void onError(String message, int code)
    {
    	if (code == -3
    	  || code == -1)
		{
        	// Other error codes are dropped without any effect.
        	activity.lastBadHtml = message;
		}
    }
}
