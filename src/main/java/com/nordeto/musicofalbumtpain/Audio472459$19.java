package com.nordeto.musicofalbumtpain;

import android.widget.Toast;

final class Audio472459$19 implements Runnable {
    final Audio472459 this$0;

    Audio472459$19(Audio472459 Audio472459)
    {
        this$0 = Audio472459;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first. A flag of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
