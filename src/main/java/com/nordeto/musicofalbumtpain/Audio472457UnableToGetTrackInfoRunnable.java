/*
 * Removes dialog 3 from the host activity and shows a long toast saying the track info could not
 * be obtained.
 */
package com.nordeto.musicofalbumtpain;

import android.widget.Toast;

final class Audio472457UnableToGetTrackInfoRunnable implements Runnable {

	Audio472457 outer;
	
	Audio472457UnableToGetTrackInfoRunnable(Audio472457 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
