/*
 * Runs an Android service that owns the active in-memory audio cache map and drives downloads,
 * loads and saves by starting FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater with intents. Those services report back through local broadcasts, which the
 * four receivers registered in onCreate turn into item statuses on the map and into AudioCache
 * broadcasts for clients. Shared state ties the steps together: currentFileName, the loading,
 * saving and queued names, the pendingDownloads set, the activeDownloads count and the change and
 * save timestamps. A static registry of maps by file name lets other services reach a map by name,
 * so a map must be registered before a saver or updater needs it. onCreate must run first, since
 * it creates localBroadcast, the notification channel and the receivers that every other path
 * relies on.
 */
package com.nordeto.musicofalbumtpain;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides access to the audio cache for the current cache file name.
 *
 * The cache is a collection of "cache items", each keyed by uri.
 *
 * Files are downloaded by a background task, whose operation is initiated
 * and observed through local broadcasts (LocalBroadcastManager).
 *
 * Only one cache is active at a time.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * No-argument constructor that the platform uses to create the service.
     */
    public AudioCacheService() {
        super();
    }

    /**
     * A list of cache maps by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Created and registered in onCreate and unregistered and set to null in onDestroy; the null
     * checks there register each receiver at most once per service instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Stamped by statusListener and by loader results. hasUnsavedChanges compares it with
     * lastSaveTime, e.g. a change at 1000 ms after a save at 900 ms means the map still needs
     * saving.
     */
    private long lastChangeTime;
    /**
     * Advanced only when the saver reports SAVED for savingFileName, so a cancelled or failed save
     * leaves the changes counted as unsaved.
     */
    private long lastSaveTime;
    /**
     * Name of the cache file the active map belongs to. It stays empty until openCache assigns
     * one, and it is sent with each download and cancel so the replies can be matched back to this
     * cache.
     */
    private String currentFileName = "";
    /**
     * Name of the load in flight. startLoader skips a second request for the same name, and
     * cancel, error and not-found replies for other names are ignored. It is reset to empty when
     * the load ends.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight. startSaver skips a second save of the same name until the saver
     * replies, and saver replies for other names are ignored.
     */
    private String savingFileName;
    /**
     * When this is non-empty after a save ends, the saver receiver passes it to startLoader and
     * clears it. startLoader and a matching LOADED reply also clear it.
     */
    private String queuedFileName = "";
    /**
     * Counts the downloads that download() started. The receivers decrement it, clamp
     * it at zero, and leave the foreground state when it reaches zero.
     */
    private int activeDownloads;
    /**
     * Built lazily by getNotificationBuilder and reused both for the foreground notification and
     * for progress updates, so later updates keep the title and icon.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Obtained in onCreate. It posts progress updates under the same id that startForeground uses.
     */
    private NotificationManager notificationManager;
    /**
     * Keys of downloads started or seen downloading. trackPending creates it lazily, and
     * downloadFinished sets it back to null once it empties, so every reader checks for null
     * first.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional callback. When non-null, statusListener calls it after the status broadcast.
     */
    private ItemStatusListener externalListener;

    /**
     * Set in onCreate. Every receiver registration and every broadcast in this class goes through
     * it, so these events stay inside the app's process.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Given to every map this service makes active, so that deletions a map reports become DELETED
     * broadcasts or ERROR broadcasts with a formatted message.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener(){

        @Override
        public void onDeleteResult(String key, String filePath, boolean successful) {
            if (successful) {
                broadcastDeleted(key,filePath);
            } else {
                // The string resource receives the file path as its format argument.
                broadcastError(key, getString(R.string.unable_to_delete_file,filePath));
            }
        }
    };

    /**
     * The active map. openCache or a merge-and-delete load replaces it, and onDestroy sets it to
     * null. This initializer runs before onCreate, which then attaches statusListener.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Attached to each map that becomes active. Each status change stamps lastChangeTime, which
     * keeps hasUnsavedChanges true until the next SAVED, and then rebroadcasts the key and status.
     */
    private AudioCacheApi.ItemStatusListener statusListener = (key, status) -> {

        lastChangeTime = System.currentTimeMillis();

        Intent triggerIntent = new Intent();
        triggerIntent.setAction("com.nordeto.musicofalbumtpain.AudioCache.broadcast.STATUS_CHANGE");
        triggerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The enum constant's name is sent as a plain string, so receivers compare it against
        // CacheItem.Status names.
        triggerIntent.putExtra("com.nordeto.musicofalbumtpain.extra.STATUS", status.name());
        triggerIntent.putExtra("com.nordeto.musicofalbumtpain.extra.FILE", key);
        localBroadcast.sendBroadcast(triggerIntent);

        // fire any listener assigned
        if (externalListener != null) {
            externalListener.onStatusChanged(key, status);
        }

    };

    /**
     * Associates a cache map with a cache file name
     * @param cacheFileName the cache file name
     * @param cache a cache map instance; null removes the association
     */
    public static void registerCache(String cacheFileName, AudioCacheMap cache) {

        // Null and empty names are ignored, so the registry never holds an entry under an empty
        // key.
        if (null == cacheFileName || cacheFileName.length() <= 0) {
            return;
        }

        if (null == cacheMaps) {
            // Created on first registration. A ConcurrentHashMap can be read and changed from
            // other threads, but it rejects null keys and values, which the checks here avoid
            // passing.
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (null != cacheMaps) {
            // A null map removes the entry instead of storing null, which the ConcurrentHashMap
            // would reject.
            if (null != cache) {
                cacheMaps.put(cacheFileName, cache);
            } else {
                cacheMaps.remove(cacheFileName);
            }
        }

    }

    /**
     * Retrieves a cache map by the name of the cache file.
     * @param cacheFileName the cache file name
     * @return a AudioCacheMap instance
     */
    public static AudioCacheMap getCache(String cacheFileName) {
        // Returns null for an empty name, before anything is registered, or when no map is stored
        // under the name. openCache treats null as a signal to create a map and load it from disk.
        if (null == cacheFileName || cacheFileName.length() <= 0) {
            return null;
        }
        if (null != cacheMaps) {
            return cacheMaps.get(cacheFileName);
        }
        return null;
    }

    /**
     * Handles FileDownloader broadcasts. An event updates the active map when the download was
     * started under currentFileName, or when the active map already marks the uri complete. A
     * DOWNLOADED event for another cache file is also forwarded to AudioCacheUpdater so that
     * file's map can record it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String currentFile = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started while "a.cache" was current carries "a.cache"; after
            // a switch to "b.cache" it no longer matches, and a missing extra never matches.
            boolean currentFileMatch = (null != currentFile && currentFile.equals(currentFileName));

            if ("com.nordeto.musicofalbumtpain.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String uri = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.FROM_URI");
                if (null != uri && uri.length() > 0) {

                    // Events from other cache files are applied only when the active map already
                    // holds the uri as complete. Otherwise the item is not touched here.
                    if (currentFileMatch || cache.isComplete(uri)) {

                        String path = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.TO_PATH");

                        // inform cache of status
                        cache.setItemStatus(uri, CacheItem.Status.DOWNLOADING);

                        // track pending
                        trackPending(uri);

                        // notify anyone paying attention
                        Intent downloadingIntent = new Intent();
                        // Rebroadcast under the AudioCache action with the same uri and path, so
                        // clients only need to listen to this service's actions.
                        downloadingIntent.setAction("com.nordeto.musicofalbumtpain.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.nordeto.musicofalbumtpain.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.nordeto.musicofalbumtpain.extra.TO_PATH", path);
                        localBroadcast.sendBroadcast(downloadingIntent);

                    }
                }
            }

            // Marks the item complete and DOWNLOADED, fires the client's autoplay intent, drops
            // the key from pending and rebroadcasts. It then decides whether this download counts
            // against activeDownloads.
            if ("com.nordeto.musicofalbumtpain.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String uri = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.FROM_URI");
                if (null != uri && uri.length() > 0) {

                    if (currentFileMatch || cache.isComplete(uri)) {

                        String path = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.TO_PATH");

                        // inform cache of status
                        cache.setItemComplete(uri, true);
                        cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);

                        // possibly autoplay audio file (if intent provided by client)
                        boolean autoplay = intent.getBooleanExtra("com.nordeto.musicofalbumtpain.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // retrieve the intent
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.nordeto.musicofalbumtpain.extra.AUTOPLAY_INTENT");
                            // A cancelled PendingIntent throws CanceledException, which is
                            // swallowed so the rest of the result handling still runs.
                            if (null != pendingIntent) {
                                try {
                                    // execute it
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // possibly track download finished
                        boolean countDownload = false;
                        // Checked before downloadFinished removes the key. Checking afterwards
                        // would make isPending false and leave activeDownloads too high, so the
                        // foreground notification would stay up.
                        if (currentFileMatch || isPending(uri)) {
                            countDownload = true;
                        }

                        downloadFinished(uri);

                        // notify anyone paying attention
                        Intent downloadedIntent = new Intent();
                        downloadedIntent.setAction("com.nordeto.musicofalbumtpain.AudioCache.broadcast.DOWNLOADED");
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra("com.nordeto.musicofalbumtpain.extra.FROM_URI", uri);
                        downloadedIntent.putExtra("com.nordeto.musicofalbumtpain.extra.TO_PATH", path);
                        localBroadcast.sendBroadcast(downloadedIntent);

                        // When the last counted download ends, the count is clamped at zero, the
                        // current cache is saved if it changed, and stopForeground(true) also
                        // removes the notification.
                        if (countDownload) {
                            // decrement activeDownloads, maybe stop service
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the block above already handled the uri. A result for another
                    // cache file starts AudioCacheUpdater as a foreground service with that file
                    // name, the key and the path, and its reply arrives in
                    // AudioCacheUpdaterReceiver.
                    if (!currentFileMatch) {

                        String path = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.TO_PATH");
                        if (null != currentFile && !currentFile.isEmpty() && null != uri && !uri.isEmpty() && null != path && !path.isEmpty()) {
                            // start a service to update the other cache
                            Intent updaterIntent = new Intent("com.nordeto.musicofalbumtpain.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent) {
                                // Copying the original extras carries AUTOPLAY and AUTOPLAY_INTENT
                                // along with the update request.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.nordeto.musicofalbumtpain.extra.AUDIO_CACHE_FILENAME", currentFile);
                            updaterIntent.putExtra("com.nordeto.musicofalbumtpain.extra.KEY", uri);
                            updaterIntent.putExtra("com.nordeto.musicofalbumtpain.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            if ("com.nordeto.musicofalbumtpain.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String uri = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.FROM_URI");
                if (null != uri && uri.length() > 0) {

                    if (currentFileMatch || cache.isComplete(uri)) {

                        long progressTotal = intent.getLongExtra("com.nordeto.musicofalbumtpain.extra.PROGRESS_BYTES", 0);
                        long progressMax = intent.getLongExtra("com.nordeto.musicofalbumtpain.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.TO_PATH");
                        String pathLabel = "";
                        if (null != path) {
                            // The label is the text after the last '/' or, if there is none, after
                            // the last '\'. For example "/files/audio/x.mp3" gives "x.mp3"; a path
                            // with neither separator is used whole, and a null path gives "".
                            int slashIndex = path.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = path.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                pathLabel = path.substring(slashIndex + 1);
                            } else {
                                pathLabel = path;
                            }
                        }

                        // update progress notification
                        NotificationCompat.Builder builder = getNotificationBuilder()
                                .setContentText(pathLabel)
                                .setProgress((int) progressMax, (int) progressTotal, false);
                        // The byte counts are cast to int for setProgress, so both the maximum and
                        // the current value are in bytes.
                        Notification n = builder.build();
                        // Uses the foreground notification id, so the notification is updated in
                        // place instead of a second one being added.
                        notificationManager.notify(R.id.audio_download_notification, n);

                    }
                }
                return;
            }

            // Marks the item CANCELLED. Unlike DOWNLOADED, downloadFinished runs only for counted
            // downloads, and no AudioCache broadcast is sent here beyond the status change.
            if ("com.nordeto.musicofalbumtpain.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String uri = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.FROM_URI");
                if (null != uri && uri.length() > 0) {

                    if (currentFileMatch || cache.isComplete(uri)) {

                        // inform cache of status
                        cache.setItemStatus(uri, CacheItem.Status.CANCELLED);

                        // possibly track download finished
                        boolean countDownload = false;
                        // As for DOWNLOADED, a download counts when it matches the current file or
                        // is still pending. The check runs before downloadFinished clears the key.
                        if (currentFileMatch || isPending(uri)) {
                            countDownload = true;
                        }

                        if (countDownload) {
                            downloadFinished(uri);

                            // decrement activeDownloads, maybe stop service
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }

                    }
                }
                return;
            }

            if ("com.nordeto.musicofalbumtpain.FileDownloader.broadcast.ERROR".equals(action)) {

                String uri = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.FROM_URI");
                if (null != uri && uri.length() > 0) {

                    if (currentFileMatch || cache.isComplete(uri)) {

                        // inform cache of status
                        cache.setItemStatus(uri, CacheItem.Status.ERROR);

                        // broadcast error message
                        String message = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.ERROR_MESSAGE");

                        // The downloader's message is rebroadcast with the uri. Without a message,
                        // a generic error with an empty FILE extra is sent instead.
                        if (null != message && message.length() > 0) {
                            broadcastError(uri, message);
                        } else {
                            broadcastGenericError();
                        }

                        // possibly track download finished
                        boolean countDownload = false;
                        if (currentFileMatch || isPending(uri)) {
                            countDownload = true;
                        }

                        // Same bookkeeping as a cancellation: clear pending, count down, and at
                        // zero save and leave the foreground.
                        if (countDownload) {
                            downloadFinished(uri);

                            // decrement activeDownloads, maybe stop service
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }

                    }
                }
                return;
            }

        }
    }

    /**
     * Handles AudioCacheSaver replies, acting only on the one that matches savingFileName. Every
     * outcome clears savingFileName, so startSaver does not skip a later save of that name, and
     * then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.nordeto.musicofalbumtpain.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String cacheFileName = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.FILENAME");
                if (null != cacheFileName && cacheFileName.equals(savingFileName)) {
                    // Only a successful save advances lastSaveTime. Any status change stamped
                    // after this time makes hasUnsavedChanges true again.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.nordeto.musicofalbumtpain.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.nordeto.musicofalbumtpain.extra.FILENAME", cacheFileName);
                    localBroadcast.sendBroadcast(savedIntent);

                    // Complete. Reset.

                    savingFileName = "";
                    // A queued load starts only after the save has ended, and it is cleared so it
                    // runs once.
                    if (null != queuedFileName && queuedFileName.length() > 0) {
                        // Load another cache?
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.nordeto.musicofalbumtpain.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.FILENAME");
                if (null != cacheFileName && cacheFileName.equals(savingFileName)) {

                    broadcastCancelled(cacheFileName);

                    // Complete. Reset.
                    savingFileName = "";
                    if (null != queuedFileName && queuedFileName.length() > 0) {
                        // Load another cache?
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.nordeto.musicofalbumtpain.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.FILENAME");
                if (null != cacheFileName && cacheFileName.equals(savingFileName)) {

                    // A failed save reports a generic error and sends no CANCELLED broadcast;
                    // lastSaveTime is left unchanged.
                    broadcastGenericError();

                    savingFileName = "";
                    if (null != queuedFileName && queuedFileName.length() > 0) {
                        // Load another cache?
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A plain load matters only while its name is still current.
     * A merge-and-delete load, started by preload, folds another cache file into the active map
     * and retires that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.nordeto.musicofalbumtpain.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.FILENAME");
                if (null != cacheFileName && cacheFileName.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.musicofalbumtpain.extra.MERGE_AND_DELETE", false);
                    // A merge-and-delete reply is the only case where a loaded cache that is not
                    // current is acted on.
                    if (mergeAndDelete){

                        // only a merge and delete call will allow a cache that is not current
                        boolean cacheActivated = false;
                        if (null != cacheFileName && cacheFileName.length() > 0) {
                            // A preload of the file that is already current is ignored.
                            if (cacheFileName.equals(currentFileName)) {
                                // ignore
                            } else {
                                AudioCacheMap mergeCache = AudioCacheService.getCache(cacheFileName);
                                if (null != mergeCache) {
                                    // activate cache
                                    if (null != mergeCache) {
                                        // The loaded map takes over this service's listeners and
                                        // absorbs the active map's items. It then becomes the
                                        // active map and is registered under currentFileName, not
                                        // under its own file name.
                                        mergeCache.deleteListener = deleteListener;
                                        mergeCache.statusListener = statusListener;
                                        if (mergeCache != cache && null != cache ) {
                                            mergeCache.merge(cache);
                                        }
                                        cache = mergeCache;

                                        // Since cache may have been modified, update collection
                                        registerCache(currentFileName, cache);

                                    }

                                    // Delete the now obsolete cache
                                    File file = getFileStreamPath(cacheFileName);
                                    // The old cache file is deleted by a FileOperationTask whose
                                    // callback ignores the result.
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileOperationTask((success)->{}).execute(path);
                                    }
                                    // Mark obsolete cache as not found, so it's not needlessly loaded again
                                    markNotFound(AudioCacheService.this, cacheFileName);

                                    // Removing the entry under the preloaded name leaves the
                                    // merged map reachable only under currentFileName.
                                    if (null != cacheFileName && cacheFileName.length() > 0) {
                                        // make sure this cache cannot be accessed further via registered maps collection
                                        if (null != cacheMaps) {
                                            cacheMaps.remove(cacheFileName);
                                        }
                                    }


                                    cacheActivated = true;
                                }
                            }
                        }

                        // Stamping lastChangeTime makes the merged items count as unsaved, so the
                        // next saveCurrent writes them under the current name.
                        if (cacheActivated) {
                            // mark as changed
                            lastChangeTime = System.currentTimeMillis();

                            // notify listeners
                            broadcastLoaded(cacheFileName);
                        }

                    } else {
                        // openCache finds the map that was registered under this name before the
                        // load started. For the map openCache itself created, the map equals the
                        // active one, so no merge happens.
                        if (cacheFileName.equals(currentFileName)) {

                            // active cache has been loaded
                            openCache(cacheFileName, true);

                            // Is this cache queued?
                            if (cacheFileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            // Mark the cache as changed.
                            lastChangeTime = System.currentTimeMillis();

                            // LOADED is broadcast only after the map is active and stamped as
                            // changed.
                            broadcastLoaded(cacheFileName);

                            // Complete. Reset.
                            loadingFileName = "";
                        } else {
                            // ignore. no longer relevant.
                        }
                    }
                }
                return;
            }
            // A cancelled load sends CANCELLED only if it is the load this service is waiting on.
            if ("com.nordeto.musicofalbumtpain.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.FILENAME");
                if (null != cacheFileName && cacheFileName.equals(loadingFileName)) {

                    broadcastCancelled(cacheFileName);

                    // Complete. Reset.
                    loadingFileName = "";
                }
                return;
            }
            // For a preload, a missing file is recorded so preload never asks for it again. For
            // the awaited plain load, it becomes a generic error and the active map stays as it
            // is.
            if ("com.nordeto.musicofalbumtpain.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.musicofalbumtpain.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete){

                    // Mark cache as not found, so it's not needlessly loaded again
                    markNotFound(AudioCacheService.this, cacheFileName);

                } else {

                    if (null != cacheFileName && cacheFileName.equals(loadingFileName)) {

                        broadcastGenericError();

                        // Complete. Reset.
                        loadingFileName = "";
                    }
                }
                return;
            }
            // Errors from a preload are not recorded as not found, so a later preload of the same
            // name asks the loader again.
            if ("com.nordeto.musicofalbumtpain.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.musicofalbumtpain.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete){

                    // no action necessary

                } else {

                    if (null != cacheFileName && cacheFileName.equals(loadingFileName)) {

                        broadcastGenericError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheUpdater replies for downloads that finished while another cache file was
     * current. Keys still in pendingDownloads are counted off activeDownloads here, just as in
     * FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.nordeto.musicofalbumtpain.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.KEY");
                if (null != key && key.length() > 0) {

                    String path = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.PATH");

                    // possibly autoplay audio file (if intent provided by client)
                    boolean autoplay = intent.getBooleanExtra("com.nordeto.musicofalbumtpain.extra.AUTOPLAY", false);
                    // The autoplay extras copied into the updater request are read back from the
                    // reply.
                    if (autoplay) {
                        // retrieve the intent
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.nordeto.musicofalbumtpain.extra.AUTOPLAY_INTENT");
                        if (null != pendingIntent) {
                            try {
                                // execute it
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    boolean countDownload = false;
                    // Pending is checked before downloadFinished removes the key; afterwards the
                    // check would always fail.
                    if (isPending(key)) {

                        countDownload = true;
                        downloadFinished(key);

                    }

                    // broadcast the success
                    broadcastDownloaded(key, path);

                    // At zero, the current cache is saved if it changed and the foreground
                    // notification is removed.
                    if (countDownload) {

                        // decrement activeDownloads, maybe stop service
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }

                    }

                }

                return;
            }
            if ("com.nordeto.musicofalbumtpain.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.KEY");
                if (null != key && key.length() > 0) {

                    // A cancelled update only does the bookkeeping; no broadcast is sent for it.
                    if (isPending(key)) {

                        downloadFinished(key);

                        // decrement activeDownloads, maybe stop service
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }

                    }
                }
                return;
            }
            if ("com.nordeto.musicofalbumtpain.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.KEY");
                if (null != key && key.length() > 0) {

                    // A failed update is handled like a cancellation, with no error broadcast.
                    if (isPending(key)) {

                        downloadFinished(key);

                        // decrement activeDownloads, maybe stop service
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }

                    }

                }
                return;
            }
        }
    }

    /**
     * Records "not found" state for cache, which prevents cache from ever loading
     * @param context a Context
     * @param fileName the filename of the cache
     */
    private static void markNotFound(Context context, String fileName) {
        // Writes "notfound_" plus the name as true into private preferences named after this
        // class, e.g. "b.cache" becomes key "notfound_b.cache", which preload reads. apply()
        // writes asynchronously.
        if (null != fileName && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (null != settings) {
                SharedPreferences.Editor editor = settings.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }

    }

    /**
     * Starts a background load of another cache file with MERGE_AND_DELETE set, so the loader
     * receiver merges it into the active map and deletes the file. currentFileName,
     * loadingFileName and queuedFileName stay unchanged. cacheFileName must not be null.
     */
    public final void preload(String cacheFileName) {
        if (cacheFileName.length() > 0) {

            boolean notfound = false;
            if (cacheFileName.length() > 0) {
                SharedPreferences settings = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (null != settings) {
                    notfound = settings.getBoolean("notfound_" + cacheFileName, false);
                }
            }

            // Names marked by markNotFound and the current file are skipped.
            if (!notfound) {
                if (!cacheFileName.equals(currentFileName)) {


                    // Load cache via another service.
                    Intent load = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    // This load bypasses startLoader, so loadingFileName does not track it. The
                    // loader's replies are told apart by the MERGE_AND_DELETE extra instead.
                    load.putExtra("com.nordeto.musicofalbumtpain.extra.FILENAME", cacheFileName);
                    load.putExtra("com.nordeto.musicofalbumtpain.extra.MERGE_AND_DELETE", true);

                    // Do not change currently active cache!
                    // Do not set queuedFileName!

                    startService(load);

                } else {
                    // ignore. it's already in use
                }
            }
        }
    }
    /**
     * Switches the active cache to fileName, which must not be null. A cache with the same name
     * returns at once. Without a current name, the open merges the in-memory items.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {

            // if we have an existing cache...
            if (null != cache) {

                // For an actual switch, the current map is registered and a save is requested
                // under the old name before openCache replaces cache and currentFileName.
                // Reversing the order would save the new map under the new name.
                if (fileName.equals(currentFileName)) {
                    // ignore. same as current
                    return;

                } else if (null == currentFileName || currentFileName.length() <= 0) {

                    // there's no current file
                    // so why bother saving?
                    // just create a new
                    // With no current name the in-memory cache has nowhere to be saved, so its
                    // items are merged into any registered map for fileName.
                    openCache(fileName, true);

                    // The saved-aside map stays in the registry, so a later switch back finds it
                    // in memory instead of loading it again.
                    return;
                }

                // register the current cache
                registerCache(currentFileName, cache);

                // request a save of the current cache
                requestSave(currentFileName);

                // create a new cache immediately
                // No merge here; the previous cache's items stay in its own registered map while
                // it saves.
                openCache(fileName, false);

            } else {

                // create a new cache immediately
                openCache(fileName, false);

            }

        }
    }

    /**
     * Initiates the saving of the current cache
     */
    private void saveCurrent() {
        // Saves only when a status change or load happened after the last SAVED. startSaver drops
        // the request if currentFileName is still empty or the map is null.
        if (hasUnsavedChanges()) {
            String cacheFileName = currentFileName;
            startSaver(cacheFileName, cache);
        }
    }
    /**
     * Registers the map so the saver can reach it by name, records savingFileName so a repeat
     * request is skipped until the saver replies, and starts the saver.
     */
    private void startSaver(String cacheFileName, AudioCacheMap cache) {

        if (null == cacheFileName || cacheFileName.length() <= 0 || cache == null) {
            return;
        }

        // A save already running for this name makes the call a no-op. Its changes are picked up
        // by a later saveCurrent, because lastSaveTime advances only on SAVED.
        if (cacheFileName.equals(savingFileName)) {
            // only one at a time please
            return;
        }

        // Queue up a save operation
        Intent save = new Intent(this, AudioCacheSaver.class);

        // Register cache to access this in the background thread
        registerCache(cacheFileName, cache);

        save.putExtra("com.nordeto.musicofalbumtpain.extra.FILENAME", cacheFileName);

        savingFileName = cacheFileName;

        // On API 26 and later the saver is started as a foreground service, which lets a service
        // start it from the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, save);
        } else {
            startService(save);
        }
    }
    /**
     * Initiates the saving of the current cache under the given file name
     * @param cacheFileName the cache file name
     */
    private void requestSave(final String cacheFileName) {

        // The active map is saved under whichever name is passed. setCurrentFile relies on this by
        // calling it before the map is replaced.
        startSaver(cacheFileName, cache);

    }

    /**
     * Loads the map of cache items
     *
     * @param cacheFileName the name of the cache file.
     */
    final void startLoader(final String cacheFileName) {
        // Null and empty names return, and a name already loading is skipped. loadingFileName is
        // set before startService, so a repeat call made before the reply is caught.
        if (null == cacheFileName || cacheFileName.length() <= 0) {
            return;
        }
        if (cacheFileName.equals(loadingFileName)) {
            return;
        }

        Intent load = new Intent(this, AudioCacheLoader.class);
        load.putExtra("com.nordeto.musicofalbumtpain.extra.FILENAME", cacheFileName);

        // The loader reply for this name is handled by AudioCacheLoaderReceiver, which acts only
        // if the name is still current.
        loadingFileName = cacheFileName;

        startService(load);

        // Is this cache queued?
        if (cacheFileName.equals(queuedFileName)) {
            // Starting the load consumes a queued entry for the same name, so the saver receiver
            // does not start it a second time.
            queuedFileName = "";
        }

    }

    /**
     * Makes the map for cacheFileName active. If none is registered, a new empty map is created,
     * registered and filled by a loader. Otherwise the registered map gets this service's
     * listeners and, when updateCollection is true, absorbs the prior active map's items.
     */
    private void openCache(final String cacheFileName, final boolean updateCollection) {

        AudioCacheMap map = getCache(cacheFileName);

        // Is the cache in memory?
        if (null == map) {

            // create a new empty one
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;

            // Registering before the load means the LOADED reply's openCache finds this same
            // instance instead of creating another map and starting another load.
            registerCache(cacheFileName, cache);

            // Begin loading cache items
            startLoader(cacheFileName);

        } else {

            // cache found
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;

            // With updateCollection false, as in a switch from a named cache, the prior map's
            // items stay in its own registered map.
            if (updateCollection) {

                // if prior cache contains updated items,
                // merge those into the found cache
                if (null != cache && map != cache) {
                    // The merge is skipped when the found map is already active, e.g. on the
                    // LOADED reply for a map this method just created.
                    map.merge(cache);
                }
            }

            cache = map;
        }

        // Set in both branches. Later download replies are matched against this name, so downloads
        // started under the old name stop counting as current.
        currentFileName = cacheFileName;

    }

    /**
     * Determines if the active cache contains items that have not been saved to disk
     * @return true if the cache contains unsaved items; otherwise false
     */
    private boolean hasUnsavedChanges() {
        // Both timestamps start at 0, so a new service reports no unsaved changes until a status
        // change or load stamps lastChangeTime.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns the notification builder for a foreground download notification
     * @return a NotificationCompat.Builder instance
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {

            // Uses the "audio_cache" channel that onCreate creates on API 26 and later. The
            // notification is ongoing and alerts only once, so progress updates stay silent.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Registers a pending download operation
     * @param key the cache/file key
     */
    private void trackPending(String key) {
        if (null == pendingDownloads) {
            pendingDownloads = new ArraySet<>();
        }
        // ArraySet ignores duplicates, so a key added by download and again on DOWNLOADING is held
        // once, and one downloadFinished removes it.
        pendingDownloads.add(key);
    }

    /**
     * Creates a background download task for the given url
     * @param url the url of the audio file
     * @param overwrite true to download even if the file is already cached
     * @param autoplay true to auto-play audio following download
     * @param autoplayIntent PendingIntent to deliver if autoplay is true
     * @return true if no errors; otherwise false
     */
    public final boolean download(final String url, final boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent)
    {

        // Stays false when there is no active map, the url is null or empty, or there is no
        // connectivity. In those cases no status is set and nothing is started.
        boolean queued = false;

        // A key that is already pending returns true without starting a second download or raising
        // the count.
        if (isPending(url)) {
            return true;
        }

        if (null != cache) {

            if (null != url && url.length() > 0) {

                // file exists?
                if (!overwrite && cache.isCached(url)) {

                    // A cached item whose file is still on disk goes READY and ALREADY_IN_CACHE is
                    // sent. If the file is gone, execution falls through to a fresh download.
                    String filePath = cache.getFilePath(url);
                    File existingFile = new File(filePath);
                    if (existingFile.exists()) {

                        queued = true;

                        // cache item
                        cache.setItemStatus(url, CacheItem.Status.READY);

                        // notify anyone paying attention
                        Intent alreadyInCacheIntent = new Intent();
                        alreadyInCacheIntent.setAction("com.nordeto.musicofalbumtpain.AudioCache.broadcast.ALREADY_IN_CACHE");
                        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        alreadyInCacheIntent.putExtra("com.nordeto.musicofalbumtpain.extra.FROM_URI", url);
                        alreadyInCacheIntent.putExtra("com.nordeto.musicofalbumtpain.extra.TO_PATH", filePath);
                        localBroadcast.sendBroadcast(alreadyInCacheIntent);

                        return true;

                    }

                }

                // download possible?
                if (ConnectivityCheck.isConnected()) {

                    // cache item
                    cache.setItemStatus(url, CacheItem.Status.QUEUED);

                    // make sure directory exists
                    File cacheFolder = new File(cache.getFolderPath());
                    // mkdirs returns false when the folder already exists; its result is not
                    // checked.
                    cacheFolder.mkdirs();

                    // determine file name and path
                    String filePath = cache.makeFilePath(url);
                    // The new path is stored on the item before the intent reads it back with
                    // getFilePath.
                    cache.setFilePath(url, filePath);

                    String accept = "audio/*";

                    // Kick off the actual file download
                    Intent download = new Intent(this, FileDownloader.class);
                    download.putExtra("com.nordeto.musicofalbumtpain.extra.FROM_URI", url);
                    download.putExtra("com.nordeto.musicofalbumtpain.extra.TO_PATH", cache.getFilePath(url));
                    download.putExtra("com.nordeto.musicofalbumtpain.extra.ACCEPT_HEADER", accept);
                    download.putExtra("com.nordeto.musicofalbumtpain.extra.AUTOPLAY", autoplay);
                    // The current file name lets FileDownloaderReceiver tell whether the reply
                    // still belongs to the active cache.
                    download.putExtra("com.nordeto.musicofalbumtpain.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    download.putExtra("com.nordeto.musicofalbumtpain.extra.TIMESTAMP", System.currentTimeMillis());

                    if (null != autoplayIntent) {
                        download.putExtra("com.nordeto.musicofalbumtpain.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // Tell downloader not to overwrite.
                    download.putExtra("com.nordeto.musicofalbumtpain.extra.OVERWRITE", false);

                    // Reject HTML responses
                    ArrayList<String> unacceptable = new ArrayList<>();
                    // Responses of type text/html are listed as unacceptable for the downloader.
                    unacceptable.add("text/html");
                    download.putStringArrayListExtra("com.nordeto.musicofalbumtpain.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    // Enter the foreground only for a download that really starts, so that no
                    // other outcome leaves the notification up.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Each increment is paired with one decrement when a counted DOWNLOADED,
                    // CANCELLED or ERROR reply arrives. For example, two downloads give 2, the
                    // first reply gives 1, and the second gives 0, which saves and leaves the
                    // foreground.
                    activeDownloads++;
                    // Called for every started download. The same id replaces the existing
                    // notification instead of adding one.
                    startForeground(R.id.audio_download_notification, notification);

                    // Here we go
                    startService(download);

                    // Track key to avoid redundant operation
                    trackPending(url);

                    queued = true;
                }
            }
        }

        return queued;
    }

    /**
     * Determines if a download is pending for the given key
     * @param key the key to check
     * @return true if download is pending; otherwise false
     */
    boolean isPending(String key) {
        // A null key or a missing set both give false.
        boolean isPending = false;
        if (null != pendingDownloads && null != key) {
            isPending = pendingDownloads.contains(key);
        }
        return isPending;
    }

    /**
     * Call to record a download completion operation
     * @param key a key
     */
    void downloadFinished(String key) {
        // Removing an absent key changes nothing. For example, with keys {a, b}, finishing a
        // leaves {b}, and finishing b sets the set to null.
        if (null != pendingDownloads) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    @Override
    public boolean enqueueDownload(String url)
    {
        // Downloads without overwrite or autoplay, returning whether a download was queued or the
        // item was already pending or on disk.
        return download(url, false, false, null);
    }

    @Override
    public void cancelDownload(String key) {

        if (null == cache || null == key || key.length() <= 0) {
            return;
        }

        // Only QUEUED or DOWNLOADING items get a cancel request. The downloader's CANCELLED reply
        // then updates the status and the counts in FileDownloaderReceiver.
        CacheItem.Status status = cache.getItemStatus(key);

        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            // Ask the downloader to cancel
            final Intent i = new Intent("com.nordeto.musicofalbumtpain.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            i.putExtra("com.nordeto.musicofalbumtpain.extra.FROM_URI", key);
            i.putExtra("com.nordeto.musicofalbumtpain.extra.TIMESTAMP", System.currentTimeMillis());
            // The current file name lets the CANCELLED reply match the active cache.
            i.putExtra("com.nordeto.musicofalbumtpain.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(i);
        }
    }

    public final boolean deleteItem(final String key) {
        if (null == cache || null == key || key.length() <= 0) {
            return false;
        }

        // Returns true for any cached item, even when the path is empty or the disk delete fails
        // later. The delete outcome arrives asynchronously in the task's callback.
        if (cache.isCached(key)) {
            final String path = cache.getFilePath(key);
            if (null != path && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // remove file from disk
                    new FileOperationTask((success) -> {

                        // On success the item is reset to incomplete and READY and DELETED is
                        // broadcast. On failure an ERROR carries the formatted path.
                        if (success) {
                            // cache item
                            cache.setItemComplete(key, false);
                            cache.setItemStatus(key, CacheItem.Status.READY);

                            // notify anyone paying attention
                            broadcastDeleted(key, path);

                        } else {

                            broadcastError(key, getString(R.string.unable_to_delete_file,path));
                        }

                    }).execute(path);
                } else {
                    // If the file is already gone, the item is reset at once with no DELETED
                    // broadcast.
                    cache.setItemComplete(key, false);
                    cache.setItemStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public CacheItem getCacheItem(String key) {
        if (null != cache) {
            return cache.getCacheItem(key);
        }
        // Without an active map, CacheItem.empty() is returned.
        return CacheItem.empty();
    }

    @Override
    public boolean isComplete(String key) {
        if (null != cache) {
            return cache.isComplete(key);
        }
        return false;
    }

    @Override
    public void setItemComplete(String key, boolean complete) {
        if (null != cache) {
            cache.setItemComplete(key, complete);
        }
    }

    @Override
    public boolean isCached(String key) {
        if (null != cache ) {
            return cache.isCached(key);
        }
        return false;
    }

    @Override
    public String getFilePath(String key) {
        if (null != cache) {
            return cache.getFilePath(key);
        }
        // Without an active map, an empty path is returned.
        return "";
    }

    @Override
    public void setItemStatus(final String key, final CacheItem.Status status) {
        if (null != cache) {
            cache.setItemStatus(key, status);
        }
    }

    /**
     * Spread the word about an error using a local broadcast
     * @param key the source of the error
     * @param message a human-friendly message
     */
    final void broadcastError(final String key, final String message) {
        // notify anyone paying attention
        Intent errorIntent = new Intent();
        // Carries both the message and the key in FILE, unlike broadcastGenericError.
        errorIntent.setAction("com.nordeto.musicofalbumtpain.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.nordeto.musicofalbumtpain.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.nordeto.musicofalbumtpain.extra.FILE", key);
        localBroadcast.sendBroadcast(errorIntent);

    }
    final void broadcastGenericError(){
        // notify anyone paying attention
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.nordeto.musicofalbumtpain.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is empty and there is no message, so receivers can tell this from a keyed error.
        errorIntent.putExtra("com.nordeto.musicofalbumtpain.extra.FILE", "");
        localBroadcast.sendBroadcast(errorIntent);

    }

    final void broadcastDownloaded(final String fileUri, final String filePath) {

        // notify anyone paying attention
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.nordeto.musicofalbumtpain.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.nordeto.musicofalbumtpain.extra.FROM_URI", fileUri);
        downloadedIntent.putExtra("com.nordeto.musicofalbumtpain.extra.TO_PATH", filePath);
        localBroadcast.sendBroadcast(downloadedIntent);

    }
    final void broadcastDeleted(final String fileUri, final String filePath) {

        // notify anyone paying attention
        Intent downloadedIntent = new Intent();
        // Uses the same FROM_URI and TO_PATH extras as the downloaded broadcast.
        downloadedIntent.setAction("com.nordeto.musicofalbumtpain.AudioCache.broadcast.DELETED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.nordeto.musicofalbumtpain.extra.FROM_URI", fileUri);
        downloadedIntent.putExtra("com.nordeto.musicofalbumtpain.extra.TO_PATH", filePath);
        localBroadcast.sendBroadcast(downloadedIntent);

    }
    final void broadcastCancelled(final String cacheFileName) {

        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.nordeto.musicofalbumtpain.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.nordeto.musicofalbumtpain.extra.FILENAME", cacheFileName);
        localBroadcast.sendBroadcast(cancelledIntent);

    }
    final void broadcastLoaded(final String cacheFileName) {
        // Notify anyone paying interest
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.nordeto.musicofalbumtpain.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.nordeto.musicofalbumtpain.extra.FILENAME", cacheFileName);
        localBroadcast.sendBroadcast(loadedIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained first, because the receivers below and every listener and broadcast depend on
        // it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        ConnectivityCheck.init(this);
        // Sets the static folder path shared by all maps to an "audio" folder inside the app's
        // private files directory.
        AudioCacheMap.folderPath = new File(getFilesDir(), "audio").getAbsolutePath();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Starting API level 26, notifications are assigned by category, or "channel".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the channel silent. It is hidden on the lock screen and shows
            // no badge, lights or vibration. The "audio_cache" id matches the one in
            // getNotificationBuilder.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // make sure that a cache is ready and at the ready
        if (null == cache || cache == AudioCacheMap.EMPTY) {
            // A null map or the EMPTY instance is replaced with a fresh map, so statusListener is
            // attached to a map owned by this service.
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;

        // Receiver for the completed download
        if (downloaderReceiver == null) {
            // Listens for all five FileDownloader actions that FileDownloaderReceiver branches on.
            IntentFilter downloaderFilter = new IntentFilter("com.nordeto.musicofalbumtpain.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.nordeto.musicofalbumtpain.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.nordeto.musicofalbumtpain.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.nordeto.musicofalbumtpain.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.nordeto.musicofalbumtpain.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // receiver for the completed save
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.nordeto.musicofalbumtpain.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.nordeto.musicofalbumtpain.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.nordeto.musicofalbumtpain.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, saverFilter);
                // Clears any saving name at registration, so startSaver does not skip the first
                // save.
                savingFileName = "";
            }
        }

        // receiver for the completed load
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.nordeto.musicofalbumtpain.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.nordeto.musicofalbumtpain.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.nordeto.musicofalbumtpain.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.nordeto.musicofalbumtpain.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
                // Clears any loading name at registration, so startLoader does not skip the first
                // load.
                loadingFileName = "";
            }
        }
        // receiver for the completed update
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.nordeto.musicofalbumtpain.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.nordeto.musicofalbumtpain.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.nordeto.musicofalbumtpain.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no reply reaches the service while it shuts down.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save starts after unregistering, so its SAVED reply is not handled here. startSaver
        // registers the map, which lets the saver reach it after cache is set to null.
        saveCurrent();

        if (null != cache) {
            // Detaching the listeners keeps a map that lives on in the static registry from
            // calling into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The START and SET_ITEM actions do nothing here. SAVE_CACHE and LOAD_CACHE fall back to
        // the current name when none is given, and DOWNLOAD and DELETE pass their extras to
        // download and deleteItem.
        String action = intent.getAction();
        if (action.equals("com.nordeto.musicofalbumtpain.AudioCache.action.START")) {

        } else if (action.equals("com.nordeto.musicofalbumtpain.AudioCache.action.SAVE_CACHE")) {
            // save the cache associated with the given key

            String cacheFileName = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.FILENAME");
            // nothing provided?
            if (null == cacheFileName || cacheFileName.length() == 0) {
                // use the name of the current cache

                if (null != currentFileName && currentFileName.length() > 0) {
                    cacheFileName = currentFileName;
                }
            }

            // With ONLY_IF_CHANGED set, a save is requested only if hasUnsavedChanges reports
            // changes after the last SAVED.
            boolean onlyIfChanged = intent.getBooleanExtra("com.nordeto.musicofalbumtpain.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasUnsavedChanges()) {
                requestSave(cacheFileName);
            }

        } else if (action.equals("com.nordeto.musicofalbumtpain.AudioCache.action.LOAD_CACHE")) {
            // load the cache associated with the given key

            String cacheFileName = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.FILENAME");
            // nothing provided?
            if (null == cacheFileName || cacheFileName.length() == 0) {
                // use the name of the current cache

                if (null != currentFileName && currentFileName.length() > 0) {
                    cacheFileName = currentFileName;
                }
            }

            startLoader(cacheFileName);

        } else if (action.equals("com.nordeto.musicofalbumtpain.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.nordeto.musicofalbumtpain.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.nordeto.musicofalbumtpain.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.nordeto.musicofalbumtpain.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordeto.musicofalbumtpain.extra.AUTOPLAY_INTENT");
            // The boolean result is not used; clients learn the outcome from the AudioCache
            // broadcasts.
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.nordeto.musicofalbumtpain.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.FROM_URI");
            deleteItem(url);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void setItemProgress(final String key, final int progress) {
        if (null != cache) {
            // Forwards to the active map; without one the call does nothing.
            cache.setItemProgress(key, progress);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind returns a new LocalBinder built around this service instance.
        return new LocalBinder<>(this);
    }
}
