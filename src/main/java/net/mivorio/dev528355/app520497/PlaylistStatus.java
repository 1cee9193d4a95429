/*
 * Loading, expanding and saving each have an in-progress value and outcomes; UNKNOWN belongs to no
 * phase.
 */
package net.mivorio.dev528355.app520497;

/** What a PlaylistManager last did with its playlist; the managers keep it in SharedPreferences. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
