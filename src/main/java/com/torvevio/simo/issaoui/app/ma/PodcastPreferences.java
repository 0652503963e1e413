/*
 * Wraps one read of the default SharedPreferences.
 */
package com.torvevio.simo.issaoui.app.ma;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's stored playback preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // The stored string must be the exact name of a PlayerType constant, because Enum.valueOf
        // throws IllegalArgumentException for any other name.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
