package com.ixlerel.dev380605.app968673;

import java.util.Locale;

/**
 * Formats a play position in milliseconds as "m:ss".
 */
public final class TimeFormatter {
    public static String format(int millis) {
        // Negative input shows 0:00; 125000 gives 2:05 and 3600000 gives 60:00.
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
