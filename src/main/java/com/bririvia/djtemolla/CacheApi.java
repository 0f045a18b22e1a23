/*
 * The calls that a screen bound to AudioCacheService makes on the cache, keyed by track URL.
 */
package com.bririvia.djtemolla;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache.
 */
public interface CacheApi {
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    /**
     * showTrackInfo treats a false return as a failed fetch.
     */
    boolean downloadItem(String key);

    void cancelDownload(String key);

    boolean deleteCacheItem(String key);

    CacheItem getCacheItem(String key);

    boolean isPlayable(String key);

    boolean isCached(String key);

    String getCachePath(String key);

    String getCacheFileName(String key);

    String getCacheDirectory();

    void updateItemProgress(String key, int progress);

    void updateItemWithStatus(String key, int progress, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    /**
     * Screens pass their class's simple name plus ".cache", so each screen works in its own cache.
     */
    void setCurrentCache(String key);

    void loadPendingCache(String key);
}
