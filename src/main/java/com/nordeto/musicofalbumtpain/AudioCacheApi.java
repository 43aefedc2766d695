/*
 * Cache operations keyed by the uri string that AudioActivity passes as item.url. An
 * ItemStatusListener hears of each status change together with the key it belongs to.
 */
package com.nordeto.musicofalbumtpain;

/**
 * What a client of the audio cache may ask of the active cache.
 */
public interface AudioCacheApi {

    interface ItemStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean enqueueDownload(String url);

    void cancelDownload(String key);

    CacheItem getCacheItem(String key);

    boolean isComplete(String key);

    void setItemComplete(String key, boolean complete);

    boolean isCached(String key);

    String getFilePath(String key);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int progress);
}
