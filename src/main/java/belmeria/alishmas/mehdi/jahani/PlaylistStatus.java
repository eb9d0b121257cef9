/*
 * Three phases, loading, expanding and saving, each with a running value followed by its outcomes;
 * UNKNOWN stands apart from them.
 */
package belmeria.alishmas.mehdi.jahani;

/**
 * What Audio180840_PlaylistManager is doing, or how its last task ended.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
