package com.mivorio.dev27966.app214596;

/**
 * Passes Shoutcast results to the activity and keeps the stream's URL for the error codes that
 * mark it as having no usable status page.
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
    	if (code == MetadataCallbacks.ERROR_UNREACHABLE
    	  || code == MetadataCallbacks.ERROR_UNPARSABLE)
		{
        	// Other error codes only show the empty stream info.
        	activity.lastBadHtml = url;
		}
    	activity.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
