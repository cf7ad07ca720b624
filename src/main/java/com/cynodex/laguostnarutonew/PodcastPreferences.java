package com.cynodex.laguostnarutonew;

import android.content.Context;

/** The app's player settings. */
public final class PodcastPreferences {

    private static final String FILE = "PodcastPreferences";
    private static final String PLAYER_TYPE = "playerType";

    private PodcastPreferences() {
    }

    /** The chosen player type; STREAM until one is chosen. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
