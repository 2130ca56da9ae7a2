/*
 * Run to report that track info could not be fetched: it removes dialog 3 and shows a long toast
 * with a string resource.
 */
package com.mivorio.dev27966.app214596;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	TrackInfoFailedRunnable(Audio20824 activity)
	{
		this.activity = activity;	
	}
	
    @Override
    public final void run()
    {
    	activity.removeDialog(3);
    	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
	final Audio20824 activity;
}
