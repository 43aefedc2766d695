/*
 * Holds one cache record per url. The fields are volatile, so one thread can read status and
 * progress while another updates them. A new item starts with an empty path, incomplete, READY and
 * progress 0.
 */
package com.nordeto.musicofalbumtpain;

/**
 * One cached file: where it is stored, whether it is fully downloaded, and what is happening to it.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    volatile String filePath = "";
    volatile boolean complete;
    volatile Status status = Status.READY;
    volatile int progress;

    /** An item that is not in any cache. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
