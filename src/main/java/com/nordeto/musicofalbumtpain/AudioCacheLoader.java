/*
 * Runs on IntentService's worker thread, handling one request at a time. The map is registered
 * with AudioCacheService only when the whole file was read without an IOException. The reply's
 * action ends in the outcome, for example '...AudioCacheLoader.broadcast.LOADED'.
 */
package com.nordeto.musicofalbumtpain;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME into a new map, registers it under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras (MERGE_AND_DELETE among
 * them).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String cacheFileName = intent.getStringExtra("com.nordeto.musicofalbumtpain.extra.FILENAME");
        // getFileStreamPath resolves the name inside the app's private files folder and rejects
        // names containing a path separator.
        File file = getFileStreamPath(cacheFileName);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            // A map that fails mid-read is dropped without being registered, even though read may
            // already have filled part of it.
            AudioCacheMap map = new AudioCacheMap(null);
            try {
                map.read(file);
                AudioCacheService.registerCache(cacheFileName, map);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.nordeto.musicofalbumtpain.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers tell which file and which request this reply
        // answers.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
