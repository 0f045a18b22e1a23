package com.bririvia.djtemolla;

/**
 * Told of every status change of a cached item.
 */
public interface CacheListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
