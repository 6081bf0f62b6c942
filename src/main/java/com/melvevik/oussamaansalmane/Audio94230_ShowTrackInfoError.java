/*
 * Runnable that dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.melvevik.oussamaansalmane;

import android.widget.Toast;

final class Audio94230_ShowTrackInfoError implements Runnable {
    final Audio94230 audio;

    Audio94230_ShowTrackInfoError(Audio94230 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
