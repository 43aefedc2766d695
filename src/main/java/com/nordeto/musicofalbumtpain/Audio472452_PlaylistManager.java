/*
 * Loads, expands and saves a playlist on the IntentService worker thread, which handles one queued
 * intent at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in an instance field and in SharedPreferences, so other components can query
 * progress through the static readers without holding a service instance. The playlist most
 * recently loaded or expanded sits in a static field; the expand and save actions work on it, so a
 * load or setCurrentPlaylist must come before them. Cancel requests are handled in onStartCommand,
 * which sets flags that the worker checks after loading or expanding.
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

public class Audio472452_PlaylistManager extends IntentService {
    /**
     * Each ACTION_ constant selects one branch of onHandleIntent, and each EXTRA_ key carries that
     * branch's arguments or a broadcast's payload.
     */
    static final String ACTION_LOAD =
            "com.nordeto.musicofalbumtpain.Audio472452.PlaylistManager.action.LOAD";
    static final String EXTRA_FILENAME =
            "com.nordeto.musicofalbumtpain.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.nordeto.musicofalbumtpain.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID =
            "com.nordeto.musicofalbumtpain.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS =
            "com.nordeto.musicofalbumtpain.PlaylistManager.extra.STATUS";
    /**
     * Static, so it outlives a stopped service instance for as long as the process lives; it is
     * replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by the worker for every load or save and read from the main thread in
     * onStartCommand and onDestroy, so visibility across threads matters.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last value passed to setStatus; it supplies the status extra of
     * broadcasts and is checked in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    static final String PREFS_NAME =
            "com.nordeto.musicofalbumtpain.Audio472452.PlaylistManager";
    /**
     * Key under PREFS_NAME that holds the status enum's name().
     */
    private static final String PREF_STATUS = "STATUS";
    static final String ACTION_EXPAND =
            "com.nordeto.musicofalbumtpain.Audio472452.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE =
            "com.nordeto.musicofalbumtpain.Audio472452.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL =
            "com.nordeto.musicofalbumtpain.Audio472452.PlaylistManager.action.CANCEL";
    static final String EXTRA_FILES_RES_ID =
            "com.nordeto.musicofalbumtpain.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.nordeto.musicofalbumtpain.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.nordeto.musicofalbumtpain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.nordeto.musicofalbumtpain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.nordeto.musicofalbumtpain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String NOTIFICATION_PLAYLIST_LOADED =
            "com.nordeto.musicofalbumtpain.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String NOTIFICATION_PLAYLIST_NOT_LOADED =
            "com.nordeto.musicofalbumtpain.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String NOTIFICATION_ERROR =
            "com.nordeto.musicofalbumtpain.Audio472452.PlaylistManager.broadcast.ERROR";
    static final String NOTIFICATION_PLAYLIST_EXPANDED =
            "com.nordeto.musicofalbumtpain.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String NOTIFICATION_PLAYLIST_SAVED =
            "com.nordeto.musicofalbumtpain.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED";


    /**
     * The name is used for the IntentService worker thread.
     */
    public Audio472452_PlaylistManager() {
        super("Audio472452_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
     * maxAgeMillis > 0; intents built without this extra default to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audio472452_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component; it returns
     * UNKNOWN when nothing has been stored, and Enum.valueOf throws if the stored text is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

        // Get status from SharedPreferences.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                return PlaylistStatus.valueOf(
                        settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            } else {
                return defaultStatus;
            }
        } else {
            return defaultStatus;
        }

    }

    /**
     * The ACTION_ and NOTIFICATION_ strings begin with this prefix; the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Lets a caller install a playlist for expand or save without going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the loaded playlist, or null when the load is stale, throws, is cancelled or fails.
     * If the loader reports cancelled without throwing, status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // Attempt to load the playlist.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return playlist;
        }

        PlaylistStatus errorStatus;
        try {
            // Captured before loading, so the age compares the stored timestamp with the moment
            // the load began.
            long startTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: with maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000 ms
                // before startTime, the offset of 90,000,000 exceeds the limit, so the result is
                // STALE and null; a timestamp later than startTime gives a negative offset and is
                // also treated as stale.
                long offset = startTime - loader.timestamp;
                if (maxAgeMillis > 0 &&
                        (offset < 0 || offset > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist as current and
                // broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        } catch (FileNotFoundException x) {
            // This must be caught before IOException because FileNotFoundException is a subclass
            // of it.
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException x) {
            x.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Only the exception paths reach this point, and playlist is still null here.
        setStatus(errorStatus);

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. Replacing the
     * loader field lets onStartCommand and onDestroy see the loader that is doing the save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // Save the playlist.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;

                    Intent notIntent = new Intent();
                    notIntent.setAction(NOTIFICATION_PLAYLIST_SAVED);
                    notIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notIntent.putExtra(EXTRA_FILENAME, filename);
                    // Sent only after SAVED has been stored, so a receiver calling readStatus sees
                    // the final state.
                    broadcaster.sendBroadcast(notIntent);
                } catch (IOException x) {
                    x.printStackTrace();
                }
            }
        }

        // Covers both rejected arguments and an IOException from save, and each ends in one error
        // broadcast.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These predicates rely on persisted status, so a status left by an earlier run is reported
     * until the next setStatus overwrites it.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, and the service lifecycle runs onCreate
        // before any intent is delivered.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is in progress is marked cancelled unless the recorded status is SAVING,
        // so a save still under way is not flagged cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    // Filename is required. Broadcast an error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked even when a playlist came back, so a cancel that arrives during the load
                // wins; an expander left on this instance by an earlier expand that was cancelled
                // also makes this branch report CANCELLED_LOADING.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Announce to the world that the playlist has loaded.
                    if (playlist != null) {
                        Intent notIntent = new Intent();
                        notIntent.setAction(NOTIFICATION_PLAYLIST_LOADED);
                        notIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared current playlist is replaced only on success, so a failed or
                        // cancelled load keeps the previous one.
                        currentPlaylist = playlist;
                        notIntent.putExtra(EXTRA_FILENAME, filename);
                        notIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(notIntent);
                    }
                } else {
                    // Failed to load playlist. Send broadcast as notice.
                    Intent notIntent = new Intent();
                    notIntent.setAction(NOTIFICATION_PLAYLIST_NOT_LOADED);
                    notIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    notIntent.putExtra(EXTRA_STATUS, status.name());
                    notIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String currentPlaylistId = playlist.id;
                // Resource IDs default to 0 when an extra is missing.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, because "".equals(null) is false;
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;

                // Check for cancel request.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    // Attempt to expand the playlist.
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes its id, title and metadata from the current playlist
                        // and builds a new playlist from the four string arrays given by resource
                        // ID.
                        expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.genre = playlist.genre;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expandedPlaylist = expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel takes priority over a playlist that was built, and the error broadcast
                // carries the id captured before expansion.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist before the broadcast and before
                    // any save.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Announce to the world that the playlist has been
                    // expanded.
                    if (expandedPlaylist != null) {
                        Intent notIntent = new Intent();
                        notIntent.setAction(NOTIFICATION_PLAYLIST_EXPANDED);
                        notIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        notIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcaster.sendBroadcast(notIntent);
                    }

                    // Save the expanded playlist, if requested.
                    if (saveAfterExpanding) {
                        // By this point EXPANDED has already been broadcast, so a failed save
                        // shows up as a separate ERROR_SAVING broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared current playlist, which may come from a load, an expand or
                // setCurrentPlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing. To cancel an operation, we only need
                // to call onStartCommand with this Cancel request.
                // The operation thread(s) will be cancelled and
                // this thread will exit normally.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so these flags
            // reach a job already running on the worker instead of waiting behind it in the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is updated first, then persisted with commit(), which writes synchronously so the
     * value is stored before the following broadcast goes out.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra always comes from the current field, so each caller sets the failure status
     * first; a null filename or id is left out of the intent.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent notIntent = new Intent();
        notIntent.setAction(NOTIFICATION_ERROR);
        notIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            notIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            notIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(notIntent);
    }

}
