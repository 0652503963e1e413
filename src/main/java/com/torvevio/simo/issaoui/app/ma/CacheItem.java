/*
 * Holds the mutable state of one track's cached copy, with a status drawn from DownloadStatus; a
 * single shared instance stands in for tracks that have no record.
 */
package com.torvevio.simo.issaoui.app.ma;

/**
 * The record of one track's offline copy: where it is stored, how far it got and its status.
 */
public class CacheItem {

    public enum DownloadStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Never replaced; its fields start at path "", progress 0, not downloaded and NONE.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * The path of the copy; "" until a download is started.
     */
    public String path = "";

    /**
     * The playback progress kept for the track; the context menu resets it to 0.
     */
    public int progress;

    /**
     * True once the copy has been written completely.
     */
    public boolean downloaded;

    public DownloadStatus status = DownloadStatus.NONE;

    /**
     * The shared item returned for a uri that has no record.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
