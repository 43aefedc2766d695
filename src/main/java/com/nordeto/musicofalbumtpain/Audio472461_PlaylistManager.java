/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the LOAD, EXPAND and SAVE actions:
 * loadPlaylist and savePlaylist drive a Playlist.PlaylistLoader, while EXPAND builds a new
 * playlist with a Playlist.PlaylistExpander from four string-array resources. Each successful load
 * or expand becomes the static current playlist, which EXPAND and SAVE then operate on, so a LOAD
 * or EXPAND must come first. Every status change goes through setStatus, which also persists it to
 * SharedPreferences so the static query helpers can read it from other components. CANCEL is
 * handled in onStartCommand on the main thread by flagging the loader and expander that the worker
 * checks.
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

public class Audio472461_PlaylistManager extends IntentService {
	/**
	 * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name, so the status must be set before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are written on the worker thread and read or changed from onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true by a CANCEL action; checked after a load finishes and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives a single intent and service instance within the process; set only
	 * after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio472461_PlaylistManager() {
		super("Audio472461_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
        if (intent != null) {
            String action = intent.getAction();
            // LOADING is persisted before any work so that isLoadingOrExpanding reports it during
            // the load.
            if ("com.nordeto.musicofalbumtpain.Audio472461.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fn = intent.getStringExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.FILENAME");
                Playlist list = null;
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // disables the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fn != null && !"".equals(fn)) {
                    list = loadPlaylist(fn, maxAgeMillis);
                    // Cancellation may come from the CANCEL flag, the loader's state, or an
                    // expander left over from an earlier EXPAND; any of them discards the loaded
                    // list.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fn, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fn, null);
                    return;
                }

                // A null list here means loadPlaylist left NOT_FOUND, STALE or ERROR_LOADING as
                // the status, which is reported in a PLAYLIST_NOT_LOADED broadcast rather than
                // ERROR.
                if (list != null) {
                    if (list != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.nordeto.musicofalbumtpain.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before broadcasting so a receiver can fetch
                        // it with getCurrentPlaylist and match it against the PLAYLIST_ID extra.
                        Audio472461_PlaylistManager.setCurrentPlaylist(list);
                        broadcastIntent.putExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.FILENAME", fn);
                        broadcastIntent.putExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.PLAYLIST_ID", list.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.nordeto.musicofalbumtpain.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.FILENAME", fn);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.nordeto.musicofalbumtpain.Audio472461.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist;
                Playlist currentExpandingPlaylist = Audio472461_PlaylistManager.getCurrentPlaylist();
                if (currentExpandingPlaylist != null) {
                    String playlistId = currentExpandingPlaylist.id;
                    // All four array resource ids must be supplied; the 0 default names no
                    // resource, so getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrResId = intent.getIntExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean autoSave;
                    String fn = intent.getStringExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.FILENAME");
                    // An empty filename turns autosave off whatever the flag says; a null filename
                    // does not, but savePlaylist then rejects it with ERROR_SAVING.
                    if ("".equals(fn))
                        autoSave = false;
                    else
                        autoSave = intent.getBooleanExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentExpandingPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else {
                        if (currentExpandingPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander takes the id, title and metadata of the current
                                // playlist, so the expanded playlist keeps its identity and only
                                // gains tracks from the resource arrays.
                                expander = new Playlist.PlaylistExpander(currentExpandingPlaylist.id, currentExpandingPlaylist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] description = res.getStringArray(descrResId);
                                    String[] types = res.getStringArray(typesResId);
                                    expander.description = currentExpandingPlaylist.description;
                                    expander.author = currentExpandingPlaylist.author;
                                    expander.version = currentExpandingPlaylist.version;
                                    expander.creationTime = currentExpandingPlaylist.creationTime;
                                    expandedPlaylist = expander.addTracks(files, titles, description, types).build();
                                } else
                                    expandedPlaylist = null;
                            } else
                                expandedPlaylist = null;
                        } else
                            expandedPlaylist = null;
                    }
                    // The expander can be cancelled while building, by CANCEL or onDestroy; in
                    // that case the built result is dropped and CANCELLED_EXPANDING is reported
                    // with the original id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // This receives the expanded result.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.nordeto.musicofalbumtpain.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // PLAYLIST_EXPANDED broadcast goes out.
                                Audio472461_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                                broadcastIntent.putExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs after the broadcast; savePlaylist moves the status on to
                            // SAVED or ERROR_SAVING, so the persisted status ends up describing
                            // the save, not EXPANDED.
                            if (autoSave) {
                                savePlaylist(expandedPlaylist, fn);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.nordeto.musicofalbumtpain.Audio472461.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null current playlist or filename yields
                // ERROR_SAVING.
                savePlaylist(Audio472461_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.FILENAME"));
            }
        }
	}

	/**
	 * Returns a playlist only when the load succeeded, was not cancelled and passed the age check.
	 * Otherwise it returns null with the status set to STALE, ERROR_LOADING or NOT_FOUND, or left
	 * at LOADING on cancellation, which the caller detects itself.
	 */
	private Playlist loadPlaylist(String fn, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can cancel this load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadingStartTimeMillis = System.currentTimeMillis();
				loader.load(this, fn);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is the start time minus the loader's timestamp; with maxAgeMillis =
					// 86,400,000, a timestamp 90,000,000 ms old gives STALE. A negative age, from
					// a timestamp in the future, is also STALE, and maxAgeMillis of 0 or less
					// skips the check.
					long elapsedTimeMillis = loadingStartTimeMillis - loader.timestamp;
					// A playlist older than the allowed age is reported as stale and not used
					if (maxAgeMillis > 0 && (elapsedTimeMillis < 0 || elapsedTimeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else
			playlist = null;

		return playlist;
	}

	/**
	 * Lets any component read the service's last persisted status without binding to it; returns
	 * UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus sts = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.nordeto.musicofalbumtpain.Audio472461.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS"))
				sts = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return sts;
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences("com.nordeto.musicofalbumtpain.Audio472461.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * Writes the playlist through a loader wrapped around it, broadcasting PLAYLIST_SAVED with the
	 * filename on success, and ERROR with ERROR_SAVING on bad arguments or an IOException.
	 */
	private void savePlaylist(Playlist pl, String fn) {
		if (pl == null || fn == null || "".equals(fn)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);
			return;
		}

		Intent i;
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field lets a CANCEL during the save reach the loader doing the
		// writing.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fn);
			setStatus(PlaylistStatus.SAVED);
			i = new Intent();
			i.setAction("com.nordeto.musicofalbumtpain.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.FILENAME", fn);
			broadcastManager.sendBroadcast(i);
			// Returning here keeps the error status and broadcast below for the failure path only.
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fn, null);
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the status first; a null
	 * filename or playlist id is simply left out of the intent.
	 */
	private void broadcastError(String fn, String pid) {
		Intent i;
		i = new Intent();
		i.setAction("com.nordeto.musicofalbumtpain.Audio472461.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.STATUS", status.name());
		if (fn != null)
			i.putExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.FILENAME", fn);
		if (pid != null)
			i.putExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.PLAYLIST_ID", pid);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The current playlist is shared by all intents and instances in the process; it is written on
	 * the worker thread.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Tells whether a playlist is currently being expanded.
	 *
	 * @param context
	 *            Used to read the current Status value (must not be null)
	 * @return true if the current Status value is EXPANDING, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while a load or an expansion is in progress, judged from the persisted status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while a save or an expansion is in progress, judged from the persisted status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while the worker is still busy instead of waiting its turn. The CANCEL intent is
		// still passed to super, and onHandleIntent matches none of its actions.
		if (intent != null && "com.nordeto.musicofalbumtpain.Audio472461.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is cancelled on destroy, but not while the status is SAVING, so that a
		// save in progress is not cut short.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Every action and broadcast name used here begins with this prefix; the extra keys use a
	 * different one.
	 */
	public static String getActionPrefix() {
		return "com.nordeto.musicofalbumtpain.Audio472461.PlaylistManager.";
	}

    /**
     * A max age of 0 switches off the staleness check, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fn) {
        Intent si = new Intent("com.nordeto.musicofalbumtpain.Audio472461.PlaylistManager.action.LOAD", null, context, Audio472461_PlaylistManager.class);
        si.putExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.FILENAME", fn);
        si.putExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return si;
    }

}
