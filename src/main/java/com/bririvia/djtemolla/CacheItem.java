package com.bririvia.djtemolla;

/**
 * One cached track: the name of its file in the cache directory, whether that file has been
 * downloaded, the state of its download and how far it has got.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    /**
     * What the cache answers for a key that it does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
