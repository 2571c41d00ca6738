/*
 * Holds the app's settings, loaded lazily from the asset settings.properties on the first get call
 * that has an application context and then cached in a static field. Every key is served as a
 * string, with "" for a missing key. The boolean getters parse that string, so any value other
 * than "true" in any letter case reads false. The version getters do not use the file: they read
 * the installed package info or the constants of TwixlPublisherAPI.
 */
package com.allalin.androidreader.extra;

import android.content.Context;
import android.content.pm.PackageManager;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.staticlib.TwixlPublisherAPI;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read once from assets/settings.properties. Before the application context
 * exists every value reads as empty (flags false). No TMLog.ed here: TMLog.ed asks
 * extentedLogging().
 */
public class PlistProperties {

    private static final String SETTINGS_FILE = "settings.properties";

    /**
     * Null until the first load; once set it is never reloaded, so a failed read leaves an empty
     * set and every key then reads "".
     */
    private static Properties settings = null;

    public static String get(String key) {
        if (settings == null) {
            Context context = ReaderApplication.getAppContext();
            if (context == null) {
                // Nothing is cached here, so a later call made once the context exists still loads
                // the file.
                return "";
            }
            // The file is read into a local object, and settings is assigned only after reading
            // ends, whether or not it succeeded.
            Properties loaded = new Properties();
            try {
                InputStream in = context.getAssets().open(SETTINGS_FILE);
                try {
                    loaded.load(in);
                } finally {
                    // The stream is closed even when load throws, and the IOException is then
                    // logged by the outer catch.
                    in.close();
                }
            } catch (IOException e) {
                TMLog.e(PlistProperties.class, "Unable to read " + SETTINGS_FILE, e);
            }
            settings = loaded;
        }
        // A missing key yields "" rather than null, so callers can compare against the empty
        // string.
        return settings.getProperty(key, "");
    }

    public static String getNavigationBarBackgroundColor() {
        return get("navigationBarBackgroundColor");
    }

    public static String getNavigationBarForegroundColor() {
        return get("navigationBarForegroundColor");
    }

    public static String getStoreTextColor() {
        return get("storeTextColor");
    }

    public static boolean showInteractiveElements() {
        // Boolean.parseBoolean gives true for "true" or "TRUE" and false for "yes", "1" or "".
        return Boolean.parseBoolean(get("showInteractiveElements"));
    }

    public static boolean extentedLogging() {
        return Boolean.parseBoolean(get("extendedLogging"));
    }

    public static String getServerUrl() {
        return get("serverUrl");
    }

    public static String getReportAProblemUrl() {
        return get("reportAProblemUrl");
    }

    public static String getEntitlementsUrl() {
        return get("entitlementsUrl");
    }

    public static String getEntitlementsUrlStyle() {
        return get("entitlementsUrlStyle");
    }

    public static boolean isEntitlementsRequired() {
        return Boolean.parseBoolean(get("entitlementsRequired"));
    }

    public static String getAppKey() {
        return get("appKey");
    }

    public static String getPublicKey() {
        return get("publicKey");
    }

    public static String getTwixlUuid() {
        return get("twixlUuid");
    }

    // The versionName of the installed package.
    public static String getAppVersion() {
        Context context = ReaderApplication.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the exception is logged and "" is returned, as for a
            // missing setting.
            TMLog.e(PlistProperties.class, e);
            return "";
        }
    }

    public static String getTwixlPublisherVersion() {
        return TwixlPublisherAPI.VERSION;
    }

    public static String getTwixlPublisherBuild() {
        return TwixlPublisherAPI.BUILD;
    }
}
