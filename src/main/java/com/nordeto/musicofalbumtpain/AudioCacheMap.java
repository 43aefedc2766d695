/*
 * Records, per uri, where the downloaded file lives and whether it is complete, plus its status
 * and progress. Reads never create entries, while every setter goes through item() and so creates
 * one on first use. read and write share one record format, and merge folds another map into this
 * one. Marking an item incomplete can delete its file through FileOperationTask and report the
 * result.
 */
package com.nordeto.musicofalbumtpain;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file, keyed by uri. The map is shared with the saver, loader and updater
 * threads, so it is a ConcurrentHashMap.
 */
public class AudioCacheMap {

    interface DeleteResultListener {
        void onDeleteResult(String key, String filePath, boolean successful);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Folder of the downloaded files; AudioCacheService sets it under its files folder. */
    static volatile String folderPath = "";

    /**
     * Any thread may swap the listeners, so each user copies one into a local before the null
     * check; it can't turn null between the check and the call.
     */
    volatile AudioCacheApi.ItemStatusListener statusListener;
    volatile DeleteResultListener deleteListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String key) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so two threads creating the same key get
        // one CacheItem.
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    boolean isCached(String key) {
        return getFilePath(key).length() > 0;
    }

    boolean isComplete(String key) {
        return getCacheItem(key).complete;
    }

    String getFilePath(String key) {
        return getCacheItem(key).filePath;
    }

    void setFilePath(String key, String filePath) {
        item(key).filePath = filePath;
    }

    String getFolderPath() {
        return folderPath;
    }

    /** A path in the cache folder whose name is unique to the uri. */
    String makeFilePath(String uri) {
        // A name-based UUID from the uri's UTF-8 bytes, so a given uri always maps to the same
        // file name.
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(folderPath, name).getAbsolutePath();
    }

    CacheItem getCacheItem(String key) {
        // ConcurrentHashMap rejects null keys, hence the check. A null or unknown key yields
        // CacheItem.empty() and adds no entry.
        CacheItem cacheItem = key == null ? null : items.get(key);
        return cacheItem != null ? cacheItem : CacheItem.empty();
    }

    CacheItem.Status getItemStatus(String key) {
        return getCacheItem(key).status;
    }

    void setItemStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        AudioCacheApi.ItemStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    void setItemProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Marking an item incomplete deletes its file, if one is on disk, and tells the delete
     * listener how that went.
     */
    void setItemComplete(String key, boolean complete) {
        CacheItem cacheItem = item(key);
        cacheItem.complete = complete;
        // The path is read now, so the delete report names the file that existed at this call.
        final String path = cacheItem.filePath;
        if (!complete && path.length() > 0 && new File(path).exists()) {
            new FileOperationTask((success) -> {
                DeleteResultListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(key, path, success);
                }
            }).execute(path);
        }
    }

    /** Adds the other map's items that this one lacks or holds incomplete. */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem own = items.get(entry.getKey());
            // For example, if this map holds a as complete and b as incomplete, and other holds a,
            // b and c, then a stays while b and c are taken from other. The CacheItem objects are
            // shared, not copied.
            if (own == null || !own.complete) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Adds the items stored in a cache file: key, path and completeness of each. */
    void read(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            // Each record starts with true, and a false ends the file. A file that ends early
            // throws EOFException, with the earlier records already added.
            while (in.readBoolean()) {
                CacheItem cacheItem = item(in.readUTF());
                cacheItem.filePath = in.readUTF();
                cacheItem.complete = in.readBoolean();
            }
        }
    }

    void write(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(file)))) {
            // Iterating while other threads change the map never throws, but changes made during
            // the write may be missed.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeBoolean(true);
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().filePath);
                out.writeBoolean(entry.getValue().complete);
            }
            out.writeBoolean(false);
        }
    }
}
