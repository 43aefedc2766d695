/*
 * Holds a playlist's metadata and tracks, along with two helpers that produce one. PlaylistLoader
 * reads it from, or writes it to, a JSON file and keeps its progress in a volatile state.
 * PlaylistExpander builds one from parallel arrays. Another thread can cancel either one and poll
 * the state they expose.
 */
package com.nordeto.musicofalbumtpain;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An album page's playlist: its metadata and its tracks.
 */
public class Playlist {
	final String id;
	final String title;
	/**
	 * These fields are mutable, unlike id and title, because the loader and the expander fill them
	 * after construction.
	 */
	String description;
	String artwork;
	String author;
	String source;
	String album;
	String genre;
	String version;
	long creationTime;
	final List<AudioItem> tracks = new ArrayList<>();

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Loads a playlist from, or saves one to, a private file as JSON. A playlist manager may set
	 * the state to CANCELLED from another thread.
	 */
	static class PlaylistLoader {

		/**
		 * The state is READY until load or save starts, then LOADING or SAVING, then DONE or
		 * FAILED. Only an outside caller sets CANCELLED, and finish never replaces it, though an
		 * exception afterwards still sets FAILED.
		 */
		enum LoaderState { READY, LOADING, SAVING, DONE, FAILED, CANCELLED }

		volatile LoaderState state = LoaderState.READY;
		/** When the playlist was saved, in System.currentTimeMillis() terms. */
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it can't be read or its content is not a playlist
		 */
		void load(Context context, String name) throws IOException {
			state = LoaderState.LOADING;
			try (InputStream in = context.openFileInput(name)) {
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1 && !isCancelled()) {
					content.write(buffer, 0, count);
				}
				// A cancelled load returns normally, without parsing, so a caller must check
				// isCancelled to tell it from a success.
				if (isCancelled()) {
					return;
				}
				JSONObject json = new JSONObject(content.toString("UTF-8"));
				// A file missing timestamp, id, tracks or any track's url fails as unreadable.
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				// If a cancel arrives during parsing, finish leaves CANCELLED in place, although
				// playlist and timestamp are already set.
				finish();
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unreadable playlist " + name, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/** Writes the playlist with the time of saving as its timestamp. */
		void save(Context context, String name) throws IOException {
			state = LoaderState.SAVING;
			timestamp = System.currentTimeMillis();
			try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
				// Cancellation is not checked before the write, so a started save writes in full;
				// a cancel only stops finish from setting DONE.
				out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
				finish();
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unable to write playlist " + name, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		private void finish() {
			if (!isCancelled()) {
				state = LoaderState.DONE;
			}
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		/**
		 * Returns the given or parsed playlist. This is null for a loader built without one until
		 * a load has parsed, and the context is not used.
		 */
		Playlist createPlaylist(Context context) {
			return playlist;
		}

		private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.tracks) {
				tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
						.put("description", item.description).put("type", item.type));
			}
			// Null metadata fields are left out, because JSONObject.put removes a key whose value
			// is null; fromJson reads the missing keys back as null.
			return new JSONObject().put("timestamp", timestamp)
					.put("id", playlist.id).put("title", playlist.title)
					.put("description", playlist.description).put("artwork", playlist.artwork)
					.put("author", playlist.author).put("source", playlist.source)
					.put("album", playlist.album).put("genre", playlist.genre)
					.put("version", playlist.version).put("creationTime", playlist.creationTime)
					.put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			// Title and the other text fields fall back to null, and creationTime to 0.
			Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null));
			playlist.description = json.optString("description", null);
			playlist.artwork = json.optString("artwork", null);
			playlist.author = json.optString("author", null);
			playlist.source = json.optString("source", null);
			playlist.album = json.optString("album", null);
			playlist.genre = json.optString("genre", null);
			playlist.version = json.optString("version", null);
			playlist.creationTime = json.optLong("creationTime");
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				playlist.tracks.add(new AudioItem(track.getString("url"),
						track.optString("title", null), track.optString("description", null),
						track.optString("type", null)));
			}
			return playlist;
		}
	}

	/**
	 * Builds a playlist's expanded copy: its metadata and one track per file. A cancel from
	 * another thread stops addTracks between tracks.
	 */
	static class PlaylistExpander {
		private final String id;
		private final String title;
		String description;
		String artwork;
		String author;
		String source;
		String album;
		String genre;
		String version;
		long creationTime;
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * started and finished bracket the first addTracks call for isRunning and isPending.
		 * Nothing resets them, so a second call never reads as running.
		 */
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			started = true;
			// The four arrays are read in step, so each must be at least as long as files. A
			// cancel ends the loop before the next track and keeps those already added.
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
			}
			// finished is set even when the loop was cancelled; isCancelled tells the two outcomes
			// apart.
			finished = true;
			return this;
		}

		Playlist build() {
			Playlist playlist = new Playlist(id, title);
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.author = author;
			playlist.source = source;
			playlist.album = album;
			playlist.genre = genre;
			playlist.version = version;
			playlist.creationTime = creationTime;
			// The tracks are copied into the new playlist's own list, so a later addTracks call
			// doesn't change a playlist that was already built.
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isRunning() {
			return started && !finished;
		}

		boolean isPending() {
			return !started;
		}
	}
}
