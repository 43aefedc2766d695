/*
 * Carries one uri string, set once, from AudioLoader to its callback.
 */
package com.nordeto.musicofalbumtpain;

/**
 * Where a track plays from: the cached file's path or the track's url.
 */
public class AudioResult {
	final String uri;

	AudioResult(String uri) {
		this.uri = uri;
	}
}
