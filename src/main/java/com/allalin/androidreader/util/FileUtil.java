/*
 * Turns a byte count into a short text with a binary unit from B up to TB, with at most one
 * decimal place.
 */
package com.allalin.androidreader.util;

import java.text.DecimalFormat;

/**
 * File size formatting for the log.
 */
public class FileUtil {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    // e.g. 1536 gives "1.5 KB".
    public static String formatFileSize(long bytes) {
        if (bytes <= 0) {
            return "0 B";
        }
        // The unit index is the whole part of log base 1024 of the size, capped at 4 so that
        // anything above that still shows in TB.
        int group = Math.min((int) (Math.log10(bytes) / Math.log10(1024)), UNITS.length - 1);
        return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, group)) + " " + UNITS[group];
    }
}
