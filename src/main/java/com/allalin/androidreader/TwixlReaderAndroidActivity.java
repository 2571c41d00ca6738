package com.allalin.androidreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.Toast;

import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.allalin.androidreader.UIBase.UIAction;
import com.allalin.androidreader.UIBase.UIBackgroundMusic;
import com.allalin.androidreader.UIBase.UIButton;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.longpage.LongpageFragment;
import com.allalin.androidreader.UIBase.longpage.LongpageInteractiveContainer;
import com.allalin.androidreader.UIBase.longpage.LongpageScrollview;
import com.allalin.androidreader.UIBase.movie.MovieArea;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.scrollable.ScrollableHorizontalView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableZoomView;
import com.allalin.androidreader.UIBase.webview.TMWeboverlayWebview;
import com.allalin.androidreader.UIBase.webview.UIEmbeddedWebbrowser;
import com.allalin.androidreader.UIBase.webview.UIWeboverlay;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.core.ArticleFragment;
import com.allalin.androidreader.core.ArticleScrollview;
import com.allalin.androidreader.core.PageInteractiveContent;
import com.allalin.androidreader.core.PublicationRootView;
import com.allalin.androidreader.exception.TMExceptionHandler;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Properties;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.TocElement;
import com.allalin.androidreader.scrubber.UIScrubber;
import com.allalin.androidreader.tasks.PublicationParsingTask;
import com.allalin.androidreader.topbar.BookmarkHandler;
import com.allalin.androidreader.topbar.TOCAdapter;
import com.allalin.androidreader.util.AppRater;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.PublicationUtil;
import com.allalin.androidreader.util.StringUtil;
import com.allalin.androidreader.util.TpLinkUtil;
import com.allalin.androidreader.util.VersionUtil;
import com.allalin.androidreader.viewpager.MyPagerAdapter;
import com.allalin.androidreader.viewpager.TMViewPager;
import com.allalin.androidreader.viewpager.ViewPagerScroller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Serves as its own click listener for the TOC tabs and overlay close buttons, as the page-change
 * listener for the pager, and as the TocListener for the TOC list.
 */
public class TwixlReaderAndroidActivity extends AppCompatActivity implements View.OnClickListener,
		ViewPager.OnPageChangeListener, TOCAdapter.TocListener {

	public RelativeLayout fullscreenMovieLayout;
	/**
	 * Set by doWeblink when the in-app browser is inflated into root; hideEmbeddedWebviewer
	 * dereferences it, so it must be set whenever EmbeddedWebviewerShown is true.
	 */
	public UIEmbeddedWebbrowser mEmbeddedWebview;
	/**
	 * exitWeboverlay calls hide() on this whenever isWeboverlayShown is true, so whatever code
	 * sets that flag must also set this field.
	 */
	public TMWeboverlayWebview mWeboverlay;
	/**
	 * Created in renderViewPager. getItemAt finds live fragments through it, and
	 * doArticleAndPageLink writes initialArticleName/initialPageIdx into it when the target
	 * article's fragment does not exist yet.
	 */
	public MyPagerAdapter adapter;
	/**
	 * Design height of the publication layout, in design units. It is set by setDimensions or
	 * restored from saved state, and calculateScale and the offset methods read it; in portrait it
	 * is compared with the screen width rather than the height.
	 */
	public int xmlHeight;
	public int xmlWidth;
	/**
	 * Main-thread Handler created in initApplication; it carries the delayed rThumb runnable that
	 * auto-hides the top bar.
	 */
	public Handler thumbnailhandler;
	/**
	 * A non-empty list enables the TOC button, the TOC and bookmark panel, and search.
	 * initTOCAdapter renumbers each entry with its index in this list.
	 */
	public static ArrayList<JsonArticle> json_articles = new ArrayList<JsonArticle>();
	public Properties properties = new Properties();
	/**
	 * True only for the library app type on a tablet whose intent asks for it. It switches
	 * toggleTopbar and page-change tracking to the UIScrubber bottom bar instead of the action
	 * bar.
	 */
	private boolean useOldScrubber;
	/**
	 * Global gate: every top bar show, hide and toggle method does nothing while this is false.
	 * onCreate resets it to true.
	 */
	public static boolean shouldShowTopBar;
	public TMViewPager myPager;
	/**
	 * True when no TOC, bookmark or search panel is open. While false, the home button and back
	 * key close the top bar instead of leaving, and the delayed auto-hide in
	 * hideThumbviewerAnimation is skipped.
	 */
	public boolean closeActionbar = true;
	boolean showSplash = true;
	/**
	 * True from onCreate until the first onResume, so that the first resume only reports to
	 * Analytics instead of restarting auto play.
	 */
	private boolean fromCreated;
	/**
	 * True when onCreate got a saved state; renderXML then keeps the restored currentArticle
	 * instead of jumping to the last article for right-to-left reading.
	 */
	private boolean hasSavedInstance;
	private ProgressDialog barProgressDialog;
	private RelativeLayout bottombar;

	private Button bTocTab;
	private Button bFavoritesTab;
	private LinearLayout rlToc;
	private ListView lvToc;
	private TOCAdapter tocadapter;
	private SearchView actionbar_search;
	private BookmarkHandler bookmarkhandler;
	private UIScrubber scrubber;
	public static Publication publicationsettings = new Publication();
	/**
	 * Default publication XML name; the preview branch of determineAppTypeAndSetPath replaces it
	 * with the best-fitting XML file found.
	 */
	public static String publicationFilename = "publication.xml";
	/**
	 * Read once and cleared by onResume, which passes it on to startAutoPlay.
	 */
	public static boolean fromFullScreen = false;
	/**
	 * Shared article list. determineAppTypeAndSetPath sets it to null for kiosk, preview and
	 * library starts, so that checkIfArticlesAreStoredInMemory parses the publication again; most
	 * methods below index it directly and assume it is loaded.
	 */
	public static ArrayList<Article> articles = new ArrayList<Article>();
	/**
	 * Computed as width <= height, so a square display counts as portrait.
	 */
	public static boolean isPortrait;
	/**
	 * Menu item ids that onOptionsItemSelected matches; they must stay distinct from each other
	 * and from android.R.id.home.
	 */
	private int kTocMenuId = 0;
	private int kBookmarkMenuId = 1;

	private int kBackgroundMusicMenuId = 2;
	private int kShareMenuId = 3;
	private ImageButton bToc;
	private ImageButton bBackgroundMusicIndicator;
	private ImageButton bShare;
	/**
	 * Empty means no music state is known yet, and no music control is shown.
	 * topbarSetBackgroundMediaButton stores "bg_music_play" or "bg_music_pause", and
	 * onCreateOptionsMenu picks the icon from it.
	 */
	private String backgroundMusicState = "";

	private Executor executor;

	/**
	 * Navigation history as "articleIndex/page" strings, with a 1-based page; created in
	 * renderXML, so addHistory must not run before that.
	 */
	private ArrayList<String> history;
	/**
	 * Second-to-last history entry, or empty when there is nowhere to go back to; goBack reads it.
	 */
	private String previousVisitUrl;
	/**
	 * Set by the scrollable hit tests; once true, the rest of the buttons and the movie and sound
	 * checks in tapCheckScrollable are skipped, and tapCheckScrollable returns it.
	 */
	private boolean interactionTriggerAfterTap = false;

	public static boolean jsonFound;
	/**
	 * Parent of the pager, assigned in initApplication. onCreate and the top bar code look up
	 * views through it, and doWeblink adds the in-app browser to it.
	 */
	public static RelativeLayout root;
	/**
	 * With isWeboverlayShown and isMultistateFullscreen, decides what onBackPressed closes first.
	 */
	public boolean EmbeddedWebviewerShown = false;
	public boolean isWeboverlayShown = false;

	private PublicationRootView appRootView;

	public FrameLayout mCustomViewContainer;
	public boolean isMultistateFullscreen;
	/**
	 * The multistate flipper currently in fullscreen; onBackPressed reads its tags to return it to
	 * normal mode.
	 */
	public MultistateViewFlipper currentFullscreenVF;

	/**
	 * Guard flags so a neighbouring article is pre-rendered at most once per swipe; onPageScrolled
	 * and doArticleAndPageLink reset both after every article change.
	 */
	private boolean leftArticleRendered = false;
	private boolean rightArticleRendered = false;

	public ArrayList<Integer> visibleloadings = new ArrayList<Integer>();
	private int POPUP_SPEED = 300;
	private int IPAD_STATUSBAR_HEIGHT = 20;

	/**
	 * Reused during tapCheck as "tap not handled yet": each hit test clears it on a match, and the
	 * top bar toggles only if it is still true at the end.
	 */
	public boolean showTopbar;
	public ViewPagerScroller viewPagerScroller;

	/**
	 * Hides the top bar when run; created by initRunnable at the end of renderViewPager and posted
	 * on thumbnailhandler after the scrubber timeout.
	 */
	public Runnable rThumb;

	/**
	 * Sets up the window, libraries and layout, restores or reads the start flags, then starts
	 * loading; the TOC views are looked up only after the load step has assigned root.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		TMLog.ed(getClass(), "onCreate");
		super.onCreate(savedInstanceState);

		// Let the action bar overlay the content
		supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);

		// Creates a .nomedia marker in the app's external files directory, which the Android media
		// scanner treats as "do not index"; a creation failure is only printed.
		File noMediaFile = new File(getExternalFilesDir(null).getAbsolutePath() + File.separator + ".nomedia");
		if (!noMediaFile.exists()) {
			try {
				noMediaFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Publishes this instance on ReaderApplication so other classes can call back into the
		// activity.
		ReaderApplication.readeractivity = this;
		useOldScrubber = false;
		shouldShowTopBar = true;
		fromCreated = true;
		executor = Executors.newSingleThreadExecutor();

		String key = "YOUR_PLUGPDF_LICENSE_KEY";

		// PlugPDF is initialised with the license key; an invalid license is only logged and the
		// reader still starts. The update-check switch runs only when init succeeds.
		try {
			PlugPDF.init(ReaderApplication.getAppContext(), key);
			PlugPDF.setUpdateCheckEnabled(false);
		} catch (PlugPDFException.InvalidLicense ex) {
			Log.e("KS", "error ", ex);
		}

		TMExceptionHandler.init("SdkMainThread");

		// Must precede every findViewById below, since the views come from this layout.
		setContentView(R.layout.main);

		appRootView = (PublicationRootView) findViewById(R.id.mainlayout);
		mCustomViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);

		// Determine the screenwidth and orientation
		setOrientationAndWidthHeight();

		if (properties.getAllowAppRating())
			AppRater.app_launched(this);

		// Runs before toggleSplashscreenAndLoadInitApplication, which may set
		// ReaderApplication.appType again from the same extra.
		initAnalyticsAndCrittercism();

		setScrollerBackgroundColor();

		// START application
		if (savedInstanceState != null) {
			// These values were written by onSaveInstanceState, which stores showSplash as false,
			// so a rotation or restore does not show the splash screen again.
			TwixlReaderAndroidActivity.articles = (ArrayList<Article>) savedInstanceState
					.getSerializable("articles");
			TwixlReaderAndroidActivity.publicationsettings = (Publication) savedInstanceState
					.getSerializable("publicationsettings");
			this.showSplash = savedInstanceState.getBoolean("showSplash");
			this.xmlWidth = savedInstanceState.getInt("xmlWidth");
			this.xmlHeight = savedInstanceState.getInt("xmlHeight");
			hasSavedInstance = true;
		} else {
			hasSavedInstance = false;
			// With extras but no "showSplash" key, the field keeps its initial true.
			if (getIntent() != null && getIntent().getExtras() != null) {
				if (getIntent().getExtras().containsKey("showSplash")) {
					showSplash = getIntent().getExtras().getBoolean("showSplash");
				}
			} else {
				showSplash = true;
			}
		}

		// This call assigns root through initApplication, so the search view and TOC lookups below
		// must stay after it.
		toggleSplashscreenAndLoadInitApplication(savedInstanceState);

		// The bookmark handler is needed by onCreateOptionsMenu and by every bookmark action.
		bookmarkhandler = new BookmarkHandler(this);
		setQueryListenersToSearchview();

		// The TOC panel and its two tabs; the tab clicks come back to onClick.
		rlToc = (LinearLayout) root.findViewById(R.id.rlTOC);
		lvToc = (ListView) root.findViewById(R.id.lvTOC);
		bTocTab = (Button) root.findViewById(R.id.bTocTab);
		bTocTab.setOnClickListener(this);
		bFavoritesTab = (Button) root.findViewById(R.id.bFavoritesTab);
		bFavoritesTab.setOnClickListener(this);
	}

	/**
	 * Paints the root view with the scroller background colour at full opacity. It does nothing
	 * until both ReaderApplication.properties and the root view exist; the colour itself is read
	 * from this activity's properties.
	 */
	private void setScrollerBackgroundColor() {
		TMLog.ed(getClass(), "setScrollerBackgroundColor");
		if (ReaderApplication.properties != null && appRootView != null) {
			appRootView.setBackgroundColor(Util.getColorFromStringWithOpacity(properties.getScrollerBackground(), 1));
		}
	}

	private void initAnalyticsAndCrittercism() {
		TMLog.ed(getClass(), "initAnalyticsAndCrittercism");
		// An intent without extras or without an app type is treated as the type "error", which is
		// neither library nor any known type. Analytics is enabled for every type except library.
		Bundle extras = getIntent().getExtras();
		String appTypeString;
		if (extras != null) {
			appTypeString = extras.getString("appType", "error");
		} else {
			appTypeString = "error";
		}
		if (!appTypeString.equalsIgnoreCase("library")) {
			Analytics.initAnalytics(this);
		} else {
			// For library starts the type is set here already; other types are set by
			// determineAppTypeAndSetPath.
			ReaderApplication.appType = Publication.Type.library;
		}
	}

	/**
	 * On a fresh start this resolves the app type and paths first; on a restore the previous
	 * ReaderApplication state is kept. initApplication runs in both cases.
	 */
	private void toggleSplashscreenAndLoadInitApplication(Bundle savedInstanceState) {
		TMLog.ed(getClass(), "toggleSplashscreenAndLoadInitApplication");
		if (savedInstanceState == null) {
			this.determineAppTypeAndSetPath();
			if (ReaderApplication.appType == Publication.Type.single) {
				// Only the single app type checks for the "explore" edition, either in the app
				// type or in the product edition.
				if (this.properties.getAppType().equalsIgnoreCase("explore")
						|| this.properties.getProductEdition().equalsIgnoreCase("explore")) {
					showHideExpireBar();
				}
			}
		}
		if (showSplash) {
			ImageView ivsplash = (ImageView) findViewById(R.id.ivSplashScreen);
			if (ivsplash != null)
				ivsplash.setVisibility(View.VISIBLE);
			// Both lookups use the same id, so together they show one splash image.
			ImageView ivSplashKiosk = (ImageView) findViewById(R.id.ivSplashScreen);
			if (ivSplashKiosk != null)
				ivSplashKiosk.setVisibility(View.VISIBLE);
		}
		initApplication();
	}

	/**
	 * Shows the expiry banner for 6.5 seconds when the product or the publication edition is
	 * "explore". A library start with showNagScreen set to false hides it at once.
	 */
	private void showHideExpireBar() {
		TMLog.ed(getClass(), "showHideExpireBar");

		final RelativeLayout expirebar = (RelativeLayout) findViewById(R.id.rlAnyoyingMessageContainer);
		Bundle extras = getIntent().getExtras();
		String appTypeString;
		if (extras != null) {
			appTypeString = extras.getString("appType");
		} else {
			appTypeString = "error";
		}

		if (appTypeString.equalsIgnoreCase("library") && !extras.getBoolean("showNagScreen", true)) {
			expirebar.setVisibility(View.GONE);
		} else {
			if (properties.getProductEdition().equalsIgnoreCase("explore")
					|| publicationsettings.getEdition().equalsIgnoreCase("explore")) {
				expirebar.setVisibility(View.VISIBLE);
				expirebar.setAlpha(1.0f);
				Runnable runnable = new Runnable() {
					public void run() {
						ReaderApplication.showAnoyingScreen = false;
						expirebar.setVisibility(View.GONE);
					}
				};
				// Posted on the banner view, so it runs on the UI thread after 6500 ms; it also
				// clears ReaderApplication.showAnoyingScreen.
				expirebar.postDelayed(runnable, 6500);
			} else {
				expirebar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Maps the "appType" extra to a Publication.Type and sets the paths. A missing or unknown type
	 * leaves appType unchanged. Kiosk, preview and library set articles to null, so the next step
	 * parses the publication from the new location.
	 */
	private void determineAppTypeAndSetPath() {
		TMLog.ed(getClass(), "determineAppTypeAndSetPath");
		Bundle extras = getIntent().getExtras();
		String appTypeString;
		if (extras != null) {
			appTypeString = extras.getString("appType", "error");
		} else {
			appTypeString = "error";
		}

		if (appTypeString.equalsIgnoreCase("single")) {
			ReaderApplication.appType = Publication.Type.single;
			PublicationUtil.setCorrectXmlAndDimension();
		} else if (appTypeString.equalsIgnoreCase("magazine")) {
			ReaderApplication.appType = Publication.Type.magazine;
			PublicationUtil.setCorrectXmlAndDimension();
		} else if (appTypeString.equalsIgnoreCase("kiosk") && extras != null) {
			// Kiosk publications live in a "publication" subfolder of the given app path.
			ReaderApplication.subPath = extras.getString("appPath") + "/publication/";
			ReaderApplication.productTitle = extras.getString("productTitle");
			TwixlReaderAndroidActivity.articles.clear();
			TwixlReaderAndroidActivity.articles = null;
			ReaderApplication.isKindleFire = false;
			ReaderApplication.appType = Publication.Type.kiosk;
		} else if (appTypeString.equalsIgnoreCase("preview") && extras != null) {
			// Preview scans every known XML layout filename, keeps those that exist and picks the
			// best fit. If none exists it returns early, skipping removeUnusedDirsAndFiles and
			// setCorrectXmlAndDimension and leaving appType as it was.
			FileLocator.reset();
			ReaderApplication.subPath = extras.getString("appPath");
			ReaderApplication.productTitle = extras.getString("productTitle");

			TMLog.d(getClass(), "Sub path : " + ReaderApplication.subPath);
			TMLog.d(getClass(), "Publication filename : " + TwixlReaderAndroidActivity.publicationFilename);

			List<PublicationUtil.XmlTypes> foundTypes = new ArrayList<PublicationUtil.XmlTypes>();
			for (PublicationUtil.XmlTypes xmlTypes : PublicationUtil.XmlTypes.values()) {
				File pathForUrl = FileLocator.getPathForUrl(xmlTypes.filename(), this, 0, 0, 0, false);
				if (pathForUrl.exists()) {
					foundTypes.add(xmlTypes);
				}
			}

			PublicationUtil.XmlTypes bestFitPublicationXml = PublicationUtil.determineBestFitPublicationXml(foundTypes);
			if (bestFitPublicationXml == null) {
				return;
			}
			TMLog.d(getClass(), "Best fit " + bestFitPublicationXml.getWidth() + "x" + bestFitPublicationXml.getHeight());
			TwixlReaderAndroidActivity.publicationFilename = bestFitPublicationXml.filename();
			// The design dimensions come from the chosen XML type, for example a 1024x768 type
			// gives xmlWidth 1024 and xmlHeight 768.
			this.setDimensions(bestFitPublicationXml.getWidth(), bestFitPublicationXml.getHeight());
			ReaderApplication.appType = Publication.Type.preview;
			if (TwixlReaderAndroidActivity.articles != null) {
				TwixlReaderAndroidActivity.articles.clear();
			}

			ReaderApplication.isKindleFire = false;
			TwixlReaderAndroidActivity.articles = null;
		} else if (appTypeString.equalsIgnoreCase("library") && extras != null) {
			ReaderApplication.subPath = extras.getString("appPath", "");

			ReaderApplication.appType = Publication.Type.library;
			boolean isTablet = this.getResources().getBoolean(R.bool.isTablet);
			// The old scrubber is used only on tablets that also have the "useOldScrubber" extra
			// set.
			useOldScrubber = isTablet && extras.getBoolean("useOldScrubber", false);

			// rootFolder is cleared and getPathForUrl is called with the new subPath; its return
			// value is discarded, so the call is made only for its effect on FileLocator.
			FileLocator.rootFolder = null;
			FileLocator.getPathForUrl(ReaderApplication.subPath, this, 0, 0, 0, false);
			TwixlReaderAndroidActivity.articles.clear();
			TwixlReaderAndroidActivity.articles = null;
		}

		// Only preview and kiosk clean up directories and files through FileLocator.
		if ((ReaderApplication.appType == Publication.Type.preview) || (ReaderApplication.appType == Publication.Type.kiosk)) {
			FileLocator.removeUnusedDirsAndFiles();
		}
		// Runs for every type, so single and magazine call it a second time here.
		PublicationUtil.setCorrectXmlAndDimension();
	}

	/**
	 * Recomputes the screen size, links the pager, sets the shared root and handler, and sets the
	 * pager speed; the article check comes last because it may render straight away.
	 */
	private void initApplication() {
		TMLog.ed(getClass(), "initApplication");
		setOrientationAndWidthHeight();
		if (ReaderApplication.isKindleFire) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		myPager = (TMViewPager) findViewById(R.id.myviewpager);
		myPager.linkActivity(this);

		// root is the pager's parent cast to RelativeLayout, so the layout must keep the pager
		// directly inside one.
		root = (RelativeLayout) myPager.getParent();

		thumbnailhandler = new Handler();

		viewPagerScroller = new ViewPagerScroller(this);
		viewPagerScroller.setViewPagerSpeed(250, myPager);

		if (this.useOldScrubber) {
			scrubber = (UIScrubber) findViewById(R.id.oldScrubberBottomBar);
			// The scrubber's timeout comes from the same properties value that drives the action
			// bar auto-hide.
			scrubber.setTimeout(properties.getScrubberTimout());
		}

		this.checkIfArticlesAreStoredInMemory();
	}

	private void checkIfArticlesAreStoredInMemory() {
		TMLog.ed(getClass(), "checkIfArticlesAreStoredInMemory");
		// Scale and offsets are computed before any rendering so the views lay out at the current
		// size. An empty or null list triggers parsing; otherwise the orientation sensor is reset
		// and the stored articles are rendered directly.
		this.calculateScaleAndOffset();
		if (TwixlReaderAndroidActivity.articles == null || TwixlReaderAndroidActivity.articles.isEmpty()) {
			// this is the first time
			this.readXMLAndJson();
		} else {
			Util.resetSensorToOrientation(this);
			renderXML();
		}
	}

	// Called from checkIfArticlesAreStoredInMemory when no articles are loaded yet
	private void readXMLAndJson() {
		// With the isKindleFire flag set, execute() uses AsyncTask's default serial executor;
		// otherwise the thread pool executor lets parsing run without waiting behind other
		// AsyncTasks.
		TMLog.ed(getClass(), "readXMLAndJson");
		TMLog.d(getClass(), "Starting parsing task: " + TwixlReaderAndroidActivity.publicationFilename);
		AsyncTask<Context, Void, Boolean> xmlTask = new PublicationParsingTask(this, publicationFilename);
		if (ReaderApplication.isKindleFire) {
			xmlTask.execute(new Context[] { TwixlReaderAndroidActivity.this });
		} else {
			xmlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[] { TwixlReaderAndroidActivity.this });
		}
	}

	/**
	 * State is saved only when both the settings and the articles exist, and showSplash is stored
	 * as false. The pager position is copied to ReaderApplication.currentArticle, and any playing
	 * sound is stopped.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		TMLog.ed(getClass(), "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		if (publicationsettings != null && articles != null) {
			outState.putSerializable("publicationsettings", publicationsettings);
			outState.putBoolean("showSplash", false);
			outState.putSerializable("articles", articles);
			outState.putInt("xmlWidth", this.xmlWidth);
			outState.putInt("xmlHeight", this.xmlHeight);
		}
		if (myPager != null) {
			ReaderApplication.currentArticle = myPager.getCurrentItem();
		}

		stopCurrentAudio();
	}

	// Called once the articles are available
	public void renderXML() {
		// Builds the top bar, resets the history, sets up background music and the root view, then
		// the pager.
		TMLog.ed(getClass(), "renderXML");
		initTopbar();
		previousVisitUrl = "";
		history = new ArrayList<String>();
		// A fresh right-to-left publication opens at its last article, for example index 11 of 12
		// articles; a restored one keeps its saved position.
		if (!hasSavedInstance && publicationsettings.getReadingStyle().equals("right-to-left")) {
			ReaderApplication.currentArticle = TwixlReaderAndroidActivity.articles.size() - 1;
		}
		// Seeds the history with the starting article's first page, such as "11/1".
		this.addHistory(ReaderApplication.currentArticle + "/1");
		Analytics.trackPageView(false);
		if (useOldScrubber) {
			this.scrubber.setScrubberItems(this, articles);
		}
		try {
			// Any Throwable from the version check is logged so it cannot stop rendering.
			VersionUtil.showVersionWarningIfNeeded();
		} catch (Throwable ignore) {
			TMLog.e(getClass(), ignore);
		}

		// setupBackgroundMusic
		UIBackgroundMusic.setup(this, ReaderApplication.currentArticle);

		// The root view is initialised and the library host is notified before the pager is
		// created.
		appRootView.init(this);
		this.sendMessageBack("load_application", null);

		// RENDER VIEWPAGER
		renderViewPager();
	}

	/**
	 * Fills ReaderApplication width and height, with the height reduced by the status bar. For
	 * example a 1080x1920 display with a 63 px status bar gives width 1080, height 1857 and
	 * portrait true; the log prints the unreduced height.
	 */
	private void setOrientationAndWidthHeight() {
		TMLog.ed(getClass(), "setOrientationAndWidthHeight");
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int wPix = dm.widthPixels;
		int hPix = dm.heightPixels;
		isPortrait = wPix <= hPix;
		ReaderApplication.width = wPix;
		ReaderApplication.height = hPix - ReaderApplication.getStatusBarHeight(this);
		TMLog.i(getClass(), "Setting publication scroll view size to: " + wPix + " x " + hPix + "px");
	}

	/**
	 * Re-renders only the page of the current article recorded in articlemap, and notifies the
	 * library host first.
	 */
	public void renderOrientationOnStart() {
		TMLog.ed(getClass(), "renderOrientationOnStart");
		sendMessageBack("load_application", null);

		int articleIndex = ReaderApplication.currentArticle;
		// Render the current article.
		if (TwixlReaderAndroidActivity.articles != null && TwixlReaderAndroidActivity.articles.size() > articleIndex) {

			Article articleObject = TwixlReaderAndroidActivity.articles.get(articleIndex);
			ArrayList<Page> articlePages = Util.getCorrectPages(articleObject);
			int currentpage = ReaderApplication.articlemap.get(articleIndex);

			// Guards against a stored page index beyond the page list of the current orientation.
			if (currentpage < articlePages.size()) {
				Page currentPageObject = articlePages.get(currentpage);
				renderPageFromView(currentpage, currentPageObject, articleIndex);
			}
		}
	}

	/**
	 * A long page gets the scale recomputed and is rendered whole, and only the current article is
	 * marked "long". A normal article renders the page at index tag. Articles whose fragment does
	 * not exist yet give a null scroll view and are skipped.
	 */
	private void renderPageFromView(int tag, Page page, int articleNumber) {
		TMLog.ed(getClass(), "renderPageFromView: page " + page + " / article " + articleNumber);

		if (page != null) {

			if (page.isLongPage()) {
				calculateScaleAndOffset();
				if (articleNumber == ReaderApplication.currentArticle)
					ReaderApplication.currentArticleType = "long";
				LongpageScrollview longpageScrollview = (LongpageScrollview) this.getScrollView(articleNumber);
				if (longpageScrollview != null) {
					longpageScrollview.render();
				}
			} else {
				ArticleScrollview articleScrollview = (ArticleScrollview) this.getScrollView(articleNumber);
				if (articleScrollview != null) {
					articleScrollview.renderPage(tag, null);
				}
			}
		}
	}

	private void renderViewPager() {
		TMLog.ed(getClass(), "renderViewPager");

		// The adapter is told the starting article name and page index so the first fragment opens
		// at the right page.
		adapter = new MyPagerAdapter(getSupportFragmentManager(), this, TwixlReaderAndroidActivity.articles);
		adapter.initialArticleName = TwixlReaderAndroidActivity.articles.get(ReaderApplication.currentArticle).getName();
		adapter.initialPageIdx = ReaderApplication.getCurrentPagePosition();

		myPager.setAdapter(adapter);
		myPager.setCurrentItem(ReaderApplication.currentArticle, true);

		// Swiping between articles follows the publication's scroll setting.
		myPager.setPagingEnabled(publicationsettings.isScrollEnabled());

		myPager.setOnPageChangeListener(this);

		// REMOVE SPLASHSCREEN
		ImageView ivsplash = (ImageView) this.findViewById(R.id.ivSplashScreen);
		// Clearing the bitmap after hiding the splash lets the image memory be reclaimed.
		ivsplash.setVisibility(View.GONE);
		ivsplash.setImageBitmap(null);

		// rThumb exists only from here on; timers posted earlier have no runnable to run.
		this.initRunnable();
	}

	/********************************* TOP BAR METHODS *****************************************/

	private void initTopbar() {
		// Colours come from PlistProperties at full opacity. Only library, kiosk and preview get a
		// tinted up arrow. Phones get a bottom bar with TOC, music and share buttons, while
		// tablets show these as menu items in onCreateOptionsMenu.
		String navigationBarBackgroundColor = PlistProperties.getNavigationBarBackgroundColor();
		int backgroundColor = Util.getColorFromStringWithOpacity(navigationBarBackgroundColor, 1);
		int foregroundColor = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarForegroundColor(), 1);

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(backgroundColor));
		getSupportActionBar().setShowHideAnimationEnabled(false);
		topbarUpdateTitle();
		if (ReaderApplication.appType == Publication.Type.library || ReaderApplication.appType == Publication.Type.kiosk
				|| ReaderApplication.appType == Publication.Type.preview) {

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			Drawable upArrow = this.getResources().getDrawable(R.drawable.ic_nav_up);
			upArrow.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_ATOP);
			getSupportActionBar().setHomeAsUpIndicator(upArrow);
		}

		boolean isTablet = this.getResources().getBoolean(R.bool.isTablet);

		if (!isTablet) {
			// On phones the bottom bar is looked up in root and is optional; when it is absent the
			// three button fields stay null, which the menu code checks.
			bottombar = (RelativeLayout) root.findViewById(R.id.bottom_bar);

			if (bottombar != null) {
				bottombar.setBackgroundColor(backgroundColor);
				bToc = (ImageButton) root.findViewById(R.id.bTOC);
				bBackgroundMusicIndicator = (ImageButton) root.findViewById(R.id.bBackgroundMusicIndicator);
				bShare = (ImageButton) root.findViewById(R.id.bShare);

				bToc.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleTOC();
					}
				});

				bBackgroundMusicIndicator.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UIBackgroundMusic.mediaButtonClicked();
					}
				});

				bShare.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sharePage();
					}
				});

				// The buttons are tinted with the same foreground colour as the title and the up
				// arrow.
				bToc.setColorFilter(foregroundColor);
				bBackgroundMusicIndicator.setColorFilter(foregroundColor);
				bShare.setColorFilter(foregroundColor);
			}
		}

	}

	/**
	 * Rebuilt on each invalidateOptionsMenu. Tablets get menu items, while phones only change the
	 * visibility and icons of the bottom bar buttons. Returns true so the menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int foregroundColorInt = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarForegroundColor(), 1);
		boolean isTablet = this.getResources().getBoolean(R.bool.isTablet);
		// The TOC entry appears only when the JSON article list has entries.
		if (json_articles != null && json_articles.size() > 0) {
			if (isTablet) {
				MenuItem item = menu.add(0, kTocMenuId, 0, "TOC");
				item.setIcon(R.drawable.topbar_toc);
				item.getIcon().setColorFilter(new PorterDuffColorFilter(foregroundColorInt, PorterDuff.Mode.SRC_IN));
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			} else {
				if (bToc != null) {
					bToc.setVisibility(View.VISIBLE);
				}
			}
		} else {
			if (!isTablet) {
				if (bToc != null) {
					bToc.setVisibility(View.INVISIBLE);
				}
			}
		}

		MenuItem item = menu.add(0, kBookmarkMenuId, 0, "Bookmarks");
		int current_article = ReaderApplication.currentArticle;
		// articlemap has no entry before a publication is parsed; page 0 then. The bookmark icon
		// reflects that article and page.
		int current_page = ReaderApplication.articlemap.get(current_article, 0);
		// The filled bookmark icon shows that the current article and page are bookmarked.
		boolean isbookmark = bookmarkhandler.isBookmark(current_article, current_page);
		if (isbookmark) {
			item.setIcon(R.drawable.topbar_bookmark);
		} else {
			item.setIcon(R.drawable.topbar_unchecked_bookmark);
		}
		item.getIcon().setColorFilter(new PorterDuffColorFilter(foregroundColorInt, PorterDuff.Mode.SRC_IN));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// A music control appears only when the publication has background music and a play or
		// pause state has been stored.
		if (UIBackgroundMusic.hasBackgroundMusic && !backgroundMusicState.equals("")) {
			if (isTablet) {
				MenuItem backgroundMusicItem = menu.add(0, kBackgroundMusicMenuId, 0, "background music");

				if (backgroundMusicState.equals("bg_music_play"))
					backgroundMusicItem.setIcon(R.drawable.bg_music_play);
				else if (backgroundMusicState.equals("bg_music_pause"))
					backgroundMusicItem.setIcon(R.drawable.bg_music_pause);

				backgroundMusicItem.getIcon().setColorFilter(new PorterDuffColorFilter(foregroundColorInt, PorterDuff.Mode.SRC_IN));
				backgroundMusicItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			} else {
				if (bBackgroundMusicIndicator != null) {
					if (backgroundMusicState.equals("bg_music_play"))
						bBackgroundMusicIndicator.setImageResource(R.drawable.bg_music_play);
					else if (backgroundMusicState.equals("bg_music_pause"))
						bBackgroundMusicIndicator.setImageResource(R.drawable.bg_music_pause);

					bBackgroundMusicIndicator.setColorFilter(new PorterDuffColorFilter(foregroundColorInt, PorterDuff.Mode.SRC_IN));
					bBackgroundMusicIndicator.setVisibility(View.VISIBLE);
				}
			}
		} else {
			if (!isTablet) {
				if (bBackgroundMusicIndicator != null) {
					bBackgroundMusicIndicator.setVisibility(View.INVISIBLE);
				}
			}
		}

		// Sharing needs both the publication's permission and a non-empty share text, as checked
		// by isShareEnabledByProperties.
		if (publicationsettings != null && publicationsettings.isAllowSharing() && isShareEnabledByProperties()) {

			if (isTablet) {
				MenuItem shareItem = menu.add(0, kShareMenuId, 0, "Share");
				shareItem.setIcon(R.drawable.topbar_share);
				shareItem.getIcon().setColorFilter(new PorterDuffColorFilter(foregroundColorInt, PorterDuff.Mode.SRC_IN));
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			} else {
				if (bShare != null) {
					bShare.setVisibility(View.VISIBLE);
				}

			}
		} else {
			if (!isTablet) {
				if (bShare != null) {
					bShare.setVisibility(View.INVISIBLE);
				}
			}
		}

		return true;
	}

	/**
	 * Forces onCreateOptionsMenu to run again, which re-reads the bookmark and music state.
	 */
	public void revalidateOptionsMenu() {
		invalidateOptionsMenu();
	}

	/**
	 * Returns false for ids it does not know. The home button first closes an open panel
	 * (closeActionbar false) and finishes the activity only when nothing is open.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == kTocMenuId) {
			handleTOC();
			handled = true;
		} else if (item.getItemId() == kBookmarkMenuId) {
			onArticleFavorited();
			handled = true;
		} else if (item.getItemId() == kBackgroundMusicMenuId) {
			UIBackgroundMusic.mediaButtonClicked();
			handled = true;
		} else if (item.getItemId() == kShareMenuId) {
			sharePage();
			handled = true;
		} else if (item.getItemId() == android.R.id.home) {
			if (!closeActionbar) {
				this.topbarHideEverything();
			} else {
				this.finish();
			}
			handled = true;
		}

		return handled;
	}

	/**
	 * Shows or hides the action bar and the bottom bar together. INVISIBLE keeps the bottom bar's
	 * layout space.
	 */
	public void topbarToggle() {
		if (this.getSupportActionBar() != null && shouldShowTopBar) {
			if (this.getSupportActionBar().isShowing()) {
				this.getSupportActionBar().hide();
				if (bottombar != null) {
					bottombar.setVisibility(View.INVISIBLE);
				}
			} else {
				this.getSupportActionBar().show();
				if (bottombar != null) {
					bottombar.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Besides hiding the bars, this marks the top bar as closed, hides the TOC panel and clears
	 * the search.
	 */
	public void topbarHideEverything() {
		if (this.getSupportActionBar() != null && shouldShowTopBar) {
			this.getSupportActionBar().hide();
			if (bottombar != null) {
				bottombar.setVisibility(View.INVISIBLE);
			}
			closeActionbar = true;
			rlToc.setVisibility(View.GONE);
			this.clearSearchView();
		}
	}

	public void topbarShow() {
		// show the actionbar
		if (this.getSupportActionBar() != null && shouldShowTopBar) {
			this.getSupportActionBar().show();
			if (bottombar != null) {
				bottombar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Shows the top bar with the TOC list. The keyboard is dismissed first. Even when there are no
	 * JSON articles, closeActionbar is cleared, so back closes the bar.
	 */
	public void topbarShowTOC() {
		this.topbarShow();
		closeActionbar = false;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(actionbar_search.getWindowToken(), 0);
		if (json_articles != null && json_articles.size() > 0) {
			rlToc.setVisibility(View.VISIBLE);
			initTOCAdapter(false);
		}
	}

	/**
	 * Same as topbarShowTOC but fills the list with bookmarked pages.
	 */
	public void topbarShowBookmarks() {
		this.topbarShow();
		closeActionbar = false;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(actionbar_search.getWindowToken(), 0);
		if (json_articles != null && json_articles.size() > 0) {
			rlToc.setVisibility(View.VISIBLE);
			initTOCAdapter(true);
		}
	}

	/**
	 * Toggles the TOC panel. Closing it does not hide the action bar; it only lets the delayed
	 * auto-hide and the back key act normally again.
	 */
	private void handleTOC() {
		TMLog.ed(getClass(), "handleTOC");
		if (rlToc.getVisibility() == View.VISIBLE) {
			rlToc.setVisibility(View.GONE);
			closeActionbar = true;
		} else {
			closeActionbar = false;
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(actionbar_search.getWindowToken(), 0);

			if (json_articles != null && json_articles.size() > 0) {
				rlToc.setVisibility(View.VISIBLE);
				initTOCAdapter(false);
			}
		}
	}

	/**
	 * Bookmarks the current article at the page stored in articlemap; an existing bookmark is not
	 * added twice. The menu icon and any open list are then refreshed.
	 */
	public void topbarAddBookmark() {
		int current_article = ReaderApplication.currentArticle;
		int current_page = ReaderApplication.articlemap.get(current_article);
		boolean isbookmark = bookmarkhandler.isBookmark(current_article, current_page);
		if (!isbookmark) {
			bookmarkhandler.addBookmark(current_article, current_page);
		}
		this.topbarShowIsBookmarked();
		if (tocadapter != null) {
			tocadapter.notifyDataSetChanged();
		}
	}

	public void topbarRemoveBookmark() {
		int current_article = ReaderApplication.currentArticle;
		int current_page = ReaderApplication.articlemap.get(current_article);
		boolean isbookmark = bookmarkhandler.isBookmark(current_article, current_page);
		if (isbookmark) {
			bookmarkhandler.removeBookmark(current_article, current_page);
		}
		this.topbarShowIsBookmarked();
		if (tocadapter != null) {
			tocadapter.notifyDataSetChanged();
		}
	}

	/**
	 * setQuery with submit true changes the search text, and the listener from
	 * setQueryListenersToSearchview filters the TOC with it; this happens only when the TOC
	 * exists.
	 */
	public void topbarShowSearch(String searchText) {
		TMLog.ed(getClass(), "showSearch");
		this.topbarShow();
		closeActionbar = false;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(actionbar_search.getWindowToken(), 0);
		if (json_articles != null && json_articles.size() > 0) {
			rlToc.setVisibility(View.VISIBLE);
			initTOCAdapter(false);
			actionbar_search.setQuery(searchText, true);
		}
	}

	/**
	 * Empties the query without submitting it and drops focus, so the keyboard goes away.
	 */
	private void clearSearchView() {
		TMLog.ed(getClass(), "clearSearchView");
		if (actionbar_search != null) {
			actionbar_search.setQuery("", false);
			actionbar_search.clearFocus();
		}
	}

	public void topbarShowIsBookmarked() {
		this.revalidateOptionsMenu();

	}

	public void topbarHideTOC() {
		closeActionbar = true;
		rlToc.setVisibility(View.GONE);
		this.clearSearchView();
	}

	/**
	 * Shows the publication name in the foreground colour; a null name or any exception leaves the
	 * title empty.
	 */
	public void topbarUpdateTitle() {

		try {
			if (publicationsettings.getName() != null) {
				int foregroundColor = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarForegroundColor(), 1);
				Spannable text = new SpannableString(publicationsettings.getName());
				text.setSpan(new ForegroundColorSpan(foregroundColor), 0, text.length(),
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);

				getSupportActionBar().setTitle(text);
			} else {
				getSupportActionBar().setTitle("");
			}
		} catch (Exception e) {
			TMLog.e(getClass(), e);
			getSupportActionBar().setTitle("");
		}
	}

	/**
	 * The state is stored only when the publication has background music; the menu rebuild then
	 * shows the matching icon.
	 */
	public void topbarSetBackgroundMediaButton(String btnName) {

		if (UIBackgroundMusic.hasBackgroundMusic) {
			this.backgroundMusicState = btnName;
			this.revalidateOptionsMenu();
		}

	}

	/**
	 * Rebuilds the list. Each JSON article gets its index as its article number, and only articles
	 * shown in the scrubber are included. In bookmark mode it adds one TocElement per bookmarked
	 * detail page index, for example pages 0 and 4 of article 2 give two entries. The selected tab
	 * is dark grey, and search is hidden in bookmark mode.
	 */
	private void initTOCAdapter(boolean showBookmarks) {
		TMLog.ed(getClass(), "initTOCAdapter");
		ArrayList<JsonArticle> tocarticles = new ArrayList<JsonArticle>();
		ArrayList<TocElement> bookmarks = new ArrayList<TocElement>();

		tocarticles.clear();

		for (int articleIndex = 0; articleIndex < json_articles.size(); articleIndex++) {
			JsonArticle article = json_articles.get(articleIndex);
			article.setArticleNumber(articleIndex);
			if (article.isShowInScrubber()) {
				if (showBookmarks) {
					for (int j = 0; j < article.getPages().getDetailPages().size(); j++) {
						boolean isbookmark = bookmarkhandler.isBookmark(articleIndex, j);
						if (isbookmark) {
							bookmarks.add(new TocElement(article, j));
						}
					}
				} else {
					tocarticles.add(article);
				}
			}

		}

		bFavoritesTab.setBackgroundColor(showBookmarks ? Color.DKGRAY : Color.BLACK);
		bTocTab.setBackgroundColor(showBookmarks ? Color.BLACK : Color.DKGRAY);
		actionbar_search.setVisibility(showBookmarks ? View.GONE : View.VISIBLE);
		if (showBookmarks) {
			tocadapter = new TOCAdapter(this, bookmarks, this, bookmarkhandler, true);
		} else {
			tocadapter = new TOCAdapter(this, tocarticles, this, bookmarkhandler);
		}
		lvToc.setAdapter(tocadapter);
	}

	/**
	 * Toggles the bookmark of the current article and page.
	 */
	private void onArticleFavorited() {
		TMLog.ed(getClass(), "onArticleFavorited");
		int current_article = ReaderApplication.currentArticle;
		int current_page = ReaderApplication.articlemap.get(current_article);
		boolean isBookmark = bookmarkhandler.isBookmark(current_article, current_page);
		if (isBookmark) {
			this.topbarRemoveBookmark();
		} else {
			this.topbarAddBookmark();
		}
	}

	/**
	 * The share text is chosen by the isKindleFire flag; sharing counts as enabled only when that
	 * text is non-empty.
	 */
	private boolean isShareEnabledByProperties() {
		return ReaderApplication.isKindleFire ? (!properties.getShareTextAmazon().equals("")) : (!properties
				.getShareTextGooglePlay().equals(""));
	}

	private void setQueryListenersToSearchview() {
		TMLog.ed(getClass(), "setQueryListenersToSearchview");
		// The search view is found by the resource name "rlTopbarSearch" through getIdentifier,
		// under the application package.
		actionbar_search = (SearchView) root.findViewById(getResources().getIdentifier("rlTopbarSearch", "id",
				getApplicationContext().getPackageName()));
		actionbar_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false keeps the SearchView's default submit handling; filtering
				// happens on each text change instead.
				return false;

			}

			@Override
			public boolean onQueryTextChange(String newText) {
				filterSearchList(newText);
				return false;
			}
		});
	}

	@Override
	public void onJsonArticleSelected(TocElement element) {
		// Closes the TOC and jumps with a history entry; doArticleAndPageLink treats the page
		// number as 1-based.
		TMLog.ed(getClass(), "onJsonArticleSelected");
		this.topbarHideTOC();
		doArticleAndPageLink(element.getArticleNumber(), element.getHumanPageNumber(), true);
	}

	private void filterSearchList(String word) {
		TMLog.ed(getClass(), "filterSearchList");
		// The adapter is null until the TOC or bookmarks have been opened once.
		if (tocadapter != null) {
			tocadapter.filter(word);
		}
	}

	private void sharePage() {
		// The attachment depends on the share type: "App Icon" writes the icon as a PNG into the
		// saving root and shares that file, and "Issue Cover" shares the cover when it exists. Any
		// other type shares text only. A failed icon write is logged and the URI is still built.
		TMLog.ed(getClass(), "sharePage");
		if (publicationsettings.isAllowSharing()) {
			String title = this.getResources().getString(R.string.share);

			Uri uri = null;
			if (properties.getShareType().equalsIgnoreCase("App Icon")) {
				Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.app_icon);
				try {
					File file = new File(FileLocator.getRootPathForSaving(this), "app_icon.png");
					FileOutputStream outStream = new FileOutputStream(file);
					bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
					outStream.flush();
					outStream.close();
				} catch (IOException e) {
					TMLog.e(getClass(), e);
				}
				uri = Uri.parse("file://" + FileLocator.getRootPathForSaving(this) + "/app_icon.png");
			}
			if (properties.getShareType().equalsIgnoreCase("Issue Cover")) {
				File coverFile = publicationsettings.getCoverFile();
				if (coverFile != null && coverFile.exists()) {
					uri = Uri.parse("file://" + coverFile.getAbsolutePath());
				}
			}
			String placeholder_text;
			if (ReaderApplication.isKindleFire) {
				placeholder_text = properties.getShareTextAmazon();
			} else {
				placeholder_text = properties.getShareTextGooglePlay();
			}
			String replaced_text = this.replaceSharePlaceholderText(placeholder_text);
			ActivityLauncher.launchShare(this, title, uri, replaced_text);
		}
	}

	private String replaceSharePlaceholderText(String text) {
		// The article title comes from the current orientation's page and falls back to the
		// article title when empty. For example "Read %%articleTitle%% in %%appName%%", with title
		// "Summer" and app name "Reader", gives "Read Summer in Reader". The share is also tracked
		// as a page view.
		TMLog.ed(getClass(), "replaceSharePlaceholderText");
		String app_name = this.getResources().getString(R.string.app_name);
		Article article = TwixlReaderAndroidActivity.articles.get(ReaderApplication.currentArticle);
		String article_title = article.getOrientationAwarePage(ReaderApplication.getCurrentPagePosition()).getTitle();
		if (article_title == null || article_title.isEmpty()) {
			article_title = article.getTitle();
		}

		String publication_name = publicationsettings.getName();

		// Literal replacement, so titles containing '$' or '\' are inserted as-is
		String s = text.replace("%%appName%%", app_name).replace("%%articleTitle%%", article_title)
				.replace("%%publicationName%%", publication_name)
				.replace("%%articleURL%%", article.getArticleUrlString());

		Analytics.trackPageView(false, "share", article_title);

		return s;
	}

	// START Thumbviewer
	private void initRunnable() {
		// The runnable only requests the delayed hide, which itself still checks closeActionbar.
		rThumb = new Runnable() {
			@Override
			public void run() {
				hideThumbviewerAnimation(true);
			}
		};
	}

	/**
	 * Returns null while the list is null or the current index is out of range.
	 */
	public Article getCurrentArticle() {
		TMLog.ed(getClass(), "getCurrentArticle");
		Article currentArticle = null;
		if (TwixlReaderAndroidActivity.articles != null && ReaderApplication.currentArticle < TwixlReaderAndroidActivity.articles.size()) {
			currentArticle = TwixlReaderAndroidActivity.articles
					.get(ReaderApplication.currentArticle);
		}
		return currentArticle;
	}

    /**
     * Returns null when there is no current article. If the page index is out of range, the error
     * is logged and a blank new Page is returned instead of null.
     */
    public Page getCurrentPageObject() {
		TMLog.ed(getClass(), "getCurrentPageObject");
		Article article = this.getCurrentArticle();
		Page page;
		if (article == null) {
			page = null;
		} else {
			ArrayList<Page> thepages = Util.getCorrectPages(article);
			page = new Page();
			try {
				page = thepages.get(ReaderApplication.getCurrentPagePosition());
			} catch (Exception e) {
				TMLog.e(getClass(), "Error getting the pages for the current article");
			}

		}
		return page;
	}

	public void toggleTopbar() {
		// With the old scrubber, that control toggles instead. Otherwise the top bar toggles only
		// when the publication enables the scrubber. Opening it schedules rThumb after the
		// scrubber timeout, with any pending one removed first so only one is queued.
		TMLog.ed(getClass(), "toggleTopbar ");
		if (this.useOldScrubber) {
			scrubber.toggleScrubber();
		} else {
			if (this.getSupportActionBar() != null && publicationsettings.isScrubber() && shouldShowTopBar) {
				this.topbarUpdateTitle();
				if (this.getSupportActionBar().isShowing()) {
					// topbar is open, close it
					closeActionbar = true;
					hideThumbviewerAnimation(true);
				} else {
					hideThumbviewerAnimation(false);
					try {
						thumbnailhandler.removeCallbacks(rThumb);
					} catch (Exception e) {
						TMLog.e(getClass(), "No runnable found");
					}
					thumbnailhandler.postDelayed(rThumb, Math.round(properties.getScrubberTimout()));
				}
			}
		}
	}

	public void hideThumbviewerAnimation(final boolean hide) {
		// Works after 250 ms on a new Handler bound to the calling thread's looper. A hide is
		// skipped if a panel was opened in the meantime and closeActionbar is false by then.
		TMLog.ed(getClass(), "hideThumbviewerAnimation");
		long animationduration = 250;

		Handler handler = new Handler();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (hide) {
					if (closeActionbar) {
						if (getSupportActionBar() != null) {
							topbarHideEverything();
						}
					}
				} else {
					if (getSupportActionBar() != null) {
						topbarShow();
					}
				}
			}
		}, animationduration);
	}

	@Override
	public void onClick(View v) {
		TMLog.ed(getClass(), "onClick");
		if (v.getId() == R.id.bFavoritesTab) {
			this.clearSearchView();
			initTOCAdapter(true);
		}
		if (v.getId() == R.id.bTocTab)
			initTOCAdapter(false);

		String tag = "";
		if (v.getTag() != null && v.getTag().getClass() == String.class) {
			tag = (String) v.getTag();
		}
		if (tag.equals("closeview")) {
			closeWebOverlay(v);
		}

	}

	/**
	 * Every touch restarts the auto-hide timer. Returning false leaves the touch unconsumed.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		TMLog.ed(getClass(), "onTouch");

		resetThumbnailTocTimer();
		return false;
	}

	/**
	 * Removing before posting keeps at most one rThumb pending. The null check covers touches that
	 * arrive before initApplication has created the handler.
	 */
	public void resetThumbnailTocTimer() {
		TMLog.ed(getClass(), "resetThumbnailTocTimer");
		if (thumbnailhandler != null) {
			thumbnailhandler.removeCallbacks(rThumb);
			thumbnailhandler.postDelayed(rThumb, Math.round(properties.getScrubberTimout()));
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		TMLog.ed(getClass(), "onPageScrollStateChanged");
		if (state == ViewPager.SCROLL_STATE_DRAGGING) {

			this.resetThumbnailTocTimer();
			if (this.getSupportActionBar() != null) {

				this.topbarHideTOC();
			}
		}
	}

	/**
	 * Frees the views of one article. Out-of-range indexes, such as -1 at the first article, are
	 * ignored.
	 */
	private void cleanupArticle(int articleIndex) {
		TMLog.ed(getClass(), "cleanupArticle");
		if (articleIndex < TwixlReaderAndroidActivity.articles.size() && articleIndex >= 0) {
			if (TwixlReaderAndroidActivity.articles.get(articleIndex) != null) {
				ScrollView scrollview = this.getScrollView(articleIndex);
				if (scrollview instanceof ArticleScrollview) {
					ArticleScrollview articleScrollview = (ArticleScrollview) scrollview;
					articleScrollview.cleanUp();
				} else if (scrollview instanceof LongpageScrollview) {
					LongpageScrollview longpageScrollview = (LongpageScrollview) scrollview;
					longpageScrollview.cleanup();
				}
			}
		}
	}

	/**
	 * After a jump, frees the old article and its two neighbours unless they are within one of the
	 * new article. For example moving from 5 to 9 cleans 5, 6 and 4, while moving from 8 to 9
	 * cleans only 7.
	 */
	private void cleanupArticlesAfterJump() {
		if (ReaderApplication.previousArticle != ReaderApplication.currentArticle
				&& ReaderApplication.previousArticle != ReaderApplication.currentArticle - 1
				&& ReaderApplication.previousArticle != ReaderApplication.currentArticle + 1) {
			cleanupArticle(ReaderApplication.previousArticle);
		}

		if (ReaderApplication.previousArticle + 1 != ReaderApplication.currentArticle
				&& ReaderApplication.previousArticle + 1 != ReaderApplication.currentArticle - 1
				&& ReaderApplication.previousArticle + 1 != ReaderApplication.currentArticle + 1) {
			cleanupArticle(ReaderApplication.previousArticle + 1);
		}

		if (ReaderApplication.previousArticle - 1 != ReaderApplication.currentArticle
				&& ReaderApplication.previousArticle - 1 != ReaderApplication.currentArticle - 1
				&& ReaderApplication.previousArticle - 1 != ReaderApplication.currentArticle + 1) {
			cleanupArticle(ReaderApplication.previousArticle - 1);
		}
	}

	/**
	 * Resets an article's scroll position. Any scroll view that is not an ArticleScrollview is
	 * treated as a LongpageScrollview.
	 */
	private void scrollArticleToTop(int articleIndex) {
		TMLog.ed(getClass(), "removeAllExtraViewsAndTimers");
		if (TwixlReaderAndroidActivity.articles != null && TwixlReaderAndroidActivity.articles.size() > 0 && TwixlReaderAndroidActivity.articles.size() >= articleIndex + 1) {
			ScrollView scrollview = this.getScrollView(articleIndex);
			if (scrollview != null) {
				if (scrollview instanceof ArticleScrollview) {
					ArticleScrollview articleScrollview = (ArticleScrollview) scrollview;
					if (articleScrollview != null) {
						articleScrollview.scrollToTop();
					}
				} else {
					LongpageScrollview longpageScrollview = (LongpageScrollview) scrollview;
					if (longpageScrollview != null) {
						longpageScrollview.scrollToTop();
					}
				}
			}
		}
	}

	/**
	 * Runs auto play for the current article's scroll view, passing on whether it resumes from
	 * fullscreen.
	 */
	public void startAutoPlay(boolean fromFullScreen) {
		TMLog.ed(getClass(), "startAutoPlay");
		int articleIndex = ReaderApplication.currentArticle;
		if (articleIndex < TwixlReaderAndroidActivity.articles.size() && articleIndex >= 0) {
			if (TwixlReaderAndroidActivity.articles.get(articleIndex) != null) {
				ScrollView scrollview = this.getScrollView(articleIndex);
				if (scrollview instanceof ArticleScrollview) {
					ArticleScrollview articleScrollview = (ArticleScrollview) scrollview;
					articleScrollview.runAutoPlay(fromFullScreen);
				} else {
                    if (scrollview instanceof LongpageScrollview) {
						LongpageScrollview longpageScrollview = (LongpageScrollview) scrollview;
						longpageScrollview.runAutoPlay(fromFullScreen);
					}
				}
			}
		}
	}

	public void stopAutoPlay() {
		TMLog.ed(getClass(), "stopAutoPlay");
		// The try block means a missing article list, for example during onPause before parsing
		// ends, is only logged.
		try {

			int articleIndex = ReaderApplication.currentArticle;
			if (articleIndex < TwixlReaderAndroidActivity.articles.size() && articleIndex >= 0) {
				if (TwixlReaderAndroidActivity.articles.get(articleIndex) != null) {
					ScrollView scrollview = this.getScrollView(articleIndex);
					if (scrollview instanceof ArticleScrollview) {
						ArticleScrollview articleScrollview = (ArticleScrollview) scrollview;
						articleScrollview.stopAutoPlay();
					} else if (scrollview instanceof LongpageScrollview) {
						LongpageScrollview longpageScrollview = (LongpageScrollview) scrollview;
						longpageScrollview.stopAutoPlay();
					}
				}
			}

		} catch (Exception e) {
			TMLog.e(getClass(), e);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// pre render

		if (position != ReaderApplication.currentArticle && positionOffsetPixels == 0) {
			// The change branch runs when the pager has settled, with a zero pixel offset, on a
			// position other than currentArticle. For example, swiping from 3 to 4 resets article
			// 3 to page 0 and scrolls it to the top, cleans 3 and 5, renders the stored page of 4,
			// restarts auto play and tells the library host.
			this.stopCurrentAudio();

			ReaderApplication.previousArticle = ReaderApplication.currentArticle;
			int currentarticle = myPager.getCurrentItem();
			ReaderApplication.currentArticle = currentarticle;
			// register change to scrubber
			if (useOldScrubber) {
				scrubber.pageChanged(currentarticle);
			}

			this.addHistory(currentarticle + "/1");
			Analytics.trackPageView(false);

			// The article left behind reopens on its first page.
			ReaderApplication.articlemap.append(ReaderApplication.previousArticle, 0);

			this.scrollArticleToTop(ReaderApplication.previousArticle);

			this.cleanupArticle(ReaderApplication.currentArticle - 1);
			this.cleanupArticle(ReaderApplication.currentArticle + 1);
			rightArticleRendered = false;
			leftArticleRendered = false;

			// show the highlight state
			this.topbarShowIsBookmarked();
			Article article = TwixlReaderAndroidActivity.articles.get(currentarticle);
			ArrayList<Page> thepages = Util.getCorrectPages(article);
			// Renders only the page whose index matches the article's entry in articlemap.
			for (int jpage = 0; jpage < thepages.size(); jpage++) {
				// Fetch the page
				if (jpage == ReaderApplication.articlemap.get(currentarticle)) {
					int current = ReaderApplication.articlemap.get(currentarticle);
					Page p = thepages.get(current);
					// Render the page
					renderPageFromView(jpage, p, currentarticle);
				}
			}
			startAutoPlay(false);
			sendMessageBack("go_to_article", null);
		} else {
			// RENDERING TO THE LEFT OR RIGHT
			if (position == ReaderApplication.currentArticle && positionOffset > 0) {
                // Dragging toward the next article, with position equal to currentArticle and a
                // positive offset, pre-renders that article's stored page once.
                if (!rightArticleRendered) {
					if (ReaderApplication.currentArticle < articles.size() - 1) {
						rightArticleRendered = true;
						int iarticle = ReaderApplication.currentArticle + 1;
						Article article = TwixlReaderAndroidActivity.articles.get(ReaderApplication.currentArticle + 1);
						ArrayList<Page> thepages = Util.getCorrectPages(article);
						for (int jpage = 0; jpage < thepages.size(); jpage++) {
							// Fetch the page
							if (jpage == ReaderApplication.articlemap.get(iarticle)) {
								int current = ReaderApplication.articlemap.get(iarticle);
								Page p = thepages.get(current);
								// Render the page
								renderPageFromView(jpage, p, iarticle);
							}
						}
					}
				}
			} else {
				// Dragging toward the previous article makes the pager report position
				// currentArticle - 1, so this pre-renders the left neighbour once.
				if (!leftArticleRendered && positionOffset > 0 && ReaderApplication.currentArticle > 0) {
					leftArticleRendered = true;
					int iarticle = ReaderApplication.currentArticle - 1;
					Article article = TwixlReaderAndroidActivity.articles.get(iarticle);
					ArrayList<Page> thepages = Util.getCorrectPages(article);
					for (int jpage = 0; jpage < thepages.size(); jpage++) {
						// Fetch the page
						if (jpage == ReaderApplication.articlemap.get(iarticle)) {
							int current = ReaderApplication.articlemap.get(iarticle);
							Page p = thepages.get(current);
							// Render the page
							renderPageFromView(jpage, p, iarticle);
						}
					}
				}

			}
		}
	}

	@Override
	public void onPageSelected(int page) {
        UIBackgroundMusic.pageChanged(page);
	}

	@Override
	protected void onResume() {
		TMLog.ed(getClass(), "onResume");
		if (TwixlReaderAndroidActivity.publicationsettings != null && TwixlReaderAndroidActivity.publicationsettings.isValidPublication()
				&& !fromCreated) {
			startAutoPlay(fromFullScreen);
			fromFullScreen = false;
		} else {
			Analytics.onResume();
		}
		fromCreated = false;
        UIBackgroundMusic.onActivityResume();
        if (this.appRootView !=null) this.appRootView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TMLog.ed(getClass(), "onDestroy");
		TMLog.flush();
		if (TwixlReaderAndroidActivity.publicationsettings != null && TwixlReaderAndroidActivity.publicationsettings.isValidPublication()) {

		}
		// Resets the version-warning flag so the warning can show again.
		if (VersionUtil.isShowing()) {
			VersionUtil.resetDidShow();
		}

		System.gc();
	}

	@Override
	protected void onPause() {
		TMLog.ed(getClass(), "onPause");
		stopCurrentAudio();
		stopAutoPlay();
		TMLog.flush();
		Analytics.onPause();

        UIBackgroundMusic.onActivityPause();
        if (this.appRootView!=null) this.appRootView.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		TMLog.ed(getClass(), "onStop");
		Analytics.onStop();
		TMLog.flush();
		super.onStop();
	}

	@Override
	protected void onStart() {
		TMLog.ed(getClass(), "onStart");
		Analytics.onStart();
		super.onStart();
		getSupportActionBar().hide();
	}

	@Override
	public void onBackPressed() {
		TMLog.ed(getClass(), "onBackPressed");

		if (isMultistateFullscreen) {
			if (currentFullscreenVF != null) {
				final MultistateViewFlipper vf = currentFullscreenVF;

				// The multistate, slide and view indexes come from tags on the flipper; if
				// fullscreen is flagged but no flipper is stored, back does nothing.
				Multistate tag = (Multistate) vf.getTag(R.id.multistate);
				ImageView ivzero = (ImageView) vf.findViewById(R.id.zero);
				ImageView ivone = (ImageView) vf.findViewById(R.id.one);
				ImageView ivtwo = (ImageView) vf.findViewById(R.id.two);
				int currentIndex = (Integer) vf.getTag(R.id.currentslide);
				int currentView = (Integer) vf.getTag(R.id.currentview);
				RelativeLayout interactiveContainter = this.getInteractiveContainer();
				vf.goToNormaleModeMultistate(this, interactiveContainter, ivzero, ivone, ivtwo, currentIndex, currentView);
			}
		} else if (EmbeddedWebviewerShown) {
			this.hideEmbeddedWebviewer();
		} else if (isWeboverlayShown) {
			this.exitWeboverlay();
		} else if (!closeActionbar) {
			this.topbarHideEverything();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Shows a dialog that cannot be cancelled; when quit is true, OK finishes the activity.
	 * Failures to show it are logged.
	 */
	public void showAlert(String message, final boolean quit) {
		TMLog.ed(getClass(), "showAlert");
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (quit) {
						TwixlReaderAndroidActivity.this.finish();
					}
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception ex) {
			TMLog.e(getClass(), ex);
		}
	}

	/**
	 * Only the library app type broadcasts. The intent action is the package name, and the extras
	 * are the action, an optional assetPath, the orientation, the article index and the page
	 * position.
	 */
	public void sendMessageBack(String action, String assetPath) {
		TMLog.ed(getClass(), "sendMessageBack");
		if (ReaderApplication.appType == Publication.Type.library) {
			Intent intent = new Intent();
			intent.setAction(this.getApplicationContext().getPackageName());
			TMLog.i(getClass(), "set Action: " + this.getApplicationContext().getPackageName());
			intent.putExtra("action", action);
			if (assetPath != null)
				intent.putExtra("assetPath", assetPath);
			intent.putExtra("isPortrait", isPortrait);
			intent.putExtra("article", ReaderApplication.currentArticle);
			intent.putExtra("page", ReaderApplication.getCurrentPagePosition());

			TMLog.i(getClass(), "Sending message: " + intent.getExtras().toString());
			this.sendBroadcast(intent);
		}

	}

	public int getTotalItems() {
		return TwixlReaderAndroidActivity.articles.size();
	}

	/**
	 * Returns the scroll view owned by the registered fragment at that index, or null when no
	 * fragment exists. Any exception, such as a null adapter before renderViewPager, also yields
	 * null.
	 */
	public ScrollView getItemAt(int requestIndex) {
		ScrollView v = null;

		try {
			Fragment f = adapter.getRegisteredFragment(requestIndex);
			if (f != null) {
				if (f instanceof LongpageFragment) {
					LongpageFragment longpageFragment = (LongpageFragment) f;
					v = longpageFragment.longpageScrollview;
				} else {
					ArticleFragment af = (ArticleFragment) f;
					v = af.articleScrollview;
				}
			}
		} catch (Exception e) {
		}

		return v;
	}

	/**
	 * Forwards the movie id to whichever interactive container type the current article uses.
	 */
	public void stopMovieBecauseSoundStarted(int mid) {

		RelativeLayout rl = this.getInteractiveContainer();
		if (rl instanceof PageInteractiveContent) {
			PageInteractiveContent ic = (PageInteractiveContent) rl;
			ic.stopMovieBecauseSoundStarted(mid);
		}

		else if (rl instanceof LongpageInteractiveContainer) {
			LongpageInteractiveContainer ic = (LongpageInteractiveContainer) rl;
			ic.stopMovieBecauseSoundStarted(mid);
		}
	}

	// //// UI FUNCTIONALITY
	public void tapCheck(double x, double y) {
		// The x and y values are screen pixels. Each hit test runs only while no earlier one has
		// handled the tap, and the top bar toggles only if none did and no fullscreen multistate
		// or browser is shown.
		TMLog.ed(getClass(), "tapCheck");
		Page p = getCurrentPageObject();
		if (p != null) {
			this.showTopbar = true;
			if (!isMultistateFullscreen && !EmbeddedWebviewerShown) {
				this.checkForButtons(p, (int) x, (int) y);
				if (showTopbar)
					this.checkForMultistates((int) x, (int) y, p);
				if (showTopbar)
					this.checkForMovies(x, y, p);
				if (showTopbar)
					this.checkForSounds(p, (int) x, (int) y);
			}
			if (this.showTopbar && !isMultistateFullscreen && !EmbeddedWebviewerShown) {
				this.toggleTopbar();
			}
		}
	}

	/**
	 * The coordinates are relative to the scrollable's content, so no page offsets are added.
	 * Multistates are not checked here.
	 */
	public boolean tapCheckScrollable(Scrollable s, RelativeLayout childContainer, int x, int y) {
		TMLog.ed(getClass(), "tapCheckScrollable");
		interactionTriggerAfterTap = false;
		checkForButtonsInScrollable(s, x, y, childContainer);
		if (!interactionTriggerAfterTap)
			checkForMoviesInScrollable(s, x, y, childContainer);
		if (!interactionTriggerAfterTap)
			checkForSoundsInScrollable(s, x, y);

		return interactionTriggerAfterTap;
	}

	private void checkForButtons(Page p, int x, int y) {
		TMLog.ed(getClass(), "checkForActions");
		// AREAS
		for (int j = 0; j < p.getButtons().size(); j++) {
			if (showTopbar) {
				TMButton button = p.getButtons().get(j);
				if (Util.tapAreaCheck(x, y, ReaderApplication.offsetX + (button.getX() * ReaderApplication.scale),
						ReaderApplication.offsetY + (button.getY() * ReaderApplication.scale), button.getH() * ReaderApplication.scale,
						button.getW() * ReaderApplication.scale)) {
					if (!button.getNormal().equals("")) {

						RelativeLayout interactiveContainer = this.getInteractiveContainer();
						if (interactiveContainer != null) {
							// The highlight view is the UIButton tagged with the button's normal
							// image name; buttons without a normal image only run their actions.
							final UIButton uiButton = (UIButton) interactiveContainer.findViewWithTag(button.getNormal());
							if (uiButton != null) {
								uiButton.toggle();
							}
						}
					}
					this.doActions(button, p, 0);
					showTopbar = false;
				}
			}
		}
	}

	/**
	 * Same as checkForButtons but in scrollable coordinates, with no page offset.
	 */
	private void checkForButtonsInScrollable(Scrollable scrollable, int x, int y, RelativeLayout childContainer) {
		TMLog.ed(getClass(), "checkForActions");
		// AREAS
		for (int j = 0; j < scrollable.getButtons().size(); j++) {
			if (!interactionTriggerAfterTap) {
				TMButton button = scrollable.getButtons().get(j);
				if (Util.tapAreaCheck(x, y, button.getX() * ReaderApplication.scale, button.getY() * ReaderApplication.scale,
						button.getH() * ReaderApplication.scale, button.getW() * ReaderApplication.scale)) {
					// This does the highlight
					if (!button.getNormal().equals("")) {
						final UIButton uiButton = (UIButton) childContainer.findViewWithTag(button.getNormal());
						if (uiButton != null) {
							uiButton.toggle();
						}
					}
					this.doActions(button, scrollable, 0);
					interactionTriggerAfterTap = true;
				}
			}
		}
	}

	/**
	 * The first sound area hit starts its audio and ends the tap handling.
	 */
	private void checkForSounds(Page page, int x, int y) {
		TMLog.ed(getClass(), "checkForSounds");
		// AREAS
		for (int j = 0; j < page.getSounds().size(); j++) {
			if (showTopbar) {
				Sound sound = page.getSounds().get(j);
				if (Util.tapAreaCheck(x, y, ReaderApplication.offsetX + (sound.getX() * ReaderApplication.scale),
						ReaderApplication.offsetY + (sound.getY() * ReaderApplication.scale), sound.getH() * ReaderApplication.scale,
						sound.getW() * ReaderApplication.scale)) {
					UISound.createAudio(this, sound, 0);
					showTopbar = false;
				}
			}
		}
	}

	/**
	 * Same as checkForSounds but in scrollable coordinates.
	 */
	private void checkForSoundsInScrollable(Scrollable s, int x, int y) {
		TMLog.ed(getClass(), "checkForSounds");
		// AREAS
		for (int j = 0; j < s.getSounds().size(); j++) {
			if (!interactionTriggerAfterTap) {
				Sound sound = s.getSounds().get(j);
				if (Util.tapAreaCheck(x, y, sound.getX() * ReaderApplication.scale, sound.getY() * ReaderApplication.scale,
						sound.getH() * ReaderApplication.scale, sound.getW() * ReaderApplication.scale)) {
					UISound.createAudio(this, sound, 0);
					interactionTriggerAfterTap = true;
				}
			}
		}
	}

	/**
	 * For a hit movie area, stopMovieBecauseSoundStarted is called with that movie's id, then the
	 * MovieArea tagged "movie" plus the id is started and the library host receives "assetLoad"
	 * with the movie URL.
	 */
	private void checkForMovies(double x, double y, Page p) {
		ArrayList<Movie> movies = p.getMovies();
		for (Movie m : movies) {
			if (this.showTopbar) {
				double moviex = m.getX();
				double moviey = m.getY();
				double moview = m.getW();
				double movieh = m.getH();
				if (Util.tapAreaCheck(x, y, ReaderApplication.offsetX + (ReaderApplication.scale * moviex), ReaderApplication.offsetY
						+ (ReaderApplication.scale * moviey), movieh * ReaderApplication.scale, moview * ReaderApplication.scale)) {
                    showTopbar = false;
					RelativeLayout rl = this.getInteractiveContainer();
					if (rl!=null) {
						if (rl instanceof PageInteractiveContent) {
							PageInteractiveContent pic = (PageInteractiveContent) rl;

							if (pic != null) {
								pic.stopMovieBecauseSoundStarted(m.getId());
							}
						} else if (rl instanceof LongpageInteractiveContainer) {
							LongpageInteractiveContainer lic = (LongpageInteractiveContainer) rl;
							if (lic != null) {
								lic.stopMovieBecauseSoundStarted(m.getId());
							}
						}
					}
					MovieArea movieArea = (MovieArea) this.getInteractiveContainer().findViewWithTag("movie" + m.getId());
					if (movieArea != null) {
						movieArea.startMovie(false);
						sendMessageBack("assetLoad", m.getUrl());
					}

				}
			}
		}
	}

	/**
	 * Finds the scrollable's view by the tag "scrollable" plus its file and starts the MovieArea
	 * in its interactive container for each of the three scrollable view types. This check does
	 * not set interactionTriggerAfterTap.
	 */
	private void checkForMoviesInScrollable(Scrollable scrollable, int x, int y, RelativeLayout childContainer) {
		TMLog.ed(getClass(), "checkForMovies");
		// AREAS
		for (int j = 0; j < scrollable.getMovies().size(); j++) {
			if (!interactionTriggerAfterTap) {
				Movie movie = scrollable.getMovies().get(j);
				if (Util.tapAreaCheck(x, y, movie.getX() * ReaderApplication.scale, movie.getY() * ReaderApplication.scale,
						movie.getH() * ReaderApplication.scale, movie.getW() * ReaderApplication.scale)) {
					RelativeLayout rl = this.getInteractiveContainer();
					if (rl instanceof PageInteractiveContent) {
						((PageInteractiveContent) rl).stopMovieBecauseSoundStarted(movie.getId());
					} else if (rl instanceof LongpageInteractiveContainer) {
						((LongpageInteractiveContainer) rl).stopMovieBecauseSoundStarted(movie.getId());
					}
					View sv = this.getInteractiveContainer().findViewWithTag("scrollable" + scrollable.getFile());
					if (sv != null) {
						if (sv instanceof ScrollableView) {
							ScrollableView scrollableView = (ScrollableView) sv;
							MovieArea movieArea = (MovieArea) scrollableView.interactiveContainer.findViewWithTag("movie" + movie.getId());
							movieArea.startMovie(false);
						} else if (sv instanceof ScrollableHorizontalView) {
							ScrollableHorizontalView scrollableView = (ScrollableHorizontalView) sv;
							MovieArea movieArea = (MovieArea) scrollableView.interactiveContainer.findViewWithTag("movie" + movie.getId());
							movieArea.startMovie(false);
						} else if (sv instanceof ScrollableZoomView) {
							ScrollableZoomView scrollableView = (ScrollableZoomView) sv;
							MovieArea movieArea = (MovieArea) scrollableView.interactiveContainer.findViewWithTag("movie" + movie.getId());
							movieArea.startMovie(false);
						}
					}

				}
			}
		}
	}

	/**
	 * Converts the tap into the flipper's own coordinates. For example x 300, offsetX 40, m.x 100
	 * and scale 1.5 give 110. The flipper is found by the multistate id, and its tapCheck result
	 * decides whether the tap counts as handled.
	 */
	private void checkForMultistates(double x, double y, Page p) {
		TMLog.ed(getClass(), "checkForMultistates");

		ArrayList<Multistate> multistates = p.getMultistates();
		for (Multistate m : multistates) {
			if (this.showTopbar) {
				RelativeLayout interactiveContainer = this.getInteractiveContainer();
				if (interactiveContainer != null) {
					final MultistateViewFlipper vf = (MultistateViewFlipper) interactiveContainer.findViewById(m.getId());
					if (vf != null) {
						this.showTopbar = !vf.tapCheck((int) (x - ReaderApplication.offsetX - (m.getX() * ReaderApplication.scale)),
								(int) (y - ReaderApplication.offsetY - m.getY() * ReaderApplication.scale));
					}
				}
			}
		}
	}

	public void doArticleAndPageLink(int articleId, int pageId, boolean addToHistory) {
		// pageId is 1-based, and values below 1 mean the first page, so pageId 3 stores index 2
		// and records history "7/3" for article 7. A jump within the same article only moves an
		// ArticleScrollview. Exceptions are logged.
		TMLog.ed(getClass(), "doArticleAndPageLink");
		try {
			stopCurrentAudio();

			int i = pageId - 1;
			if (pageId < 1)
				i = 0;

			// Set the correct page of the article we are going to visit
			ReaderApplication.articlemap.put(articleId, i);

			if (addToHistory) {
				this.addHistory(articleId + "/" + (i + 1));
				Analytics.trackPageView(false);
			}
			if (articleId != ReaderApplication.currentArticle) {
				ScrollView scrollview = this.getScrollView(ReaderApplication.currentArticle);
				ViewPager vp = (ViewPager) scrollview.getParent().getParent();
				if (vp != null) {
					// currentArticle is updated before setCurrentItem, so when the pager settles,
					// onPageScrolled sees position equal to currentArticle and does not run its
					// swipe-change steps a second time.
					ReaderApplication.previousArticle = ReaderApplication.currentArticle;
					ReaderApplication.currentArticle = articleId;
					ReaderApplication.articlemap.append(ReaderApplication.previousArticle, 0);
					this.scrollArticleToTop(ReaderApplication.previousArticle);

					int iarticle = ReaderApplication.currentArticle;
					Article article = TwixlReaderAndroidActivity.articles.get(iarticle);

					// A live fragment is rendered and moved at once; otherwise the adapter's
					// initial fields make the new fragment open at page i.
					if (adapter.getRegisteredFragment(iarticle) != null) {
						ScrollView sv = this.getScrollView(ReaderApplication.currentArticle);
						if (sv instanceof LongpageScrollview) {
							LongpageScrollview longpageScrollview = (LongpageScrollview) sv;
							longpageScrollview.render();
							longpageScrollview.runAutoPlay(false);
						} else if (sv instanceof ArticleScrollview) {
							final ArticleScrollview articleScrollview = (ArticleScrollview) sv;
							articleScrollview.renderPage(i, null);
							articleScrollview.movetoPage(i);
							articleScrollview.runAutoPlay(false);
						}

					} else {
						adapter.initialArticleName = article.getName();
						adapter.initialPageIdx = i;
					}

					// The pager moves without animation; neighbour flags are reset and the menu is
					// rebuilt for the new bookmark state.
					vp.setCurrentItem(articleId, false);
					this.cleanupArticlesAfterJump();
					rightArticleRendered = false;
					leftArticleRendered = false;
					this.revalidateOptionsMenu();
				}
			} else {
				ScrollView scrollView = this.getScrollView(articleId);
				if (scrollView instanceof ArticleScrollview) {
					ArticleScrollview articleScrollview = (ArticleScrollview) scrollView;
					articleScrollview.gotoPage(i, false);
				}
			}
		} catch (Exception ex) {
			TMLog.e(getClass(), ex);
		}
	}

	public void checkForTpPagelink(String url) {
		TMLog.ed(getClass(), "checkForTpPagelink");
		Uri pageUri = Uri.parse(url.trim());
		if (pageUri.getScheme().equalsIgnoreCase("navto")) {
			url = "tp-pagelink://" + pageUri.getHost();
			if (pageUri.getFragment() != null) {
				url += "/" + (Integer.parseInt(pageUri.getFragment()) + 1);
			}
		}

		String[] artpage = url.split("://");
		if (artpage.length >= 2) {
			String[] pagelinkParts = artpage[1].split("/");
			boolean articleExists = false;
			int newArticle = 0;
			boolean isHorizontalOnly = publicationsettings.isHorizontalOnly();
			if (pagelinkParts.length >= 1) {
				pagelinkParts[0] = StringUtil.slug(pagelinkParts[0]);
				for (int index = 0; index < articles.size(); index++) {
					Article art = articles.get(index);
					// Horizontal-only articles are named with a page suffix of page plus 1000, so
					// "intro/3" looks for "intro_1003", and a missing or non-numeric page looks
					// for "intro_1001".
					if (isHorizontalOnly) {
						String articleName = pagelinkParts[0];
						String newpagename = articleName + "_"
								+ ((pagelinkParts.length > 1 && StringUtil.isInteger(pagelinkParts[1]) ? Integer.parseInt(pagelinkParts[1]) : 1) + 1000);
						if (StringUtil.slug(art.getName()).equalsIgnoreCase(newpagename)) {
							articleExists = true;
							newArticle = index;
							break;
						}

					} else {
						if (StringUtil.slug(art.getName()).equalsIgnoreCase(pagelinkParts[0])) {
							articleExists = true;
							newArticle = index;
							break;
						}
					}
				}

				// An unknown article only shows a toast with the link.
				if (!articleExists) {
					Toast.makeText(this, this.getResources().getString(R.string.NonExistingArticle) + url, Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// A bare article name opens its first page. A numeric second part opens that page, or
			// the first page for horizontal-only publications. Any other form does nothing.
			if (pagelinkParts.length == 1) {
				this.doArticleAndPageLink(newArticle, -1, true);
			}
			if (pagelinkParts.length == 2 && StringUtil.isInteger(pagelinkParts[1])) {
				this.doArticleAndPageLink(newArticle, isHorizontalOnly ? 0 : Integer.parseInt(pagelinkParts[1]), true);
			}
		}
	}

    public void doWeblink(String url) {
		// Dispatch order: ".pdf" links, with spaces encoded as %20, go to PdfUtil. Other links are
		// rewritten by TMFile.getWebviewUrl and then handled as mail, call, the external-browser
		// marker, a tp link, the two app-link schemes, and finally the in-app browser. Any
		// exception shows an error toast.
		TMLog.ed(getClass(), "doWeblink");

		Analytics.trackPageView(false, "weblink", url);
		try {
			if (url.endsWith(".pdf")) {
				PdfUtil.handlePdf(this, url.replace(" ", "%20"));
			} else {
				url = TMFile.getWebviewUrl(url);
				if (url.startsWith("mailto:")) {
					ActivityLauncher.launchMail(this, url);
				} else if (url.startsWith("tel:") || url.startsWith("callto:")) {
					ActivityLauncher.launchCall(this, url);
				} else if (url.contains(UIWebview.EXTERNAL_BROWSER_STRING)) {
					ActivityLauncher.launchBrowser(this, url);
				} else {
					if (TpLinkUtil.tpLinkDetect(this, url)) {
						TMLog.w(getClass(), "Special tp link detected : " + url);
					} else {

						// Facebook links are handed to the system
						try {
							Uri uri = Uri.parse(url);
							if (uri.getScheme().equals("fb") || uri.getScheme().equals("facebook")) {
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
								return;
							}
						} catch (Exception e) {
							TMLog.e(getClass(), e);
						}

						// Links that need the network are blocked with a dialog when there is no
						// connection.
						if (this.connectionNeededUrl(url) && !Util.hasNetworkConnection(this)) {
							this.showNoConnectionDialog();
						} else {

							if (getSupportActionBar() != null) {
								this.topbarHideEverything();
							}
							// The in-app browser fills ReaderApplication's width and height on top
							// of root, and auto play stops while it is shown.
							mEmbeddedWebview = (UIEmbeddedWebbrowser) LayoutInflater.from(this).inflate(R.layout.embedded_webview, null);
							mEmbeddedWebview.attendWebviewer(this, url);
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) ReaderApplication.width, (int) ReaderApplication.height);
							root.addView(mEmbeddedWebview, lp);
							root.bringChildToFront(mEmbeddedWebview);
							EmbeddedWebviewerShown = true;
							stopAutoPlay();
						}
					}
				}
			}

		} catch (Exception ex) {
			TMLog.e(getClass(), "Failed to load URL: " + url, ex);
			Toast.makeText(this, this.getResources().getString(R.string.errorwebview), Toast.LENGTH_SHORT).show();
		}
	}

	public void goBack() {
		// Goes to the previous "article/page" entry without recording it, then drops the last
		// entry. For example, history [0/1, 3/1, 5/2] with previous "3/1" goes to 3/1 and leaves
		// [0/1, 3/1] with previous "0/1".
		TMLog.ed(getClass(), "goBack");
		if (!previousVisitUrl.equals("")) {
			String[] parts = previousVisitUrl.split("/");
			this.doArticleAndPageLink(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), false);
			// remove last one in stack
			history.remove(history.size() - 1);
			if (history.size() > 1) {
				previousVisitUrl = history.get(history.size() - 2);
			} else {
				previousVisitUrl = "";
			}
		}
	}

	public void addHistory(String url) {
		// Ignores a URL equal to the last entry. Otherwise the old last entry becomes
		// previousVisitUrl before the new one is appended.
		TMLog.ed(getClass(), "addHistory:");
		boolean addHistory = true;
		if (history.size() > 0) {
			if (!history.get(history.size() - 1).equals(url)) {
				previousVisitUrl = history.get(history.size() - 1);
			} else {
				addHistory = false;
			}
		}
		if (addHistory) {
			history.add(url);
		}
	}

	public RelativeLayout getInteractiveContainer() {
		// A long page has one interactive container; an article scroll view returns the container
		// of its current page. Returns null when the current article has no fragment.
		TMLog.ed(getClass(), "getInteractiveContainter");
		RelativeLayout interactiveContainer;
		ScrollView scrollview = this.getScrollView(ReaderApplication.currentArticle);
		if (scrollview == null) {
			interactiveContainer = null;
		} else if (scrollview instanceof LongpageScrollview) {
			LongpageScrollview lp = (LongpageScrollview) scrollview;
			interactiveContainer = lp.interactiveContainer;
		} else {
			ArticleScrollview as = (ArticleScrollview) scrollview;
			interactiveContainer = as.getCurrentInteractiveContainer();
		}
		return interactiveContainer;
	}

	/**
	 * Stores the publication's design size, which calculateScale and the offset methods use.
	 */
	public void setDimensions(int w, int h) {
		this.xmlWidth = w;
		this.xmlHeight = h;
	}

	// //// RESIZING METHODS

	public void calculateScaleAndOffset() {
		// Scale is computed first because both offset methods use it.
		TMLog.ed(getClass(), "calcuteScaleAndOffset");
		this.calculateScale();
		if (isPortrait)
			this.calculateOffSetPortrait();
		else
			this.calculateOffSetLandscape();
	}

	private void calculateScale() {
		// Fits the design into the screen using the smaller ratio. In landscape, a 1920x1137
		// screen with a 1024x768 design and no correction gives 1.875 and about 1.48, so the scale
		// is about 1.48. Portrait swaps the design sides.
		TMLog.ed(getClass(), "calculateScale");
		double horizontalScale;
		double verticalScale;
		if (isPortrait) {
			horizontalScale = ReaderApplication.width / this.xmlHeight;
			verticalScale = ReaderApplication.height / (xmlWidth - getXmlCorrection());
			ReaderApplication.scale = Math.min(verticalScale, horizontalScale);
		} else {
			horizontalScale = ReaderApplication.width / this.xmlWidth;
			verticalScale = ReaderApplication.height / (xmlHeight - getXmlCorrection());
			ReaderApplication.scale = Math.min(verticalScale, horizontalScale);
		}
	}

	public int getXmlCorrection() {
		// Design pixels subtracted from the page height. 1024x768 layouts lose 20 when the status
		// bar is shown and 0 otherwise, the three listed phone sizes and an unknown type lose 0,
		// and any other known type loses 48.
		TMLog.ed(getClass(), "getXmlCorrection");
		int DEFAULT_SYSTEMBAR_HEIGHT = 48;
		int DEFAULT_STATUSBAR_HEIGHT = 20;

		int result = DEFAULT_SYSTEMBAR_HEIGHT;
		PublicationUtil.XmlTypes publicationType = PublicationUtil.getPublicationXmlType();
		if (publicationType != null) {
			if (publicationType.getName().equalsIgnoreCase("1024x768")) {
				boolean showStatusBar = false;
				try {
					showStatusBar = publicationsettings.isShowStatusBar();
				} catch (Exception e) {
					TMLog.e(getClass(), "Failed to get isShowStatusBar", e);
				}

				result = showStatusBar ? DEFAULT_STATUSBAR_HEIGHT : 0;
			} else if (publicationType.getName().equalsIgnoreCase("568x320")
					|| publicationType.getName().equalsIgnoreCase("667x375")
					|| publicationType.getName().equalsIgnoreCase("736x414")) {
				result = 0;
			}
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * Centres the scaled page; a side that overflows gets offset 0. Continuing the 1.48 example,
	 * offsetX is about (1920 - 1516) / 2 = 202 and offsetY is about 0.
	 */
	private void calculateOffSetLandscape() {
		TMLog.ed(getClass(), "calculateOffSetLandscape");
		double deltaw = ReaderApplication.width - (ReaderApplication.scale * this.xmlWidth);
		double deltah = ReaderApplication.height - (ReaderApplication.scale * (this.xmlHeight - getXmlCorrection()));
		ReaderApplication.offsetX = deltaw < 0 ? 0 : deltaw / 2;
		ReaderApplication.offsetY = deltah < 0 ? 0 : deltah / 2;
	}

	/**
	 * Same centring for portrait, with the design width and height swapped as in calculateScale.
	 */
	private void calculateOffSetPortrait() {
		TMLog.ed(getClass(), "calculateOffSetPortrait");
		double deltaw = ReaderApplication.width - (ReaderApplication.scale * this.xmlHeight);
		double deltah = ReaderApplication.height - (ReaderApplication.scale * (this.xmlWidth - getXmlCorrection()));
		ReaderApplication.offsetX = deltaw < 0 ? 0 : deltaw / 2;
		ReaderApplication.offsetY = deltah < 0 ? 0 : deltah / 2;
	}

	public void stopCurrentAudio() {
		// Releases the current player and installs a fresh MediaPlayer so UISound.audiostream
		// stays non-null, then clears the current sound.
		TMLog.ed(getClass(), "stopCurrentAudio");
		if (UISound.audiostream != null) {
			UISound.audiostream.release();
			UISound.audiostream = new MediaPlayer();
			UISound.mSound = null;
		}
	}

	// //// RELATIVEPARAMS
	public ScrollView getScrollView(int iarticle) {
		// Returns the current scroll view of an article, or null when its fragment is not
		// registered.
		TMLog.ed(getClass(), "getScrollView");
		return this.getItemAt(iarticle);
	}

	public RelativeLayout.LayoutParams getRelativeParam(int x, int y, int w, int h, boolean defaultPage) {
		// Places a w by h view with its top-left corner at x, y by using left and top margins
		// inside a RelativeLayout.
		TMLog.ed(getClass(), "getRelativeParam");
		RelativeLayout.LayoutParams lpvf = new RelativeLayout.LayoutParams(w, h);
		lpvf.setMargins(x, y, 0, 0);
		return lpvf;
	}

	// //// WEBBROWSER METHODS
	public boolean connectionNeededUrl(String newUrl) {
		// "http" also matches https links; URLs containing the widget package string are treated
		// as needing the network too.
		return (newUrl.startsWith("http") || newUrl.contains("com.allalin.widget"));
	}

	public void showNoConnectionDialog() {
		// The OK button only dismisses the dialog.
		TMLog.ed(getClass(), "showNoConnectionDialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.nointernetconnectionfound).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	// /// WEBOVERLAY DIALOG METHODS
	public void closeWebOverlay(View v) {
		// v is the close button. Its grandparent is searched for the first UIWeboverlay child,
		// which is cleaned up, and then the button's parent is removed. Full-sensor rotation is
		// restored when the publication allows both orientations, and auto play restarts.
		TMLog.ed(getClass(), "closeWebOverlay");
		RelativeLayout rl = (RelativeLayout) v.getParent().getParent();
		if (rl != null) {
			for (int i = 0; i < rl.getChildCount(); i++) {
				View childView = rl.getChildAt(i);
				if (childView instanceof UIWeboverlay) {
					UIWeboverlay webOverlay = (UIWeboverlay) childView;
					webOverlay.cleanup();
					break;
				}
			}
			rl.removeView((View) v.getParent());
		}

		isWeboverlayShown = false;
		if (publicationsettings.getBothOrientations().equals("both"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		startAutoPlay(false);
	}

	public void exitWeboverlay() {
		// Like closeWebOverlay but for the overlay held in mWeboverlay; auto play resumes as
		// coming back from fullscreen.
		TMLog.ed(getClass(), "exitFullscreen");

		mWeboverlay.hide();
		isWeboverlayShown = false;

		if (publicationsettings.getBothOrientations().equals("both"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		startAutoPlay(true);
	}

	public void hideEmbeddedWebviewer() {
		// Auto play resumes as coming back from fullscreen.
		TMLog.ed(getClass(), "hide");
		mEmbeddedWebview.hide();
		EmbeddedWebviewerShown = false;
		startAutoPlay(true);
	}

	// //// END EMBEDDED WEBBROWSER METHODS

	/*
	 * START PROGRESSDIALOG BAR
	 */
	public void launchBarDialog() {
		// A 0 to 100 progress dialog that cannot be cancelled; setBarDialogProgress and
		// hideBarDialog need this to have run first.
		barProgressDialog = new ProgressDialog(this);
		barProgressDialog.setTitle("Downloading ...");
		barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		barProgressDialog.setProgress(0);
		barProgressDialog.setMax(100);
		barProgressDialog.setCancelable(false);
		barProgressDialog.show();
	}

	public void setBarDialogProgress(int progress) {
		barProgressDialog.setProgress(progress);
	}

	public void hideBarDialog() {
		barProgressDialog.hide();
	}

	/*
	 * END PROGRESSDIALOG BAR
	 */

	public void doActions(final TMButton b, final Object o, final int iteration) {
		// Constructing a UIAction for each of the button's actions is what runs it, with the
		// owning Page or Scrollable and the iteration passed along; a null button is only logged.
		TMLog.ed(UIButton.class, "doActions");
		if (b == null) {
			TMLog.ed(UIButton.class, "doActions - b null");
		} else {
			for (Action action : b.getActions()) {
				new UIAction(this, action, o, iteration);
			}
		}
	}
}
