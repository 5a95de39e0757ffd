/*
 * Cache operations, each keyed by the item's URL, that AudioCacheService exposes to bound callers;
 * the per-URL setters and getters match those of AudioCacheMap.
 */
package com.cydevia.lagupeterpan;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to those who bind it.
 */
interface AudioCacheApi {

    /**
     * AudioCacheMap calls this after each setStatus and setProgressStatus, outside its lock.
     */
    interface StatusListener {
        void onStatusChanged(String from_url, CacheItem.CacheStatus status);
    }

    void setItemFlag(String from_url, boolean flag);

    void setItemStatus(String from_url, CacheItem.CacheStatus status);

    void setItemProgress(String from_url, int progress);

    void setItemStatusProgress(String from_url, int progress, CacheItem.CacheStatus status);

    String getCacheDirectory();

    CacheItem getItem(String from_url);

    boolean hasItem(String from_url);

    boolean isCached(String from_url);

    String getItemPath(String from_url);

    String getItemFileName(String from_url);

    boolean download(String from_url);

    boolean startDownload(String from_url, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent);

    boolean deleteCached(String from_url);
}
