/*
 * Keeps one ConnectivityManager in a static field. isConnected answers false until init has run;
 * after that it reports whether the active network is connected.
 */
package com.nordeto.musicofalbumtpain;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
final class ConnectivityCheck {
	private static ConnectivityManager connectivityManager;

	private ConnectivityCheck() {
	}

	static void init(Context context) {
		// The manager is taken from the application context, so the static field never holds a
		// short-lived activity.
		connectivityManager = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	static boolean isConnected() {
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
