/*
 * Reports reading activity in two ways: a local broadcast with action "tm-analytics" whose extras
 * describe a view or a session, and Google Analytics screen views or events when the properties
 * name the Google type and carry a key. initAnalytics must run first, because it stores the
 * Activity that every broadcast and the GoogleAnalytics instance need. The Activity, the
 * GoogleAnalytics instance and the tracker are static and shared by all calls, and each is created
 * once and then reused. The onStart/onStop pairs bracket a reading session: they send the session
 * broadcasts and report activity start and stop to Google.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Properties;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.util.StringUtil;

public class Analytics {

    /**
     * Compared with properties.getAnalyticsType(); Google hits are sent only when the two are
     * equal.
     */
    public static final String GOOGLE_ANALYTICS = "Google";

    /**
     * Extra keys for the broadcasts. The methods below pass the same text as literals, so a
     * renamed constant would not change the extras that are sent.
     */
    public static final String ISSUE_IDENTIFIER = "issue_identifier";
    public static final String PAGE_NUMBER = "page_number";
    public static final String TRACKING_TYPE = "tracking_type";
    public static final String TRACKING_TRACK_VIEW = "track_view";
    public static final String TRACKING_TRACK_SESSION = "track_session";
    public static final String VIEW_TYPE = "view_type";
    public static final String PUBLICATION_NAME = "publication_name";
    public static final String ARTICLE_NAME = "article_name";
    public static final String ORIENTATION = "orientation";
    public static final String SESSION_STATUS = "session_status";
    public static final String SESSION_START = "session_start";
    public static final String SESSION_END = "session_end";

    public static final String ASSET = "asset";
    /**
     * Action of every broadcast Intent that this class sends.
     */
    public static final String TM_ANALYTICS_SCHEME = "tm-analytics";
    private static final Properties properties = new Properties();
    /**
     * Set by initAnalytics. While it is null, all broadcasts are skipped silently.
     */
    private static Activity mActivity;
    // GOOGLE
    private static GoogleAnalytics googleAnalytics;
    private static Tracker googleTracker;

    /**
     * The Activity is stored before the configuration check, so broadcasts still work when Google
     * is not configured. The method returns early when the key is null or empty, or the type is
     * not Google.
     */
    public static void initAnalytics(final Activity activity) {
        TMLog.ed(Analytics.class, "initAnalytics");
        mActivity = activity;

        if (properties.getAnalyticsKey() == null || properties.getAnalyticsKey().isEmpty() || (!properties.getAnalyticsType().equals(GOOGLE_ANALYTICS))) {
            return;
        }

        initGoogleAnalyticsInstance();
        initGoogleTracker();

        PackageInfo pInfo = null;
        try {
            pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            TMLog.e(Analytics.class, e);
        }
        // Falls back to version 1 when the package lookup fails; a versionCode of 42 is sent as "v
        // 42".
        int versionCode = pInfo == null ? 1 : pInfo.versionCode;
        googleTracker.set("Application Version", "v " + versionCode);


        String appName = mActivity.getResources().getString(R.string.app_name);
        googleTracker.set("Application Name", appName);
    }

    /**
     * Broadcast only, with no Google hit and no key check. The page index goes out both as number
     * and text, so page 3 gives article_name "3".
     */
    public static void trackPdfPageView(String issueIdentifier, int pageIdx, boolean isPortrait, String pdfname) {
        String orientation = isPortrait ? "portrait" : "landscape";
        Intent i = new Intent(TM_ANALYTICS_SCHEME);
        i.putExtra("tracking_type", TRACKING_TRACK_VIEW);
        i.putExtra("view_type", ViewType.PAGE.get());
        i.putExtra("publication_name", pdfname);
        i.putExtra("article_name", String.valueOf(pageIdx));
        i.putExtra("orientation", orientation);
        i.putExtra("page_number", pageIdx);
        i.putExtra("issue_identifier", issueIdentifier);

        if (mActivity != null) LocalBroadcastManager.getInstance(mActivity).sendBroadcast(i);
    }


    /**
     * asset[0] is the category and asset[1] the name, so a non-empty array needs at least two
     * entries. With no assets, pageAction chooses PAGE or ARTICLE. A missing key stops both the
     * Google hit and the broadcast.
     */
    public static void trackPageView(boolean pageAction, String... asset) {
        TMLog.ed(Analytics.class, "trackPageView");

        if (properties.getAnalyticsKey() == null || properties.getAnalyticsKey().isEmpty()) {
            return;
        }

        String orientation;

        if (TwixlReaderAndroidActivity.isPortrait) {
            orientation = "portrait";
        } else {
            orientation = "landscape";
        }

        ViewType viewType;

        String assetCategory = null;
        String assetAction = null;
        String assetLabel = null;

        if (asset.length > 0) {
            viewType = ViewType.ASSET;

            assetCategory = asset[0];

            if (assetCategory.equals("multistate")) {
                // A multistate name "menu/open" gives action "menu" and label "open"; without a
                // slash the label stays null.
                String[] assetNameSplitted = asset[1].split("/");
                assetAction = assetNameSplitted[0];
                if (assetNameSplitted.length > 1) {
                    assetLabel = assetNameSplitted[1];

                }
            } else {
                assetAction = asset[1];
            }
        } else if (pageAction) {
            viewType = ViewType.PAGE;
        } else {
            viewType = ViewType.ARTICLE;
        }

        String articleName = TwixlReaderAndroidActivity.articles.get(ReaderApplication.currentArticle).getName();

        if (TwixlReaderAndroidActivity.publicationsettings.isHorizontalOnly()) {
            // In horizontal-only publications the last five characters are dropped, so a
            // 12-character name keeps its first 7.
            articleName = articleName.substring(0, articleName.length() - 5);
        }

        int pageNumber = ReaderApplication.getCurrentPagePosition();

        String publicationName = TwixlReaderAndroidActivity.publicationsettings.getName();

        // Publication "Mag", article "Intro", portrait, page 2 and assets {"video","clip1"} give
        // "/Mag/Intro/portrait/2/video/clip1"; with no assets the path ends at "/2".
        String logEvent = "/" + publicationName + "/" + articleName + "/" + orientation + "/" + pageNumber + getAssetLogString(asset, true);

        logEventToThirdPartyAnalytics(logEvent, viewType, assetCategory, assetAction, assetLabel);

        Intent i = new Intent(TM_ANALYTICS_SCHEME);
        i.putExtra("tracking_type", TRACKING_TRACK_VIEW);
        i.putExtra("view_type", viewType.get());
        i.putExtra("publication_name", publicationName);
        i.putExtra("article_name", articleName);
        i.putExtra("orientation", orientation);
        i.putExtra("page_number", pageNumber);
        // The broadcast form uses dots and no leading slash, e.g. "video.clip1", and is empty when
        // there are no assets.
        i.putExtra("asset", getAssetLogString(asset, false));
        // Removes "/publication/" from the current subPath and passes the rest through
        // StringUtil.removeHiddenInfo; the session broadcasts use the same rule.
        String issueIdentifier = StringUtil.removeHiddenInfo(ReaderApplication.subPath.replace("/publication/", ""));
        i.putExtra("issue_identifier", issueIdentifier);

        if (mActivity != null) LocalBroadcastManager.getInstance(mActivity).sendBroadcast(i);
    }

    /**
     * With log true, an empty array gives "" and {"a","b"} gives "/a/b". With log false, {"a","b"}
     * gives "a.b", and an empty array also gives "".
     */
    private static String getAssetLogString(String[] assetNames, boolean log) {
        TMLog.ed(Analytics.class, "getAssetLogString");
        return log ? assetNames.length == 0 ? "" : assembleAssetLogstring(assetNames, "/", "/") : assembleAssetLogstring(assetNames, "", ".");
    }

    /**
     * Puts the divider between names but not after the last, so the prefix appears only once at
     * the front.
     */
    private static String assembleAssetLogstring(String[] assetNames, String beginString, String divider) {
        TMLog.ed(Analytics.class, "assembleAssetLogstring");

        for (int i = 0; i < assetNames.length; i++) {
            String asset = assetNames[i];
            beginString += asset;
            beginString += (i == assetNames.length - 1) ? "" : divider;
        }

        return beginString;
    }

    /**
     * Asset views become event hits with category, action and label. Other views set the tracker's
     * screen name to the event path and send a screen view.
     */
    private static void logEventToThirdPartyAnalytics(String event, ViewType viewType, String assetCategory, String assetAction, String assetLabel) {
        TMLog.ed(Analytics.class, "logEventToThirdPartyAnalytics");

        // Library apps and apps without a key or of another analytics type send no Google hits.
        if (ReaderApplication.appType == Publication.Type.library || TextUtils.isEmpty(properties.getAnalyticsKey()) || !properties.getAnalyticsType().equals(GOOGLE_ANALYTICS)) {
            return;
        }

        TMLog.i(Analytics.class, "Google Screen View: " + event);

        // Creates the tracker from googleAnalytics, which initAnalytics or onStart sets up.
        initGoogleTracker();

        if (viewType == ViewType.ASSET) {
            googleTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(assetCategory)
                    .setAction(assetAction)
                    .setLabel(assetLabel)
                    .build());
        } else {
            googleTracker.setScreenName(event);
            googleTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    private static void initGoogleTracker() {
        TMLog.ed(Analytics.class, "initGoogleTracker");
        if (googleTracker != null) {
            return;
        }
        googleTracker = googleAnalytics.newTracker(properties.getAnalyticsKey());
    }

    /**
     * Empty lifecycle hooks; sessions are reported by onStart and onStop.
     */
    public static void onResume() {
    }

    public static void onPause() {
    }

    /**
     * session_status is session_start or session_end. Nothing is sent before initAnalytics has
     * stored an Activity.
     */
    private static void sendPlatformSessionBroadcast(boolean sessionStart, String issueIdentifier) {
        TMLog.ed(Analytics.class, "sendPlatformSessionBroadcast");

        if (mActivity != null) {
            Intent i = new Intent();
            i.setAction(Analytics.TM_ANALYTICS_SCHEME);
            i.putExtra("tracking_type", Analytics.TRACKING_TRACK_SESSION);
            i.putExtra("session_status", sessionStart ? Analytics.SESSION_START : Analytics.SESSION_END);
            i.putExtra("issue_identifier", issueIdentifier);

            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(i);
        }
    }

    /**
     * The session-end broadcast is sent before the Google check, so it goes out for library apps
     * too. dispatchLocalHits sends queued hits at stop.
     */
    public static void onStop() {
        TMLog.ed(Analytics.class, "onStop");
        sendPlatformSessionBroadcast(false, StringUtil.removeHiddenInfo(ReaderApplication.subPath.replace("/publication/", "")));

        if (ReaderApplication.appType == Publication.Type.library || !properties.getAnalyticsType().equals(GOOGLE_ANALYTICS) || googleAnalytics == null) {
            return;
        }

        googleAnalytics.reportActivityStop(mActivity);
        googleAnalytics.dispatchLocalHits();
    }

    /**
     * Same as onStop, except that the caller supplies the issue identifier for a PDF.
     */
    public static void onPdfStop(String issueIdentifier) {
        TMLog.ed(Analytics.class, "onStop");
        sendPlatformSessionBroadcast(false, issueIdentifier);

        if (ReaderApplication.appType == Publication.Type.library || !properties.getAnalyticsType().equals(GOOGLE_ANALYTICS) || googleAnalytics == null) {
            return;
        }

        googleAnalytics.reportActivityStop(mActivity);
        googleAnalytics.dispatchLocalHits();
    }

    /**
     * Unlike onStop, this creates the GoogleAnalytics instance when it is missing. It does not
     * check the key.
     */
    public static void onStart() {
        TMLog.ed(Analytics.class, "onStart");
        sendPlatformSessionBroadcast(true, StringUtil.removeHiddenInfo(ReaderApplication.subPath.replace("/publication/", "")));

        if (ReaderApplication.appType == Publication.Type.library || !properties.getAnalyticsType().equals(GOOGLE_ANALYTICS)) {
            return;
        }

        initGoogleAnalyticsInstance();

        googleAnalytics.reportActivityStart(mActivity);
        googleAnalytics.dispatchLocalHits();
    }


    /**
     * PDF counterpart of onStart, using the issue identifier the caller supplies.
     */
    public static void onPdfStart(String issueIdentifier) {
        TMLog.ed(Analytics.class, "onStart");
        sendPlatformSessionBroadcast(true, issueIdentifier);

        if (ReaderApplication.appType == Publication.Type.library || !properties.getAnalyticsType().equals(GOOGLE_ANALYTICS)) {
            return;
        }

        initGoogleAnalyticsInstance();

        googleAnalytics.reportActivityStart(mActivity);
        googleAnalytics.dispatchLocalHits();
    }

    /**
     * Creates the single shared instance on first use. setLocalDispatchPeriod takes seconds.
     */
    private static void initGoogleAnalyticsInstance() {
        TMLog.ed(Analytics.class, "initGoogleAnalyticsInstance");

        if (googleAnalytics != null) {
            return;
        }
        googleAnalytics = GoogleAnalytics.getInstance(mActivity);
        googleAnalytics.setLocalDispatchPeriod(21);
    }

    /**
     * Each value's text is sent as the view_type extra.
     */
    public enum ViewType {
        ARTICLE("article"),
        PAGE("page"),
        ASSET("asset");
        String type;

        ViewType(String type) {
            this.type = type;
        }

        public String get() {
            return type;
        }
    }

}
