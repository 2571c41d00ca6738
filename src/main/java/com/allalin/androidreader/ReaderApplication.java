/*
 * Keeps the reader's process-wide state in static fields, filled in onCreate() (context, density,
 * preferences, properties, Kindle Fire check, image loader) and later by the screens. The metric
 * helpers read the display or theme of a given activity, while getScreenWidth() and
 * getScreenHeight() go through the stored context and so need onCreate() to have run. The page
 * shown is looked up through currentArticle in articlemap, which reset() and
 * Util.resetArticleMap() clear.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.WindowManager;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Properties;
import com.allalin.androidreader.model.Publication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The process-wide application: holds the reader's shared state (context, screen metrics, current
 * article and page, app type and path, copy state).
 */
public class ReaderApplication extends Application {

	public static final String COPYSTATUS = "copystatus";

	public enum CopyState {
		BUSY, FINISHED
	}

	private static Context context = null;

	public static TwixlReaderAndroidActivity readeractivity;
	public static Publication.Type appType;
	public static String subPath = "";
	public static String productTitle;
	public static boolean isKindleFire = false;
	/**
	 * Index of the open article; it is the key that getCurrentPagePosition() looks up in
	 * articlemap.
	 */
	public static int currentArticle = 0;
	public static int previousArticle = 0;
	public static int previousItem = 0;
	public static String currentArticleType;
	// Page index shown per article index.
	public static SparseArray<Integer> articlemap = new SparseArray<Integer>();
	/**
	 * Global scale and page offsets; the scrollable view multiplies content units by scale and
	 * adds the offsets to turn its taps into page coordinates.
	 */
	public static double scale;
	public static double offsetX;
	public static double offsetY;
	/**
	 * Window size in pixels, as last set by setWidthHeight().
	 */
	public static float width;
	public static float height;
	public static float screenDensity;
	public static Properties properties;
	public static SharedPreferences globalprefs;
	public static AsyncTask<LandingActivity, Void, Void> initTask;
	public static boolean showAnoyingScreen;
	public static boolean lowMemoryDevice;
	public static String supportEmail;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		TMLog.ed(getClass(), "onCreate");

		screenDensity = getResources().getDisplayMetrics().density;
		globalprefs = getSharedPreferences("globalprefs", Context.MODE_PRIVATE);
		properties = new Properties();
		// True only for devices whose manufacturer is "Amazon" in any letter case and whose model
		// is "Kindle Fire" or begins with "KF".
		isKindleFire = Build.MANUFACTURER.equalsIgnoreCase("Amazon")
				&& (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"));

		// The image loader is a process singleton, so it is configured only if nothing has set it
		// up yet.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
	}

	// Null until the application has been created.
	public static Context getAppContext() {
		return context;
	}

	public static void setWidthHeight(Activity activity) {
		TMLog.ed(ReaderApplication.class, "setWidthHeight");
		DisplayMetrics dm = new DisplayMetrics();
		// getMetrics() gives the size available to the app window, which can be smaller than the
		// real display size used by getRealMetrics().
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
	}

	public static int getStatusBarHeight(Activity activity) {
		TMLog.ed(ReaderApplication.class, "getStatusBarHeight");
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier() returns 0 when the resource does not exist, in which case the height is
		// 0.
		return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
	}

	public static int getActionBarHeight(Activity activity) {
		TMLog.ed(ReaderApplication.class, "getActionBarHeight");
		TypedValue tv = new TypedValue();
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
		}
		return 0;
	}

	public static int getCurrentPagePosition() {
		// An article with no entry in the map counts as being on page 0.
		return articlemap.get(currentArticle, 0);
	}

	public static int getScreenWidth() {
		return getRealMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return getRealMetrics().heightPixels;
	}

	private static DisplayMetrics getRealMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getRealMetrics(dm);
		return dm;
	}

	// Forgets the position in the previous publication before another one is opened.
	public static void reset() {
		TMLog.ed(ReaderApplication.class, "reset");
		currentArticle = 0;
		previousArticle = 0;
		articlemap.clear();
	}
}
