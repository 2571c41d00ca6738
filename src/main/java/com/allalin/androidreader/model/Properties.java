package com.allalin.androidreader.model;

import com.allalin.androidreader.extra.PlistProperties;

/**
 * The reader's app settings (share texts, analytics, edition, scroller), from the app's settings file.
 */
public class Properties {

    public boolean getAllowAppRating() {
        return Boolean.parseBoolean(PlistProperties.get("allowAppRating"));
    }

    public String getScrollerBackground() {
        return PlistProperties.get("scrollerBackground");
    }

    public String getAppType() {
        return PlistProperties.get("appType");
    }

    public String getProductEdition() {
        return PlistProperties.get("productEdition");
    }

    /** Milliseconds before the top bar hides. */
    public double getScrubberTimout() {
        return Double.parseDouble(PlistProperties.get("scrubberTimeout"));
    }

    public String getShareTextAmazon() {
        return PlistProperties.get("shareTextAmazon");
    }

    public String getShareTextGooglePlay() {
        return PlistProperties.get("shareTextGooglePlay");
    }

    /** "App Icon" or "Issue Cover". */
    public String getShareType() {
        return PlistProperties.get("shareType");
    }

    public String getAnalyticsKey() {
        return PlistProperties.get("analyticsKey");
    }

    /** "Google" turns Google Analytics on. */
    public String getAnalyticsType() {
        return PlistProperties.get("analyticsType");
    }
}
