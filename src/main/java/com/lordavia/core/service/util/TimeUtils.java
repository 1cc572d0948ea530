/*
 * Negative inputs are clamped to 0 before formatting, and both methods use Locale.US digits.
 */
package com.lordavia.core.service.util;

import java.util.Locale;

/** Times in milliseconds as the screens show them. */
public class TimeUtils {

    /** "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(long ms) {
        long seconds = Math.max(0, ms) / 1000;
        if (seconds >= 3600) {
            // 3725000 ms is 3725 s, shown as "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** A cue point, to the tenth of a second: "m:ss.t". */
    public static String formatCueTime(long ms) {
        long tenths = Math.max(0, ms) / 100;
        // 65432 ms is 654 tenths: 1 minute, 5 seconds and 4 tenths, so "1:05.4"; minutes never
        // roll over into hours.
        return String.format(Locale.US, "%d:%02d.%d", tenths / 600, tenths / 10 % 60, tenths % 10);
    }
}
