/*
 * The constants pair up by phase: loading, saving and expanding each have an in-progress state, a
 * success state and failure or cancel outcomes.
 */
package com.torvevio.simo.issaoui.app.ma;

/**
 * The status of {@link Audio236380_PlaylistManager}, stored by name in its preferences and sent
 * with its broadcasts.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
