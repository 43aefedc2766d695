/*
 * Ties the shared album page to page 472459. The constructor passes AudioActivity the manager
 * service class and the four playlist arrays. The overrides reach Audio472459_PlaylistManager's
 * static methods, with buildLoadIntent supplying the load intent, and create this page's
 * callbacks, which fill year and url rather than genre and description.
 */
package com.nordeto.musicofalbumtpain;

import android.content.Intent;

/**
 * Album page 472459: its playlist manager, track arrays and callback classes.
 */
public class Audio472459 extends AudioActivity {

	public Audio472459() {
		super(Audio472459_PlaylistManager.class, R.array.audio472459_files, R.array.audio472459_titles, R.array.audio472459_descriptions, R.array.audio472459_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		// onCreate passes the page's playlist file name here, 'Audio472459.playlist'.
		return Audio472459_PlaylistManager.buildLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Audio472459_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472459_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioLoader.LoadCallback createLoadCallback(AudioItem item) {
		return new Audio472459LoadCallback(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio472459TrackInfoCallback(this, item);
	}

	@Override
	Runnable createFallbackRunnable(AudioItem item) {
		return new Audio472459FallbackRunnable(this, item);
	}

	@Override
	Runnable createErrorToastRunnable() {
		return new Audio472459ErrorToastRunnable(this);
	}
}
