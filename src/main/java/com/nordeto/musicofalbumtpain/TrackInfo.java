/*
 * Reads artist, album, year and genre from a local audio file with MediaMetadataRetriever and
 * keeps them as four non-null strings.
 */
package com.nordeto.musicofalbumtpain;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
	final String artist;
	final String album;
	final String year;
	final String genre;

	private TrackInfo(String artist, String album, String year, String genre) {
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
	}

	/**
	 * Returns null when the file has none of the four tags; a missing tag is an empty string.
	 *
	 * @throws IOException when the file can't be read
	 */
	static TrackInfo read(String path) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// setDataSource reports a bad path with an unchecked exception, and the catch below
			// turns any RuntimeException into an IOException that names the path.
			retriever.setDataSource(path);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			// A file with only a year tag still gives a result, with empty artist, album and
			// genre.
			if (artist == null && album == null && year == null && genre == null) {
				return null;
			}
			return new TrackInfo(artist == null ? "" : artist, album == null ? "" : album,
					year == null ? "" : year, genre == null ? "" : genre);
		} catch (RuntimeException e) {
			throw new IOException("Unable to read " + path, e);
		} finally {
			// Release runs on every path, including the early null return and a failure.
			retriever.release();
		}
	}
}
