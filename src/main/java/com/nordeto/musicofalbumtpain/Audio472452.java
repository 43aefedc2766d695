/*
 * Ties the shared album page to page 472452. The constructor hands AudioActivity the manager
 * service class and the string arrays used to build the playlist. The overrides route the load
 * intent, the action prefix and the current playlist through static methods of
 * Audio472452_PlaylistManager, and create this page's callbacks.
 */
package com.nordeto.musicofalbumtpain;

import android.content.Intent;

/**
 * Album page 472452: its playlist manager, track arrays and callback classes.
 */
public class Audio472452 extends AudioActivity {

	public Audio472452() {
		super(Audio472452_PlaylistManager.class, R.array.audio472452_files, R.array.audio472452_titles, R.array.audio472452_descriptions, R.array.audio472452_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472452_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		// AudioActivity builds its receiver filter and its EXPAND and CANCEL actions from this
		// prefix, so the page hears and reaches only this manager.
		return Audio472452_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472452_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioLoader.LoadCallback createLoadCallback(AudioItem item) {
		return new Audio472452LoadCallback(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio472452TrackInfoCallback(this, item);
	}

	@Override
	Runnable createFallbackRunnable(AudioItem item) {
		return new Audio472452FallbackRunnable(this, item);
	}

	@Override
	Runnable createErrorToastRunnable() {
		return new Audio472452ErrorToastRunnable(this);
	}
}
