/*
 * When run, removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info
 * string, so it must run on the owner's UI thread.
 */
package com.mivorio.dev27966.app214596;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	// - Class Data Members ------------------------------------------------------------

	private final Audio20821 owner;

	// - Object Implementation ---------------------------------------------------------

	TrackInfoErrorRunnable(Audio20821 owner)
	{
		this.owner = owner;
	}

    // - Implementation of Runnable ----------------------------------------------------

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
