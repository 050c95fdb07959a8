/*
 * Reads the player type stored under PLAYER_TYPE, or STREAM when none is stored; a stored name
 * with no matching constant makes valueOf throw.
 */
package com.mivorio.dev775341.app914411;

import android.content.Context;

/**
 * The audio screens' saved player settings.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("com.mivorio.dev775341.app914411.PodcastPreferences",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
