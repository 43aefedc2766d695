/*
 * Runs on the IntentService worker thread, one request at a time. It looks up the map that
 * AudioCacheService keeps in memory under the requested name and writes it to the app's private
 * file of the same name. It then reports the outcome by local broadcast, whose action is a fixed
 * prefix followed by the result word.
 */
package com.nordeto.musicofalbumtpain;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to the private file of that name, then broadcasts
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String cacheFileName = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(cacheFileName);
        // Starts as ERROR, so a name with no registered cache and a failed write both produce the
        // same reply; only a finished write turns it into SAVED.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(cacheFileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.nordeto.musicofalbumtpain.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra, FILENAME included, is copied onto the reply, so a receiver can tell
        // which save it answers.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
