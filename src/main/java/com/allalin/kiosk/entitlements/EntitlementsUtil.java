/*
 * Builds entitlements server URLs from the configured base URL. The configured style decides
 * whether the action is added as a path segment or as a do= query parameter. An optional key is
 * added as a query parameter.
 */
package com.allalin.kiosk.entitlements;

import android.net.Uri;

import com.allalin.androidreader.extra.PlistProperties;

/**
 * URLs of the entitlements server: style "path" gives {url}/{action}?key=value, any other style
 * {url}?do={action}&key=value.
 */
public class EntitlementsUtil {

    public static String urlForAction(String action) {
        return urlForAction(action, null, null);
    }

    public static String urlForAction(String action, String key, String value) {
        Uri.Builder builder = Uri.parse(PlistProperties.getEntitlementsUrl()).buildUpon();
        // The style is compared ignoring case; a null or any other style selects the query form.
        if ("path".equalsIgnoreCase(PlistProperties.getEntitlementsUrlStyle())) {
            builder.appendPath(action);
        } else {
            builder.appendQueryParameter("do", action);
        }
        if (key != null) {
            // A null value still adds the key, empty: token null gives "&token=".
            builder.appendQueryParameter(key, value == null ? "" : value);
        }
        return builder.build().toString();
    }
}
