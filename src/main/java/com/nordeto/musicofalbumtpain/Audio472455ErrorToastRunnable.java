/*
 * Runs on the UI thread when reading a cached track's tags throws. It closes progress dialog 3 and
 * then toasts, leaving the info fields and dialog 2 untouched.
 */
package com.nordeto.musicofalbumtpain;

import android.widget.Toast;

final class
        Audio472455ErrorToastRunnable
        implements Runnable {
    Audio472455ErrorToastRunnable(Audio472455 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Audio472455 audio;
}
