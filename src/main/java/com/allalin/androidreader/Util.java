/*
 * Collects stateless helpers; apart from the colour and hit test maths they read the static state
 * of the reader activity and application: the portrait flag, the publication's orientation setting
 * and the article list.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;

/**
 * Static helpers of the reader: colours, pages per orientation, hit tests, network, rotation, HTTP.
 */
public class Util {

	/**
	 * A colour "#RRGGBB" or "#AARRGGBB" (the "#" may be left out), its alpha multiplied by opacity
	 * (0 to 1).
	 */
	public static int getColorFromStringWithOpacity(String color, double opacity) {
		TMLog.ed(Util.class, "getColorFromStringWithOpacity");
		// Example: "80FF0000" with opacity 0.5 becomes "#80FF0000", alpha round(128 * 0.5) = 64;
		// "FF0000" has alpha 255 and gives 128. Color.parseColor() throws IllegalArgumentException
		// for strings it cannot parse.
		int c = Color.parseColor(color.startsWith("#") ? color : "#" + color);
		int alpha = (int) Math.round(Color.alpha(c) * opacity);
		return Color.argb(alpha, Color.red(c), Color.green(c), Color.blue(c));
	}

	public static ArrayList<Page> getCorrectPages(Article article) {
		// Chosen by the activity's static portrait flag, not by reading the current configuration.
		return TwixlReaderAndroidActivity.isPortrait ? article.getPortraitPages() : article.getLandscapePages();
	}

	/**
	 * Height comes before width in the parameters; edges count as hits, so left 10 and w 20 accept
	 * x from 10 to 30.
	 */
	public static boolean tapAreaCheck(double x, double y, double left, double top, double h, double w) {
		return x >= left && x <= left + w && y >= top && y <= top + h;
	}

	public static boolean hasNetworkConnection(Context c) {
		TMLog.ed(Util.class, "hasNetworkConnection");
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as no connection.
		return ni != null && ni.isConnected();
	}

	// Keeps the orientation the screen has now.
	public static void lockRotation(Activity activity) {
		TMLog.ed(Util.class, "lockRotation");
		// Any orientation other than portrait, including undefined, locks to landscape.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	// Gives the sensor back, within the orientations the publication allows.
	public static void resetSensorToOrientation(Activity activity) {
		TMLog.ed(Util.class, "resetSensorToOrientation");
		String orientations = TwixlReaderAndroidActivity.publicationsettings.getBothOrientations();
		if (orientations.equals("both")) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		} else if (orientations.equals("portrait")) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			// Any setting other than "both" or "portrait" allows landscape only.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	// Every article starts on its first page.
	public static void resetArticleMap() {
		TMLog.ed(Util.class, "resetArticleMap");
		ReaderApplication.articlemap.clear();
		// One entry per article, matching the index used as currentArticle.
		for (int i = 0; i < TwixlReaderAndroidActivity.articles.size(); i++) {
			ReaderApplication.articlemap.put(i, 0);
		}
	}

	public static HttpRequest getRequest(String url) {
		TMLog.ed(Util.class, "getRequest");
		// Only builds the request; the connection is made when the caller reads the response.
		return HttpRequest.get(url);
	}
}
