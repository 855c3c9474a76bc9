package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

/** A playlist manager's progress; stored and broadcast by name, so the names are saved data. */
public enum PlaylistStatus {
    /**
     * Names, not ordinals, are stored and broadcast, so renaming a constant breaks saved and
     * received values.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
