package com.allalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.Constants;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIBackgroundMusic;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.core.ProgressHUD;
import com.allalin.androidreader.exception.TMExceptionHandler;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.tasks.DownloadPdfTask;
import com.allalin.androidreader.topbar.BookmarkHandler;
import com.allalin.androidreader.topbar.UITopbar_;
import com.allalin.androidreader.util.PublicationUtil;
import com.allalin.androidreader.util.VersionUtil;
import com.allalin.kiosk.IAP.IAPManager;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.kiosk.IAP.tasks.InventoryTask;
import com.allalin.kiosk.IAP.tasks.SubscriptionTask;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.KioskLocation;
import com.allalin.kiosk.R;
import com.allalin.kiosk.TMWebview;
import com.allalin.kiosk.analytics.LocalyticsHelper;
import com.allalin.kiosk.dialogs.EntitlementsDialog;
import com.allalin.kiosk.dialogs.PublicationDetailDialog;
import com.android.vending.billing.BillingServiceStandIn;
import com.squareup.picasso.Picasso;

import backend.BackendServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the host's part (a fresh app process, external storage, a phone's networks, Play billing), the app's inputs and common steps. */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * A fresh process of the app on a phone: the standard status bar, media information for every file the app plays
	 * (a path or file URI naming a file, or an opened file), external storage with an OBB folder, Wi-Fi connected, mobile data off.
	 */
	public static Application device() {
		Application app = RuntimeEnvironment.getApplication();
		freshProcess();
		Class<?> systemUi = ReflectionHelpers.loadClass(TestSupport.class.getClassLoader(), "org.robolectric.shadows.SystemUi");
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(systemUi, "systemUiForDefaultDisplay"), "setStatusBarBehavior",
				ReflectionHelpers.ClassParameter.from(ReflectionHelpers.loadClass(systemUi.getClassLoader(), systemUi.getName() + "$StatusBarBehavior"),
						ReflectionHelpers.getStaticField(systemUi, "STANDARD_STATUS_BAR")));
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String name = ReflectionHelpers.getField(source, "dataSource");
			return name.startsWith(FileDescriptor.class.getName()) || new File(Uri.parse(name).getPath()).isFile() ? new ShadowMediaPlayer.MediaInfo(4000, 0) : null;
		});
		ShadowEnvironment.addExternalDir("sdcard");
		ReflectionHelpers.setStaticField(FileLocator.class, "externalStorageFolder", Environment.getExternalStorageDirectory());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", true);
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).addNetwork(ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI), wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
		shadowOf(cm).setActiveNetworkInfo(wifi);
		return app;
	}

	/** The app's process-wide state as a new process starts (Robolectric keeps app classes loaded from test to test). */
	private static void freshProcess() {
		IOUtils.closeQuietly((Closeable) ReflectionHelpers.getStaticField(TMLog.class, "writer"));
		statics(TMLog.class, "logFile", null, "writer", null);
		TwixlReaderAndroidActivity.articles = new ArrayList<>();
		TwixlReaderAndroidActivity.json_articles = new ArrayList<>();
		TwixlReaderAndroidActivity.publicationsettings = new Publication();
		TwixlReaderAndroidActivity.publicationFilename = Constants.iPadXml;
		TwixlReaderAndroidActivity.fromFullScreen = TwixlReaderAndroidActivity.shouldShowTopBar = TwixlReaderAndroidActivity.jsonFound = false;
		TwixlReaderAndroidActivity.root = null;
		FileLocator.reset();
		ReaderApplication.reset();
		ReaderApplication.appType = null;
		ReaderApplication.initTask = null;
		ReaderApplication.readeractivity = null;
		ReaderApplication.productTitle = ReaderApplication.currentArticleType = ReaderApplication.supportEmail = null;
		ReaderApplication.previousItem = 0;
		ReaderApplication.showAnoyingScreen = ReaderApplication.lowMemoryDevice = false;
		statics(PublicationUtil.class, "publicationXmlType", null);
		UISound.audiostream = null;
		UISound.mSound = null;
		statics(UISound.class, "pendingStart", null);
		Object stopped = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(UIBackgroundMusic.class.getClassLoader(), UIBackgroundMusic.class.getName() + "$BUTTON_STATE"), "valueOf",
				ReflectionHelpers.ClassParameter.from(String.class, "STOPPED"));
		statics(UIBackgroundMusic.class, "mediaPlayer", null, "currentPlaylistName", "", "currentPlaylist", null, "currentPlaylistAssets", null, "currentSongIndex", 0,
				"currentContext", null, "currentButtonState", stopped, "resumeButtonState", stopped, "otherMediaButtonState", stopped);
		UIBackgroundMusic.hasBackgroundMusic = false;
		VersionUtil.resetDidShow();
		BookmarkHandler.update_found = false;
		UITopbar_.jsonFound = false;
		while (Thread.getDefaultUncaughtExceptionHandler() instanceof TMExceptionHandler) {
			Thread.setDefaultUncaughtExceptionHandler(ReflectionHelpers.getField(Thread.getDefaultUncaughtExceptionHandler(), "previous"));
		}
		statics(PlistProperties.class, "settings", null);
		statics(Analytics.class, "mActivity", null, "googleAnalytics", null, "googleTracker", null);
		statics(ProgressHUD.class, "progressDialog", null);
		statics(DownloadPdfTask.class, "runningTasks", new HashMap<>());
		statics(LocalBroadcastManager.class, "mInstance", null);
		statics(Picasso.class, "singleton", null);
		// the kiosk
		KioskActivity.mKioskActivity = null;
		KioskActivity.adapter = null;
		KioskLocation.kioskActivity = null;
		EntitlementsDialog.alert = null;
		statics(EntitlementsDialog.class, "context", null, "wvSignup", null);
		PublicationDetailDialog.alertDialog = null;
		TMWebview.isPlayingFullscreen = false;
		TMWebview.mFullscreenWebChromeClient = null;
		IAPManager.mHelper = null;
		IAPManager.connected = false;
		IAPManager.mSupportEmail = IAPManager.mStoreTitle = IAPManager.mCategoriesDownloadTitle = IAPManager.mPrivacyPolicyButtonTitle = IAPManager.mPrivacyPolicyUrl = "";
		statics(IAPManager.class, "mInventory", null, "mContext", null, "mProducts", new LinkedHashMap<>(), "mSubscriptions", new ArrayList<>(), "mCategories", new ArrayList<>());
		InventoryTask.error_code = 0;
		statics(SubscriptionTask.class, "error_code", 0);
		statics(DownloadHandler.class, "downloadTasks", new HashMap<>());
		DownloadHandler.amazonRequestMap.clear();
		statics(LocalyticsHelper.class, "receiver", null);
		BillingServiceStandIn.clearOwned();
	}

	private static void statics(Class<?> c, Object... namesAndValues) {
		for (int i = 0; i < namesAndValues.length; i += 2) {
			ReflectionHelpers.setStaticField(c, (String) namesAndValues[i], namesAndValues[i + 1]);
		}
	}

	/** A network as the system reports it, with its type name. */
	public static NetworkInfo network(int type, String name, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/** The device's Play billing service: the stand-in, bound where the billing helper looks for it. */
	public static BillingServiceStandIn billing(Application app) {
		return billing(app, new BillingServiceStandIn());
	}

	public static BillingServiceStandIn billing(Application app, BillingServiceStandIn service) {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), service);
		return service;
	}

	/** A new key pair that Play signs purchases with; the app's settings get its public half for this test. */
	public static KeyPair appKeys() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		setting("publicKey", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		return keys;
	}

	/** Changes one entry of the app's settings file for this test (the next test reads the file again). */
	public static void setting(String key, String value) {
		PlistProperties.get(key);
		((Properties) ReflectionHelpers.getStaticField(PlistProperties.class, "settings")).setProperty(key, value);
	}

	/** A test resource folder, e.g. "publications/sample". */
	public static File resource(String path) {
		return new File("src/test/resources", path).getAbsoluteFile();
	}

	/** Copies a folder of test data to a fresh temporary folder (so a run never writes into src/test). */
	public static File copyOf(String path) throws IOException {
		File copy = Files.createTempDirectory("app-test").toFile();
		FileUtils.copyDirectory(resource(path), copy);
		return copy;
	}

	/** Places a publication folder where the single-issue reader looks for it (the app's external files). */
	public static void placePublication(Application app, String path) throws IOException {
		FileUtils.copyDirectory(resource(path), app.getExternalFilesDir(null));
	}

	/** Replaces each pair of texts (from, to) in the placed publication's XML. */
	public static void rewriteXml(Application app, String... fromTo) throws IOException {
		File xml = new File(app.getExternalFilesDir(null), "publication.xml");
		String text = FileUtils.readFileToString(xml, "UTF-8");
		for (int i = 0; i < fromTo.length; i += 2) {
			text = text.replace(fromTo[i], fromTo[i + 1]);
		}
		FileUtils.writeStringToFile(xml, text, "UTF-8");
	}

	/** Starts the given launcher activity of the manifest, as the home screen does. */
	public static Activity launch(Application app, String name) {
		return StartApp.launch(app, name);
	}

	/** Places the publication and starts the reader from the launcher. */
	public static TwixlReaderAndroidActivity openReader(Application app, String publication) throws IOException {
		placePublication(app, publication);
		return launchReader(app);
	}

	/** Starts the launcher (again, in the same process) and the reader it opens. */
	public static TwixlReaderAndroidActivity launchReader(Application app) {
		launch(app, "LandingActivity");
		Screens.settle(5000);
		Activity reader = Screens.next();
		assertTrue("reader opened, not " + reader, reader instanceof TwixlReaderAndroidActivity);
		Screens.settle(5000);
		return (TwixlReaderAndroidActivity) reader;
	}

	/** Advances the main looper's clock by ms, then lets the app settle. */
	public static void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Screens.settle(2000);
	}

	/** Taps a point of the page given in publication units, through the reader's own tap check. */
	public static void tapCheck(TwixlReaderAndroidActivity reader, double x, double y) {
		reader.tapCheck(ReaderApplication.offsetX + x * ReaderApplication.scale, ReaderApplication.offsetY + y * ReaderApplication.scale);
		run(300);
	}

	/** A tap at publication coordinates, as the finger reaches the article's scroll view. */
	public static void tap(TwixlReaderAndroidActivity reader, double x, double y) {
		View sv = reader.getScrollView(ReaderApplication.currentArticle);
		float px = (float) (ReaderApplication.offsetX + x * ReaderApplication.scale), py = (float) (ReaderApplication.offsetY + y * ReaderApplication.scale);
		long t = SystemClock.uptimeMillis();
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
		Screens.settle(200);
	}

	/** The first view of the class in the tree, or null. */
	public static <T extends View> T find(View v, Class<T> cls) {
		List<T> found = all(v, cls, new ArrayList<T>());
		return found.isEmpty() ? null : found.get(0);
	}

	/** The views of the class in the tree, in drawing order (not looking inside a found view). */
	public static <T extends View> List<T> all(View v, Class<T> cls, List<T> out) {
		if (cls.isInstance(v)) {
			out.add(cls.cast(v));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				all(((ViewGroup) v).getChildAt(i), cls, out);
			}
		}
		return out;
	}

	/** Starts the kiosk from the launcher and waits for its store. */
	public static KioskActivity store(Application app) {
		KioskActivity kiosk = (KioskActivity) launch(app, "KioskActivity");
		Screens.settle(8000);
		return kiosk;
	}

	/** The options menu item with the given title. */
	public static MenuItem menu(Activity activity, String title) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Selects the options menu item with the given title. */
	public static void select(Activity activity, String title) {
		activity.onOptionsItemSelected(menu(activity, title));
		Screens.settle(1000);
	}

	public static GridView grid(KioskActivity kiosk) {
		return (GridView) kiosk.findViewById(R.id.gvKioskGrid);
	}

	/** The store's grid cell showing the issue title, or null. */
	public static View cell(KioskActivity kiosk, String title) {
		GridView grid = grid(kiosk);
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (((TextView) grid.getChildAt(i).findViewById(R.id.tvPubName)).getText().toString().equals(title)) {
				return grid.getChildAt(i);
			}
		}
		return null;
	}

	/** Taps the cell in the store; returns the dialog shown last. */
	public static AlertDialog tap(KioskActivity kiosk, String title) {
		View cell = cell(kiosk, title);
		if (cell == null) {
			throw new AssertionError("no cell " + title);
		}
		cell.performClick();
		Screens.settle(2000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The newest request the back-end stand-in recorded for the endpoint. */
	public static Map<String, String> last(String endpoint) {
		List<Map<String, String>> all = BackendServer.recorded(endpoint);
		assertFalse(endpoint, all.isEmpty());
		return all.get(all.size() - 1);
	}
}
