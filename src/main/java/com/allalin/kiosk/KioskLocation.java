package com.allalin.kiosk;

import android.content.Context;

import com.allalin.androidreader.ReaderApplication;

/**
 * Where the kiosk keeps its issues: the app's external files folder, where the reader looks for them.
 */
public class KioskLocation {

    public static Context kioskActivity;

    public static String getKioskRootFolder() {
        return ReaderApplication.getAppContext().getExternalFilesDir(null).getAbsolutePath();
    }
}
