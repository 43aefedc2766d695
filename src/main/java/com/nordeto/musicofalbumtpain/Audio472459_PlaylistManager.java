/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as an in-process broadcast through LocalBroadcastManager. A LOAD reads
 * a playlist file, accepts it only if its age fits the requested maximum, stores it in the static
 * currentPlaylist and tells AudioService. An EXPAND builds a larger playlist from that stored one
 * plus four string-array resources and can chain into a save, while a SAVE writes the stored
 * playlist to a file. Each step records a PlaylistStatus both in an instance field and in shared
 * preferences, so the static is* queries can read progress from any Context. A CANCEL intent is
 * acted on in onStartCommand on the main thread, flagging the volatile loader, expander and
 * cancelled fields that the worker checks after its work.
 */
package com.nordeto.musicofalbumtpain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472459_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this prefix; with its trailing dot dropped it also names the
	 * shared preferences file used by getStatus and setStatus.
	 */
	private static final String ACTION_PREFIX = "com.nordeto.musicofalbumtpain.Audio472459.PlaylistManager.";

	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.nordeto.musicofalbumtpain.PlaylistManager.";

	/**
	 * LOAD, EXPAND and SAVE are dispatched in onHandleIntent; CANCEL is acted on in onStartCommand
	 * instead.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * LOADED carries the file name and playlist id, NOT_LOADED the status and file name, EXPANDED
	 * the id, SAVED the file name, and ERROR the status plus whichever of file name or id is
	 * known.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	/**
	 * Created in onCreate; every broadcast here goes through it, so receivers must register with
	 * LocalBroadcastManager in the same process.
	 */
	private LocalBroadcastManager broadcastManager;

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	// Used only in action_expand intents
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these objects
	 * while onHandleIntent may be using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Copy of the last status passed to setStatus; broadcastError and the NOT_LOADED broadcast
	 * send this value, while static callers read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
	 * of this service instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, and SAVE and
	 * EXPAND read it.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * The name is handed to IntentService for its worker thread.
	 */
	public Audio472459_PlaylistManager() {
		super("Audio472459_PlaylistManager");
	}

	/* package access */static Intent buildLoadIntent(Context context,
			String fileName) {

		// Explicit intent aimed at this service, so startService routes it to onHandleIntent as a
		// LOAD.
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audio472459_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);

		// a max age of 0 accepts a cached playlist of any age
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * EXPANDING counts as both loading and saving (see isSavingOrExpanding), so both flags are true during an
	 * expand.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus by any instance, even after
	 * the service has stopped.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = context.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				Context.MODE_PRIVATE);
		// With nothing stored yet the result is UNKNOWN; a stored string that is not a
		// PlaylistStatus name makes valueOf throw IllegalArgumentException.
		if (pref != null && pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pref.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. Only a
	 * cancel leaves the status unchanged, which is still LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before load runs, so the age is measured from when loading
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMilliseconds = now - loader.timestamp;
					// A max age of zero or less accepts any timestamp; otherwise the age must lie
					// from 0 to the max. With the one-day default of 86,400,000 ms, a file stamped
					// two hours earlier has age 7,200,000 and is FRESH, while one stamped in the
					// future has a negative age and is STALE.
					if (maxAgeMilliseconds <= 0
							|| (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
						playlist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// notify AudioService that the playlist was loaded
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// mark status as file not found, return null
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// mark status as error, return null
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Updates both the instance field and the preferences file, so broadcasts and static queries
	 * report the same status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences pref = getSharedPreferences(ACTION_PREFIX.substring(
				0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor prefEditor = pref.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is updated before the request
				// moves on.
				prefEditor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running while the instance status is SAVING; otherwise a
		// loader still loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// LOADING is stored before the file name is checked, so even a rejected request
				// changes the stored status.
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// default max age: one day
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty file name ends the request with ERROR_LOADING and an error
				// broadcast, leaving currentPlaylist as it was.
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// Cancellation is checked before the result, so a playlist that loaded despite a
				// late cancel is reported as CANCELLED_LOADING, although loadPlaylist has already
				// passed it to AudioService. An expander left from an earlier EXPAND in this
				// instance also counts.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander
								.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);

				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);

						// keep the playlist statically so that other
						// components can get it
						currentPlaylist = playlist;

						// Receivers get only the file name and id; the playlist itself is read
						// through getCurrentPlaylist.
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

				} else { // unable to load the playlist

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Here status is NOT_FOUND, STALE or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// This local shadows the static field of the same name; the static is reassigned
				// by its qualified name further down.
				Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = currentPlaylist.id;
				Playlist newPlaylistData = null;

				// All four array ids must be supplied: a missing extra reads as 0, which is not a
				// valid resource id.
				int files_res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_res = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions_res = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypes_res = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes the empty-string test, so a save can still be requested;
				// savePlaylist then rejects the name and reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander is seeded with the current playlist's id and title; the
						// lines below copy the rest of its metadata before tracks are added.
						expander = new Playlist.PlaylistExpander(
								currentPlaylist.id,
								currentPlaylist.title);
						if (expander != null) {

							String[] files = res
									.getStringArray(files_res);
							String[] titles = res
									.getStringArray(titles_res);
							String[] descriptions = res
									.getStringArray(descriptions_res);
							String[] trackTypes = res
									.getStringArray(trackTypes_res);

							expander.description = currentPlaylist.description;
							expander.genre = currentPlaylist.genre;
							expander.author = currentPlaylist.author;
							expander.artwork = currentPlaylist.artwork;

							// The four arrays are passed side by side to addTracks, and build
							// produces the playlist that replaces the stored one.
							newPlaylistData = expander.addTracks(files, titles,
									descriptions, trackTypes).build();

						}
					}
				}
				// A cancel that arrives during addTracks or build is only seen here, after the
				// work, and the built data is then discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylistData != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// let AudioService know that the playlist was expanded
					AudioService.onPlaylistExpanded(newPlaylistData);

					if (newPlaylistData != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);

						// keep the playlist statically so that other
						// components can get it
						Audio472459_PlaylistManager.currentPlaylist = newPlaylistData;

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								newPlaylistData.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// if user requested the playlist to be saved, when
					// done expanding, start saving
					if (saveAfterExpanding) {
						// The save runs at once on the same worker thread, moving status from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						savePlaylist(newPlaylistData, fileName);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);

				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist; with no current playlist or no
				// file name the request ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), fileName);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}

	}

	/**
	 * Shared by SAVE and by EXPAND with saveAfterExpanding; each call ends with either a SAVED
	 * broadcast or an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String destFileName) {
		if (playlist != null && destFileName != null
				&& !"".equals(destFileName)) {
			setStatus(PlaylistStatus.SAVING);

			// Storing the saving loader in the field lets a CANCEL reach it; onDestroy leaves it
			// alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, destFileName);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME,
						destFileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(destFileName, null);

	}

	/**
	 * The status extra is the instance status at call time, so the failing status must be set
	 * first, as every caller here does.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {

			final String action = intent.getAction();

			// This runs on the main thread before the intent is queued, so the flags below are set
			// while onHandleIntent may still be busy with an earlier request.
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				// stop any running load or expand work
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which again cancels any loader or
				// expander that is still active.
				stopSelf();

			}

		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
