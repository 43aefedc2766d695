/*
 * Runs on the UI thread when reading a cached track's tags throws. It closes the progress dialog
 * and shows a long toast, leaving the info fields alone.
 */
package com.nordeto.musicofalbumtpain;

import android.widget.Toast;

final class Audio472459ErrorToastRunnable implements Runnable {
    final Audio472459 outer;

    Audio472459ErrorToastRunnable(Audio472459 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
