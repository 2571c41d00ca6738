package com.allalin.kiosk.utils;

import android.content.pm.ApplicationInfo;

import com.allalin.androidreader.ReaderApplication;

/**
 * Debug mode is on for a debuggable build of the app.
 */
public class DebugUtil {

    /**
     * Reads the flag at each call, so a flag changed at runtime is seen.
     */
    public static boolean isDebugMode() {
        return (ReaderApplication.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
