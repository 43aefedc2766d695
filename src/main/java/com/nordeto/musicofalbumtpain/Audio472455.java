/*
 * Ties the shared album page to page 472455. It names the manager service and the string arrays
 * the playlist is expanded from. It reads and sets the current playlist through
 * Audio472455_PlaylistManager's static methods, and supplies the four per-track callback classes
 * that report loads and info lookups back to this page.
 */
package com.nordeto.musicofalbumtpain;

import android.content.Intent;

/**
 * Album page 472455: its playlist manager, track arrays and callback classes.
 */
public class Audio472455 extends AudioActivity {

	public Audio472455() {
		super(Audio472455_PlaylistManager.class, R.array.audio472455_files, R.array.audio472455_titles, R.array.audio472455_descriptions, R.array.audio472455_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472455_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Audio472455_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist getCurrentPlaylist() {
		// showTracks reads the playlist through this method after LOADED or EXPANDED, and
		// expandPlaylist replaces it through setCurrentPlaylist before EXPAND.
		return Audio472455_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioLoader.LoadCallback createLoadCallback(AudioItem item) {
		return new Audio472455LoadCallback(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio472455TrackInfoCallback(this, item);
	}

	@Override
	Runnable createFallbackRunnable(AudioItem item) {
		return new Audio472455FallbackRunnable(this, item);
	}

	@Override
	Runnable createErrorToastRunnable() {
		return new Audio472455ErrorToastRunnable(this);
	}
}
