/*
 * Closes dialog 3 on the held Audio472452, then uses it as context for a long toast with the
 * unable_to_get_track_info string.
 */
package com.nordeto.musicofalbumtpain;

import android.widget.Toast;

final class Audio472452ErrorToastRunnable implements Runnable {

	private final Audio472452 outer;

	Audio472452ErrorToastRunnable(Audio472452 actxt) {
		this.outer = actxt;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
				outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
