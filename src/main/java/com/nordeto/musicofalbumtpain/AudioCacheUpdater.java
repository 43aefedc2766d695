/*
 * Records one finished download in a named cache file, on the IntentService worker thread. It
 * edits the map that AudioCacheService holds under that name when there is one; otherwise it reads
 * the file into a new map. It writes the result back and replies by local broadcast. Every request
 * that throws no IOException ends in a write.
 */
package com.nordeto.musicofalbumtpain;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the active one: marks KEY complete at PATH
 * in the cache AUDIO_CACHE_FILENAME, saves that cache, then broadcasts SAVED or ERROR with the
 * request's extras (AUTOPLAY and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String cacheFileName = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.KEY");
        String path = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.PATH");
        // Starts as SAVED, unlike AudioCacheSaver, because every path here ends in a write. A
        // failed read or a failed write switches it to ERROR.
        String result = "SAVED";
        try {
            File file = getFileStreamPath(cacheFileName);
            AudioCacheMap map = AudioCacheService.getCache(cacheFileName);
            // When no cache is registered under this name, the record goes into a new map. That
            // map is filled from the file only if the file exists, so a missing file is not an
            // error.
            if (map == null) {
                map = new AudioCacheMap(null);
                if (file.exists()) {
                    map.read(file);
                }
            }
            // The path and the complete flag are both set before the single write, so the written
            // file never holds the item as complete without its path.
            map.setFilePath(key, path);
            map.setItemComplete(key, true);
            map.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.nordeto.musicofalbumtpain.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY and PATH ride along with the other extras, so a listener can tell which download was
        // recorded.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
