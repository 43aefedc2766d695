/*
 * Ties the shared album page to page 471013. The constructor passes AudioActivity the manager
 * service class and the four resource arrays that it later sends with EXPAND. Each override either
 * forwards to a static method of Audio471013_PlaylistManager or builds this page's own callback or
 * runnable for one track.
 */
package com.nordeto.musicofalbumtpain;

import android.content.Intent;

/**
 * Album page 471013: its playlist manager, track arrays and callback classes.
 */
public class Audio471013 extends AudioActivity {

	public Audio471013() {
		// The arrays go in the order files, titles, descriptions, types, matching the parameter
		// order of AudioActivity's constructor.
		super(Audio471013_PlaylistManager.class, R.array.audio471013_files, R.array.audio471013_titles, R.array.audio471013_descriptions, R.array.audio471013_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio471013_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Audio471013_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio471013_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioLoader.LoadCallback createLoadCallback(AudioItem item) {
		return new Audio471013LoadCallback(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio471013TrackInfoCallback(this, item);
	}

	@Override
	Runnable createFallbackRunnable(AudioItem item) {
		return new Audio471013FallbackRunnable(this, item);
	}

	@Override
	Runnable createErrorToastRunnable() {
		return new Audio471013ErrorToastRunnable(this);
	}
}
