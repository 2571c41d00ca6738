/*
 * Shows one alert when the open publication's data model number is higher than this reader
 * supports. didShow is shared static state, so the alert appears at most once until resetDidShow
 * is called. showVersionWarningIfNeeded needs the publication settings and the reader activity to
 * be set beforehand.
 */
package com.allalin.androidreader.util;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.staticlib.TwixlPublisherAPI;

/**
 * Warns once per reader activity when the publication uses a newer data model than this reader
 * knows.
 */
public class VersionUtil {

    // The newest publication data model this reader reads.
    private static final int SUPPORTED_DATA_MODEL = 3;

    private static boolean didShow = false;

    public static void showVersionWarningIfNeeded() {
        TMLog.ed(VersionUtil.class, "showVersionWarningIfNeeded");
        int dataModel = TwixlReaderAndroidActivity.publicationsettings.getDataModel();
        // E.g. a data model of 4 is above 3 and triggers the alert; a model of 3 or lower does
        // nothing.
        if (!didShow && dataModel > SUPPORTED_DATA_MODEL) {
            didShow = true;
            TMLog.w(VersionUtil.class, "Publication data model " + dataModel + " is newer than " + SUPPORTED_DATA_MODEL);
            TwixlReaderAndroidActivity activity = ReaderApplication.readeractivity;
            // The alert text contains the publisher API version.
            activity.showAlert(activity.getString(R.string.foundation_version_warning, TwixlPublisherAPI.VERSION), false);
        }
    }

    public static boolean isShowing() {
        return didShow;
    }

    public static void resetDidShow() {
        didShow = false;
    }

    public static String getTwixlPublisherBuild() {
        return TwixlPublisherAPI.BUILD;
    }
}
