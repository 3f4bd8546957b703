package com.drameto.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's player settings, read from the app's default preferences.
 */
final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "audio_player_type";

    private PodcastPreferences() {
    }

    /** The player type named in the preferences; STREAM when none or an unknown one is named. */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        String name = preferences.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
