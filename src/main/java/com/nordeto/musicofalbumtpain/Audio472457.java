/*
 * Ties the shared album page to page 472457 through Audio472457_PlaylistManager's static methods
 * and this page's callback classes. Here the action prefix comes from the manager's getNamePrefix.
 * The fallback for an uncached track is Audio472457TrackInfoRunnable, and a failed tag read goes
 * to Audio472457UnableToGetTrackInfoRunnable.
 */
package com.nordeto.musicofalbumtpain;

import android.content.Intent;

/**
 * Album page 472457: its playlist manager, track arrays and callback classes.
 */
public class Audio472457 extends AudioActivity {

	public Audio472457() {
		super(Audio472457_PlaylistManager.class, R.array.audio472457_files, R.array.audio472457_titles, R.array.audio472457_descriptions, R.array.audio472457_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472457_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		// AudioActivity builds every broadcast filter action and every service action from
		// whatever this returns.
		return Audio472457_PlaylistManager.getNamePrefix();
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472457_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioLoader.LoadCallback createLoadCallback(AudioItem item) {
		return new Audio472457LoadCallback(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio472457TrackInfoCallback(this, item);
	}

	@Override
	Runnable createFallbackRunnable(AudioItem item) {
		return new Audio472457TrackInfoRunnable(this, item);
	}

	@Override
	Runnable createErrorToastRunnable() {
		return new Audio472457UnableToGetTrackInfoRunnable(this);
	}
}
