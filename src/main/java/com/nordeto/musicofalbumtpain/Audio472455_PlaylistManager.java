/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Load reads a file through
 * Playlist.PlaylistLoader, rejects it when it is older than a maximum age, and makes the result
 * the shared static current playlist. Expand rebuilds that current playlist with tracks from four
 * string-array resources and can then save it, while save writes the current playlist to a named
 * file. Each step writes a PlaylistStatus name to private shared preferences, which the static
 * helpers read back so other components can ask whether work is under way. A cancel intent is
 * acted on in onStartCommand on the main thread, and the worker checks the cancel flags after each
 * long step.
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

public class Audio472455_PlaylistManager extends IntentService {
	
	// Handles load, expansion and saving of playlists
	
	// Constants
	
	// Intent actions
	private static final String ACTION_PREFIX = "com.nordeto.musicofalbumtpain.Audio472455.PlaylistManager.";
	/**
	 * Each action selects one branch of onHandleIntent; CANCEL has no branch there and is acted on
	 * in onStartCommand instead.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcast intent actions
	static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * ERROR covers bad input, cancellation and failed saves or expansions, with EXTRA_STATUS
	 * naming the PlaylistStatus; PLAYLIST_NOT_LOADED covers a load that ended without a playlist.
	 */
	static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Extras use a prefix without the "Audio472455." part
	private static final String EXTRA_PREFIX = "com.nordeto.musicofalbumtpain.PlaylistManager.";

	// Name of the shared preferences that hold the status
	private static final String PREFS_NAME = "com.nordeto.musicofalbumtpain.Audio472455.PlaylistManager";

	// Action argument extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Only loads read this; zero or less turns the age check off, and a missing extra falls back
	 * to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when the filename extra is not the empty string; when true, a successful expansion
	 * is followed by savePlaylist to that file.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Intent extras
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Carries PlaylistStatus.name(), so receivers can rebuild the enum with valueOf.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	// Private members
	
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Written on the worker thread and cancelled from the main thread in onStartCommand and
	 * onDestroy, hence volatile like the loader.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel intent and never cleared, so any later load or expand on this instance
	 * ends with a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; broadcasts read it for EXTRA_STATUS,
	 * and onDestroy checks it for a save in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty;
	 * expand and save both start from it.
	 */
	private static Playlist currentPlaylist;
	
	// Utility methods
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// its age.
				long nowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed, null is returned. A failure sets
				// ERROR_LOADING; a cancel leaves the status unchanged here.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check file age
					long fileAgeMillisecs = nowMillisecs - loader.timestamp;
					// Example: with a max age of one day (86,400,000) and a file stamped two days
					// ago, the age is 172,800,000, so the status becomes STALE and null is
					// returned. A timestamp ahead of the clock gives a negative age and is also
					// stale.
					if (maxAgeMillisecs > 0) {
						if (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so the NOT_LOADED broadcast can tell it
				// apart from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input never reaches the loader; the ERROR broadcast then carries
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		boolean saved = false;
		// A loader built from the playlist does the writing; an IOException leaves saved false and
		// takes the error path.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(Audio472455_PlaylistManager.ACTION_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The saved broadcast names the file written, so receivers can match it to their
			// request.
			savedIntent.putExtra(Audio472455_PlaylistManager.EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(savedIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the field and the STATUS preference in step; commit writes synchronously, so
	 * readStatus elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}

	}
	
	/**
	 * The broadcast carries the current status, so callers set the status first; filename and
	 * playlist ID extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		// broadcasts a generic error
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	// Static accessors
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns the age check off, so a load started with this intent accepts the file
		// however old it is.
		long maxAgeMillisecs = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		return intent;
	}
	
	/**
	 * Returns the status that setStatus last stored, or UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These helpers read shared preferences rather than the status field, so they work from any
	 * component without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Expand and save both read this shared playlist, so it must be set before either is
	 * requested.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	// Superclass overrides
	
	public Audio472455_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio472455_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every broadcast in onHandleIntent and its
		// helpers goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so destroying the service does not
		// mark a save cancelled; otherwise a running load or save is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		
		final String action = intent.getAction();
		
		// Load order: validate the filename, load with the age limit, then report cancelled, not
		// loaded or loaded, in that order of precedence.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long defaultMaxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);
			if (filename == null || "".equals(filename)) {
				// No filename was passed in, so we can't proceed
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
	
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

			// Checked after loading, since a cancel can arrive from the main thread while
			// loadPlaylist runs; the cancelled status replaces whatever loadPlaylist set.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// Task was cancelled, so don't proceed, broadcast the error instead
				setStatus(PlaylistStatus.CANCELLED_LOADING);

				broadcastError(filename, null);
				return;
			}

			// If loadedPlaylist is null, broadcast a failure intent
			if (loadedPlaylist == null) {
				Intent failureIntent = new Intent();
				
				failureIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status left by loadPlaylist, such as STALE or NOT_FOUND, tells receivers why
				// no playlist came back.
				failureIntent.putExtra(EXTRA_STATUS, status.name());
				failureIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(failureIntent);
				return;
			}
			
			if (loadedPlaylist != null) {
				// Broadcast an intent to announce that the playlist has been loaded
				Intent successIntent = new Intent();
				
				successIntent.setAction(ACTION_PLAYLIST_LOADED);
				successIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is replaced before the broadcast, so a receiver calling
				// getCurrentPlaylist gets the new one.
				currentPlaylist = loadedPlaylist;
				successIntent.putExtra(EXTRA_FILENAME, filename);
				successIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				
				broadcaster.sendBroadcast(successIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist originalPlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			String playlistID = null;
			int filesResID = 0;
			int titlesResID = 0;
			int descriptionsResID = 0;
			int trackTypesResID = 0;
			String filename = null;
			boolean saveAfterExpanding = false;
			// Expansion needs a current playlist; without one it fails at once with
			// ERROR_EXPANDING and no IDs in the broadcast.
			if (originalPlaylist != null) {
				// required parameters to expand a playlist:
				//  * A current playlist to expand,
				//  * An array of file strings,
				//  * An array of track name strings,
				//  * An array of track desc strings, and
				//  * An array of track type strings
				playlistID = originalPlaylist.id;
				// Missing extras read as 0, which is not a valid resource ID, so callers must pass
				// all four arrays.
				filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so the flag can be true with no file;
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the original ID and title and copies author,
						// artwork, album and genre, so the expanded playlist keeps them.
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResID);
							final String[] titles = res.getStringArray(titlesResID);
							final String[] descriptions = res.getStringArray(descriptionsResID);
							final String[] trackTypes = res.getStringArray(trackTypesResID);
							expander.author = originalPlaylist.author;
							expander.artwork = originalPlaylist.artwork;
							expander.album = originalPlaylist.album;
							expander.genre = originalPlaylist.genre;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, null);
				return;
			}
			
			// A cancel that arrives during addTracks or build is caught here, before the result is
			// published.
			if (expander != null && expander.isCancelled()) {
				// Task was cancelled, so don't proceed, broadcast the error instead
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, playlistID);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the expanded playlist, before currentPlaylist is switched
				// to it.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					// Broadcast an intent to announce that the playlist has been expanded
					Intent expandIntent = new Intent();
					expandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					
					broadcaster.sendBroadcast(expandIntent);
				}
				// Saving follows the broadcast, so receivers hear of the expansion before any
				// saved or save-error broadcast.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, playlistID);
				return;
			}		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, then SAVED or ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so a cancel reaches the work in
            // progress instead of waiting behind it; super still queues the intent, which
            // onHandleIntent then ignores.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
    			// onDestroy repeats the cancel for any loader or expander still running.
    			stopSelf();
            }
    	}
        return super.onStartCommand(intent, flags, startId);
    }

}
