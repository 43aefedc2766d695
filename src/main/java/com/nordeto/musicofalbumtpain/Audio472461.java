/*
 * Ties the shared album page to page 471461's sibling 472461. The constructor passes AudioActivity
 * the manager service class and the playlist arrays. The overrides go through
 * Audio472461_PlaylistManager's static methods, and the factories create one callback or runnable
 * per track action.
 */
package com.nordeto.musicofalbumtpain;

import android.content.Intent;

/**
 * Album page 472461: its playlist manager, track arrays and callback classes.
 */
public class Audio472461 extends AudioActivity {

	public Audio472461() {
		super(Audio472461_PlaylistManager.class, R.array.audio472461_files, R.array.audio472461_titles, R.array.audio472461_descriptions, R.array.audio472461_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472461_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Audio472461_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472461_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioLoader.LoadCallback createLoadCallback(AudioItem item) {
		return new Audio472461LoadCallback(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio472461TrackInfoCallback(this, item);
	}

	@Override
	Runnable createFallbackRunnable(AudioItem item) {
		// showTrackInfo hands both runnables to runOnUiThread. It uses the fallback when the track
		// isn't fully cached and the toast when reading its tags throws.
		return new Audio472461FallbackRunnable(this, item);
	}

	@Override
	Runnable createErrorToastRunnable() {
		return new Audio472461ErrorToastRunnable(this);
	}
}
