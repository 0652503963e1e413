/*
 * Callback interface for status changes, keyed by the track's uri.
 */
package com.torvevio.simo.issaoui.app.ma;

/**
 * Told when the download status of a cached item changes.
 */
public interface CacheListener {

    void onStatusChanged(String uri, CacheItem.DownloadStatus status);
}
