package com.allalin.androidreader.util;

import java.text.Normalizer;
import java.util.Locale;

/**
 * String helpers for link matching and identifiers.
 */
public class StringUtil {

    /**
     * Lower case, accents dropped, white space as "-", anything but letters, digits, "_" and "-"
     * removed; e.g. "Café Intro" gives "cafe-intro".
     */
    public static String slug(String input) {
        String noWhitespace = input.trim().replaceAll("\\s+", "-");
        // NFD splits an accented letter into its base letter and a combining mark, and the next
        // step removes the mark.
        String normalized = Normalizer.normalize(noWhitespace, Normalizer.Form.NFD);
        // Java's \w is ASCII only by default, so letters outside a-z are dropped as well.
        return normalized.replaceAll("[^\\w-]", "").toLowerCase(Locale.ENGLISH);
    }

    /**
     * null, and values outside the int range, give false.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Drops the dot that hides a kiosk issue's folder, e.g. ".issue1/publication/" gives
     * "issue1/publication/".
     */
    public static String removeHiddenInfo(String path) {
        // Removes every leading dot, so "..x/" gives "x/".
        return path.replaceFirst("^\\.+", "");
    }
}
