/*
 * Chooses between streaming and downloading before playing for remote tracks.
 */
package com.torvevio.simo.issaoui.app.ma;

/**
 * How the player gets remote audio: streamed as it plays, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
