/*
 * Reads which player the user chose from the default shared preferences, where it is stored under
 * PLAYER_TYPE as the enum constant's name.
 */
package com.mivorio.dev27966.app214596;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // Without a stored value this returns STREAM; a stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
