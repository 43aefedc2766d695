/*
 * A callback with one method, through which a caller receives a TrackInfo.
 */
package com.nordeto.musicofalbumtpain;

/**
 * Receives the tags read from a cached track; the info is null when the file has none.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
