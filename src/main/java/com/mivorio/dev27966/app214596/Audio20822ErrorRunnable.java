package com.mivorio.dev27966.app214596;

import android.widget.Toast;

/**
 * Ends a failed track info lookup: dialog 3 closes, and a long toast tells the user.
 */
final class Audio20822ErrorRunnable
	implements Runnable
{

	final Audio20822 outer;

	Audio20822ErrorRunnable(Audio20822 audio20822)
	{
		outer = audio20822;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dialog 3 is removed first so the toast is not left behind it.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
