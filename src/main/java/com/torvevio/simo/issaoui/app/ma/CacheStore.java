/*
 * Declares the lookup and update calls for per-uri cache records; the getters fall back to empty
 * values, not null, when a uri has no record.
 */
package com.torvevio.simo.issaoui.app.ma;

import com.torvevio.simo.issaoui.app.ma.CacheItem.DownloadStatus;

/**
 * The records of the offline copies, one {@link CacheItem} per track uri. AudioCacheService
 * forwards every call to its current store, an {@link AudioCacheMap}.
 */
public interface CacheStore {

    /**
     * The item of the uri, or {@link CacheItem#empty()} when there is none.
     */
    CacheItem getItem(String uri);

    /**
     * The directory the cached copies are written to.
     */
    String getCacheDirectory();

    /**
     * The listener told of every status change; null for none.
     */
    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    /**
     * Sets the item's progress and its status together in one call.
     */
    void setItemStatus(String uri, int progress, DownloadStatus downloadStatus);

    void setStatus(String uri, DownloadStatus downloadStatus);

    /**
     * Records where the uri's copy is stored; createPath gives the path that a new copy is written
     * to.
     */
    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    /**
     * True when any record exists for the uri, whereas isCached asks for a copy recorded as
     * downloaded.
     */
    boolean hasItem(String uri);

    /**
     * True when the item of the uri is recorded as downloaded.
     */
    boolean isCached(String uri);

    /**
     * The status of the item, {@link DownloadStatus#NONE} when there is none.
     */
    DownloadStatus getStatus(String uri);

    /**
     * The path stored on the item, "" when there is none.
     */
    String getPath(String uri);

    /**
     * The name of the file at the stored path, "" when there is none.
     */
    String getFileName(String uri);

    /**
     * The path a copy of the uri is written to: the cache directory and a name made from the uri.
     */
    String createPath(String uri);
}
