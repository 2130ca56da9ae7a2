/*
 * Posted when a track-info lookup on Audio20823 fails: closes progress dialog 3, then shows a long
 * toast.
 */
package com.mivorio.dev27966.app214596;

import android.widget.Toast;

final class Audio20823ErrorRunnable implements Runnable {
	final Audio20823 owner;

	Audio20823ErrorRunnable(Audio20823 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
