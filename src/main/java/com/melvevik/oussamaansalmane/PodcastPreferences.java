package com.melvevik.oussamaansalmane;

import android.content.Context;

/** Player settings the screens read when they start. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** STREAM is the only player type the screens have. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
