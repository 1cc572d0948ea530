/*
 * Both methods build display strings; Locale.US keeps the decimal point a dot.
 */
package com.lordavia.core.service.util;

import java.util.Locale;

/** Sizes and durations as the lists show them. */
public class FormatUtils {

    /** Bytes as "B", "KB", "MB" or "GB" with one decimal. */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB"};
        double size = bytes / 1024.0;
        int unit = 0;
        // Stops at GB: 1536 bytes give "1.5 KB", 1023 give "1023 B", and anything beyond GB stays
        // in GB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /** A duration in milliseconds as whole seconds followed by the given unit, e.g. "95s". */
    public static String formatDuration(long ms, String unit) {
        // Integer division drops the remainder: 1999 ms with unit "s" gives "1s".
        return ms / 1000 + unit;
    }
}
