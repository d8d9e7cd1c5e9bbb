/*
 * Declares what screens and AudioService call on the bound offline cache, with every track keyed
 * by its URL. It covers per-track status, index and flag setters, starting, cancelling and
 * deleting downloads, and queries of tracked or cached state, path and name. It also chooses,
 * merges and deletes the cache file in use.
 */
package com.fenmevel.latihanyasin;

import android.app.PendingIntent;

/**
 * What callers bound to AudioCacheService use of it.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap calls this only when a key's status actually changes, not when the same status
     * is set again.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemStatus(String key, CacheItem.Status status);

    void setItemStatusAt(String key, int index, CacheItem.Status status);

    void setItemIndex(String key, int index);

    void setItemFlag(String key, boolean flag);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    boolean downloadItem(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemName(String key);

    void setCurrentFile(String filename);

    void mergeAndDelete(String filename);
}
