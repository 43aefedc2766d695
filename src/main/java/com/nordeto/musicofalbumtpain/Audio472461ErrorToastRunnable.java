/*
 * Handed to runOnUiThread by showTrackInfo when reading the cached file's tags throws an
 * IOException. The info fields and trackInfoReady are left as they were.
 */
package com.nordeto.musicofalbumtpain;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audio472461ErrorToastRunnable
        implements Runnable
{

    final Audio472461 audio;

    Audio472461ErrorToastRunnable(Audio472461 audio472461)
    {
        audio = audio472461;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
