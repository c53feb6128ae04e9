package com.ixlerel.dev380605.app968673;

/**
 * Status of a playlist manager, stored by name in its preferences and sent with its broadcasts.
 */
public enum LoadStatus {
    /**
     * Stored by name: renaming a constant makes previously stored values stop matching.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
