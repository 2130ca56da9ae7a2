package com.mivorio.dev27966.app214596;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that the track info could not be fetched.
 */
final class Audio20823$19 implements Runnable {
	final Audio20823 this$0;

	Audio20823$19(Audio20823 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
