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

/**
 * Loads, expands and saves playlists, keeping track of activity status,
 * broadcasting status updates on completion, and allowing requests
 * to cancel activity.
 */
public class Audio472457_PlaylistManager extends IntentService {
	
	/* Intent actions for starting Audio472457_PlaylistManager in the background. */
	private static final String ACTION_PREFIX =
			"com.nordeto.musicofalbumtpain.Audio472457.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_PREFIX +
			"LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX +
			"EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX +
			"SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX +
			"CANCEL";

	/* Intent broadcast actions. */
	private static final String BROADCAST_ACTION_PREFIX =
			"com.nordeto.musicofalbumtpain.Audio472457.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX +
			"PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX +
			"PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX +
			"PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX +
			"PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX +
			"ERROR";
	
	/** Creates a request to load the playlist from the named file. */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio472457_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 loads the playlist whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/** Returns the common prefix of this manager's names. */
	public static String getNamePrefix() {
		// Matches the start of the action, broadcast and preferences names, but not EXTRA_PREFIX,
		// which lacks the Audio472457 part.
		return "com.nordeto.musicofalbumtpain.Audio472457.PlaylistManager.";
	}

	/* Intent extras. */
	private static final String EXTRA_PREFIX =
			"com.nordeto.musicofalbumtpain.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX +
			"STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX +
			"FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
			"PLAYLIST_ID";
	/** Resource ids of the string arrays used when expanding a playlist. */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
			"FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
			"TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
			"DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
			"TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
			"SAVE_AFTER_EXPANDING";
	/** Request not to load playlist if file is older than supplied age in milliseconds. */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
			"MAX_AGE_MILLISECS";
	
	/** Current version being loaded or currently in use.  Null until loaded. */
	private static Playlist currentPlaylist = null;
	
	/** Loads and saves playlist files. */
	private volatile Playlist.PlaylistLoader loader;
	/** Expands a loaded playlist from resources. */
	private volatile Playlist.PlaylistExpander expander;
	/** Local broadcast manager instance. */
	private LocalBroadcastManager broadcastManager;
	/** Summary of manager's activities, persisted in shared preferences. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Set by onStartCommand if a CANCEL request comes in. */
	private volatile boolean cancelled = false;
	
	/**
	 * Returns current playlist status read from saved preferences, or UNKNOWN
	 * if no preferences are set.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		// Must use the same preferences name and key as setStatus, or the status always reads as
		// UNKNOWN.
		SharedPreferences preferences = cw.getSharedPreferences(
				"com.nordeto.musicofalbumtpain.Audio472457.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			String readName = preferences.getString(STATUS, readStatus.name());
			// Enum valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			readStatus = PlaylistStatus.valueOf(readName);
		}
		return readStatus;
	}
	
	/**
	 * Return TRUE if we're in the middle of expanding a playlist that has been
	 * loaded.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Return TRUE if we're in the middle of loading a playlist
	 * or expanding one that has been loaded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus readStatus = readStatus(cw);
		return readStatus == PlaylistStatus.LOADING ||
				readStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return TRUE if we're in the middle of saving our playlist or expanding one
	 * that has been loaded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus readStatus = readStatus(cw);
		return readStatus == PlaylistStatus.SAVING ||
				readStatus == PlaylistStatus.EXPANDING;
	}

	/* Key of the status in shared preferences. */
	static final String STATUS = "STATUS";
	
	/**
	 * Creates Audio472457_PlaylistManager with a base name to allow
	 * the thread to be identified during debug.
	 */
	public Audio472457_PlaylistManager() {
		// The name labels the worker thread that runs onHandleIntent, one request at a time.
		super("Audio472457_PlaylistManager");
	}
	
	/* Loads and returns a playlist from file. */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return result;
		}

		PlaylistStatus errorStatus;
		try {
			// Age is measured from before the load. With a max age of 86400000 (one day), a
			// timestamp two hours earlier gives 7200000, which is accepted. A timestamp after
			// started gives a negative age, which is rejected.
			long started = System.currentTimeMillis();
			loader.load(this, filename);
			// On cancel or failure the result stays null. A cancel leaves the status as the
			// caller set it; a failure sets ERROR_LOADING.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = started - loader.timestamp;
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					result = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
					result = null;
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return result;
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException catch, since FileNotFoundException is a
			// subclass of IOException.
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(errorStatus);
		return result;
	}
	
	/* Saves playlist to file. */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename all end as ERROR_SAVING with an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Sets status and stores it in shared preferences. */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it for EXTRA_STATUS.
		status = newStatus;

		// Store status.  Ignore failure in storing it.
		SharedPreferences preferences = getSharedPreferences(
				"com.nordeto.musicofalbumtpain.Audio472457.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value once
				// this returns.
				editor.commit();
			}
		}
	}

	/** Broadcasts status to local activities after a failed request. */	
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so the broadcast carries the reason for the
		// failure.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Static, so the playlist outlives this service instance and is shared by every caller in the
	 * process.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day. createLoadIntent always sends 0
				// instead.
				long maxAgeMillis =
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over a loaded result, and the playlist is then
					// not made current.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful, uncancelled load replaces the current playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached for a stale, missing, unreadable or failed load. EXTRA_STATUS
						// carries whatever status loadPlaylist left.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a prior load and works on the playlist that is current at this
				// moment.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistID = playlist.id;
					// A missing id extra reads as 0, which names no resource, so getStringArray
					// throws Resources.NotFoundException.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A missing filename still reaches
					// savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist result;
					// cancelled is never reset in this class, so once set it cancels every later
					// expansion handled by this instance.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						result = null;
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (expander != null) {
								String[] filenames = resources.
										getStringArray(filesResID);
								String[] titles = resources.
										getStringArray(titlesResID);
								String[] descriptions =
										resources.
										getStringArray(descriptionsResID);
								String[] trackTypes =
										resources.
										getStringArray(trackTypesResID);

								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.album = playlist.album;
								expander.genre = playlist.genre;

								result = expander.addTracks(
										filenames, titles, descriptions, trackTypes).build();
							} else {
								result = null;
							}
						} else {
							result = null;
						}
					} else {
						result = null;
					}
					// A cancel that arrives during building discards the result, even if build
					// returned one.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded result.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							// Tell local activities we've expanded the list.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving follows the EXPANDED broadcast, so the status moves on to SAVED
						// or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, and with no current playlist it ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Already handled this in onStartCommand.
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so the file write is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the request is queued. It can
				// therefore reach a load or expansion already running on the worker thread, which
				// is why these fields are volatile.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also drops requests still queued behind the current one.
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
