/*
 * Runnable that removes dialog 3 from its Audio20816 owner and shows a long toast saying track
 * info could not be retrieved.
 */
package com.mivorio.dev27966.app214596;

import android.widget.Toast;

final class Audio20816ErrorRunnable implements Runnable {
    final Audio20816 owner;

    Audio20816ErrorRunnable(Audio20816 owner) { this.owner = owner; }

    // from Runnable
    @Override
    public final void run() {
		owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
