/*
 * Reads the podcast player's audio mode from the default shared preferences, using STREAM when no
 * value is stored.
 */
package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.content.Context;
import android.preference.PreferenceManager;

/** The podcast player's settings, kept in the app's default preferences. */
public final class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // The stored text is an enum name; valueOf throws IllegalArgumentException for a name
        // PlayerType lacks.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
