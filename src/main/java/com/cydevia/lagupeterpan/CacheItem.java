/*
 * Mutable state of one cached URL; a new item is READY, with an empty path, no file and progress
 * 0.
 */
package com.cydevia.lagupeterpan;

/**
 * One cached URL of an AudioCacheMap.
 */
final class CacheItem {

    enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** Where the file is, or goes while it downloads */
    String path = "";
    /** The file is on disk */
    boolean flag;
    CacheStatus status = CacheStatus.READY;
    int progress;

    static CacheItem empty() {
        // Returns a new object on every call, so changing it affects no other caller.
        return new CacheItem();
    }
}
