package com.nordeto.musicofalbumtpain;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) instead of the info
 * dialog.
 */
final class Audio472461$19
        implements Runnable
{

    final Audio472461 audio;

    Audio472461$19(Audio472461 audio472461)
    {
        audio = audio472461;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
