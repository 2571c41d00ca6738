package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * The reader's app settings (share texts, analytics, edition, scroller), read from the app's settings file
 * assets/settings.properties; a missing key gives its default.
 */
public class Properties {

	private static final String SETTINGS_FILE = "settings.properties";

	private final java.util.Properties settings = new java.util.Properties();

	public Properties() {
		Context context = ReaderApplication.getAppContext();
		if (context != null) {
			try {
				InputStream in = context.getAssets().open(SETTINGS_FILE);
				try {
					settings.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				TMLog.e(getClass(), "Unable to read " + SETTINGS_FILE, e);
			}
		}
	}

	public boolean getAllowAppRating() {
		return Boolean.parseBoolean(settings.getProperty("allowAppRating", "false"));
	}

	public String getScrollerBackground() {
		return settings.getProperty("scrollerBackground", "#FFFFFF");
	}

	public String getAppType() {
		return settings.getProperty("appType", "");
	}

	public String getProductEdition() {
		return settings.getProperty("productEdition", "");
	}

	/** Milliseconds before the top bar hides. */
	public double getScrubberTimout() {
		return Double.parseDouble(settings.getProperty("scrubberTimeout", "5000"));
	}

	public String getShareTextAmazon() {
		return settings.getProperty("shareTextAmazon", "");
	}

	public String getShareTextGooglePlay() {
		return settings.getProperty("shareTextGooglePlay", "");
	}

	/** "App Icon" or "Issue Cover". */
	public String getShareType() {
		return settings.getProperty("shareType", "");
	}

	public String getAnalyticsKey() {
		return settings.getProperty("analyticsKey", "");
	}

	/** "Google" turns Google Analytics on. */
	public String getAnalyticsType() {
		return settings.getProperty("analyticsType", "");
	}
}
