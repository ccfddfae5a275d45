package com.ixlerel.dev5820.app645061;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The podcast settings, in the app's default shared preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The "player_type" setting, STREAM unless set. */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored text is not exactly the name of a
        // PlayerType constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
