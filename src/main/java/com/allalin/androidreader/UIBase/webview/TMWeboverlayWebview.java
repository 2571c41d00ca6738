/*
 * Runs a web page inside a popup on a reader page, configured by an Action that gives its URL, its
 * scaled position and size, and flags for scrollbars, scale-to-fit, loading indicator and
 * interaction. The six-argument constructor is the one that sets everything up: init builds the
 * wrapping layout returned by getLayout, applies settings, installs touch handling and the two
 * clients, then loads the action URL. The WebViewClient sends each link to a mail, phone, PDF,
 * browser, rating or close handler, or loads it here. MyWebChromeClient moves HTML5 fullscreen
 * video into the activity's shared container and back. The custom view, its callback and
 * mFullscreenWebChromeClient are set together on show and cleared together on hide, and hide() and
 * onKeyDown read them to leave fullscreen.
 */
package com.allalin.androidreader.UIBase.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.util.AppRater;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.TpLinkUtil;

@SuppressLint("NewApi")
public class TMWeboverlayWebview extends WebView {

    private Context mContext;
    private FrameLayout mLayout;
    private ScrollView mScrollview;
    /**
     * Non-null only while a fullscreen custom view is shown; hide() checks it to know whether
     * there is anything to close.
     */
    public MyWebChromeClient mFullscreenWebChromeClient;
    private MyWebChromeClient mWebChromeClient;
    private TwixlReaderAndroidActivity mActivity;
    private View mCustomView;
    /**
     * Container supplied by the activity that hosts fullscreen video; it is visible only while
     * mCustomView is set.
     */
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private ProgressDialog progressDialogWeboverlay;

    private Action action;
    private ImageView closeview;

    /**
     * Read by the gesture listener as the current scroll offset; 0 means the content is at its
     * left or top edge.
     */
    private int currentScrollX;
    private int currentScrollY;

    private Webviewer mWebviewModel;
    private GestureDetector gestureDetector;

    /**
     * Constructors other than the six-argument one skip init, so the model, action, layout and
     * clients stay unset and getLayout returns null.
     */
    public TMWeboverlayWebview(Context context) {
        super(context);

    }

    public TMWeboverlayWebview(Context context, Webviewer wv, Action action, ProgressDialog pd, ImageView cv, FrameLayout customViewContainer) {
        super(context);
        mWebviewModel = wv;
        this.action = action;
        progressDialogWeboverlay = pd;
        closeview = cv;
        mCustomViewContainer = customViewContainer;
        // The context is cast to the reader activity and used as both context and activity, so it
        // must be a TwixlReaderAndroidActivity or the cast throws ClassCastException.
        init(context, (TwixlReaderAndroidActivity) context);
    }

    public TMWeboverlayWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TMWeboverlayWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Order matters here: settings and the first clients are applied before the view is attached,
     * and the later setWebChromeClient and setWebViewClient calls replace the earlier ones, since
     * a WebView keeps only one client of each kind; the URL is loaded last, once every client is
     * in place.
     */
    private void init(Context context, final TwixlReaderAndroidActivity activity) {
        TMLog.ed(getClass(), "init");
        mContext = context;
        mActivity = activity;

        // Scroll view of the current article; the touch listener asks it not to take gestures away
        // from the page.
        mScrollview = mActivity.getScrollView(ReaderApplication.currentArticle);

        mLayout = new FrameLayout(context);

        // The inflated html5_layout wraps this WebView: the view goes into its main_content frame,
        // and the whole frame goes into mLayout, which callers place on the page.
        FrameLayout mBrowserFrameLayout = (FrameLayout) LayoutInflater
                .from(mActivity).inflate(R.layout.html5_layout, null);
        FrameLayout mContentView = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.main_content);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT);
        mLayout.addView(mBrowserFrameLayout, layoutParams);
        initWebSettings();
        initWebviewClient();

        initOnTouchListener();
        // Replaces the geolocation-only chrome client that initWebSettings may have set; this one
        // answers geolocation prompts too, so that behaviour is kept.
        mWebChromeClient = new MyWebChromeClient();
        setWebChromeClient(mWebChromeClient);

        mContentView.addView(this);
        this.setTag("weboverlay");
        int popupx = (int) (ReaderApplication.scale * action.getPopupX());
        int popupy = (int) (ReaderApplication.scale * action.getPopupY());
        int popupw = (int) (ReaderApplication.scale * action.getPopupW());
        int popuph = (int) (ReaderApplication.scale * action.getPopupH());
        // With interaction allowed, touches on the wrapper pass through (false) after the
        // ScrollView three parents up is told not to intercept; that ancestor must be a ScrollView
        // or the cast throws ClassCastException. Otherwise the wrapper consumes every touch.
        getLayout().setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                TMLog.ed(getClass(), "setOnTouchListener");
                if (action.isUserInteractionAllowed()) {
                    //Allow user interaction, so pass the touch to userstrip
                    ScrollView sc = (ScrollView) v.getParent().getParent().getParent();
                    sc.requestDisallowInterceptTouchEvent(true);
                    return false;
                } else {
                    //want to handle touch listener
                    return true;
                }
            }
        });
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(popupw, popuph);
        lp.setMargins(popupx, popupy, 0, 0);

        setVerticalScrollBarEnabled(action.isShowScrollbars());
        setHorizontalScrollBarEnabled(action.isShowScrollbars());

        // This is the client in force, as it replaces the one set by initWebviewClient.
        setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                TMLog.ed(getClass(), "shouldOverrideUrlLoading");
                // True means the app handled the URL and the WebView does not navigate by itself;
                // even the final branch loads manually and keeps true, and only fb or facebook
                // schemes return false.
                boolean result = true;
                // URLs under the bundled webkit asset folder skip every branch and just return
                // true, so the WebView does not navigate to them.
                if (!url.startsWith("file:///android_asset/webkit/") && !url.startsWith("file://android_asset/webkit/")) {
                    Uri uri = Uri.parse(url);
                    if (url.startsWith("mailto:")) {
                        ActivityLauncher.launchMail(activity, url);
                    } else if (url.startsWith("tel:") || url.startsWith("callto:")) {
                        ActivityLauncher.launchCall(activity, url);
                    } else if (url.equalsIgnoreCase("tp-close://self")) {
                        mActivity.closeWebOverlay(closeview);
                    } else if (uri.getScheme().equalsIgnoreCase("tp-appstore-rating")) {
                        AppRater.showRateDialog(activity, null);
                    } else if (url.endsWith(".pdf")) {
                        url = url.replace(" ", "%20");
                        PdfUtil.handlePdf(mActivity, url);
                    } else if (url.contains(UIWebview.EXTERNAL_BROWSER_STRING)) {
                        ActivityLauncher.launchBrowser(activity, url);
                    } else if (url.contains(UIWebview.WEB_BROWSER_STRING)) {
                        //load a URL in an internal browser
                        mActivity.doWeblink(url);
                    } else if (TpLinkUtil.tpLinkDetect(activity, url)) {
                        // A true result from tpLinkDetect means the link was recognised there;
                        // nothing else is done with it here beyond this log.
                        TMLog.w(TMWeboverlayWebview.class, "Special tp link detected : " + url);
                    } else {
                        try {
                            // Facebook schemes go to an ACTION_VIEW intent; any exception in this
                            // block is logged, and the URL is then loaded in this view like any
                            // other.
                            if (uri.getScheme().equals("fb") || uri.getScheme().equals("facebook")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                mActivity.startActivity(intent);
                                return false;
                            }
                        } catch (Exception e) {
                            TMLog.e(getClass(), e);
                        }
                        if (action.isShowLoadingIndicator()) {
                            // The dialog stays up until onPageFinished dismisses it.
                            progressDialogWeboverlay.show();
                        }
                        view.loadUrl(url);
                        CookieSyncManager.getInstance().sync();
                    }

                }
                return result;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                TMLog.ed(getClass(), "onPageFinished");
                // Dismissed on every finished page, whether or not the indicator was shown.
                progressDialogWeboverlay.dismiss();
            }
        });
        
        // Runs after initWebSettings, so when the action asks for scale-to-fit it turns on
        // overview mode and wide viewport even if the model's flag was off; when it does not, the
        // model's settings stand.
        if (action.isScaleToFit()) {
            this.getSettings().setLoadWithOverviewMode(true);
            this.getSettings().setUseWideViewPort(true);
        }

        if (action.isShowScrollbars()) {
            this.setVerticalScrollBarEnabled(true);
            this.setHorizontalScrollBarEnabled(true);
        } else {
            this.setVerticalScrollBarEnabled(false);
            this.setHorizontalScrollBarEnabled(false);
        }
        
        // TMFile turns the action URL into the address actually loaded.
        this.loadUrl(TMFile.getWebviewUrl(action.getUrl()));
    }

    /**
     * Leaves fullscreen video if it is shown; does nothing otherwise.
     */
    public void hide() {
        if (mFullscreenWebChromeClient != null) {
            mFullscreenWebChromeClient.onHideCustomView();
        }
    }

    /**
     * Sets a simpler client that opens PDFs, sends Facebook schemes to an intent and loads
     * everything else here; init replaces it right afterwards with the full client.
     */
    private void initWebviewClient() {
        TMLog.ed(getClass(), "initWebviewClient");
        WebViewClient webviewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.endsWith(".pdf")) {
                    url = url.replace(" ", "%20");
                    PdfUtil.handlePdf(mActivity, url);
                } else {
                    try {
                        Uri uri = Uri.parse(url);
                        if (uri.getScheme().equals("fb") || uri.getScheme().equals("facebook")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            mActivity.startActivity(intent);
                            return false;
                        }
                    } catch (Exception e) {
                        TMLog.e(getClass(), e);
                    }
                    view.loadUrl(url);
                }

                // Returns false for every URL, so the WebView still performs its own navigation as
                // well.
                return false;
            }
        };
        setWebViewClient(webviewClient);
    }

    public void initOnTouchListener()
    {
        TMLog.ed(getClass(), "initOnTouchListener");

        // The detector exists only when interaction is allowed; UIWeboverlay always passes a model
        // with interaction allowed.
        if(mWebviewModel.isUserInteractionAllowed())
        {
            gestureDetector = new GestureDetector(
                    mActivity,
                    new GestureDetector.SimpleOnGestureListener()
                    {
                        @Override
                        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
                        {

                            // distanceX and distanceY are the previous minus the current position,
                            // so a negative value means the finger moved right or down; the result
                            // is true when that pull is toward an edge the content already sits
                            // at, e.g. currentScrollY 0 and distanceY -12.
                            return  (currentScrollX == 0 && distanceX < 0) ||
                                    (currentScrollY == 0 && distanceY < 0);
                        }
                    });
        }

        setOnTouchListener(
                new OnTouchListener()
                {
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Allowed: the article scroll view is told not to intercept, so drags move
                        // the page rather than the article, and false lets the WebView handle the
                        // event. Not allowed: true consumes the touch and the page receives
                        // nothing.
                        if(mWebviewModel.isUserInteractionAllowed())
                        {
                            //Webview allows user interaction
                            mScrollview.requestDisallowInterceptTouchEvent(true);
                            return false;
                        }
                        else
                        {
                            //Webview doesn't allow user interaction
                            return true;
                        }
                    }
                });
    }
    
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    private void initWebSettings() {
        TMLog.ed(getClass(), "initWebSettings");
        WebSettings webSettings = this.getSettings();
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        // setMediaPlaybackRequiresUserGesture exists only from API 17, hence the guard; with it
        // off, media may start without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1/* 17 */) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        webSettings.setDatabaseEnabled(true);
        // Ensuring this setting is on
        webSettings.setDomStorageEnabled(true);

        // Geolocation is enabled only on devices with GPS; this chrome client is replaced in init
        // by MyWebChromeClient, which sends prompts to the same DeviceUtil.askGeolocation.
        if (DeviceUtil.hasGPSSupport(mActivity)) {
            webSettings.setGeolocationEnabled(true);
            setWebChromeClient(new WebChromeClient() {
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    DeviceUtil.askGeolocation(mContext, origin, callback);
                }
            });
        }
        
        webSettings.setDomStorageEnabled(true);

        // This is the model's scale-to-fit flag; init then also applies the action's flag.
        if (mWebviewModel.isScaleToFit()) {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        } else {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            webSettings.setUseWideViewPort(false);
            webSettings.setLoadWithOverviewMode(false);
        }
    }


    /**
     * Swaps the page for fullscreen HTML5 video in the activity's container and back, pausing the
     * activity's autoplay in between.
     */
    private class MyWebChromeClient extends WebChromeClient
    {

        private LinearLayout mVideoProgressView;
        /**
         * Surface of a video SurfaceView found at show time, released on hide.
         */
        private Surface mSurface;
        public Bitmap getDefaultVideoPoster() {
            return super.getDefaultVideoPoster();
        };

        @Override
        public void onShowCustomView( View view, WebChromeClient.CustomViewCallback callback) {
            TMLog.ed(getClass(), "onShowCustomView");

            // The page is hidden first, including the early-return case, where a custom view is
            // already showing and the page is already hidden.
            TMWeboverlayWebview.this.setVisibility(View.GONE);
            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                // A second request while one view is active is refused at once through its own
                // callback, so only one custom view is held at a time.
                callback.onCustomViewHidden();
                return;
            }
            // The supplied view is cast to FrameLayout; only its first child is checked for a
            // SurfaceView.
            FrameLayout fl = (FrameLayout)view;
            View vmc = fl.getChildAt(0);
            if (vmc instanceof SurfaceView) {
                SurfaceView surface_view = (SurfaceView)vmc;
                mSurface = surface_view.getHolder().getSurface();
            }
            
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            // Set so hide() can reach this client while fullscreen; cleared again in
            // onHideCustomView.
            mFullscreenWebChromeClient = mWebChromeClient;
            mActivity.isWeboverlayShown = true;
            mActivity.stopAutoPlay();
        }

        @Override
        public void onHideCustomView() {

            TMLog.ed(getClass(), "onHideCustomView");
            // Returns early when nothing is shown, so repeat calls do nothing.
            if (mCustomView == null) {
                return;
            }
            if (mSurface != null) {
                mSurface.release();
            }

            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            // The WebView is told the view is gone before the page is shown again and the callback
            // is dropped.
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
            TMWeboverlayWebview.this.setVisibility(View.VISIBLE);
            
            mFullscreenWebChromeClient = null;
            mActivity.isWeboverlayShown = false;
            mActivity.startAutoPlay(false);
        }

        @Override
        public View getVideoLoadingProgressView() {
            TMLog.ed(getClass(), "getVideoLoadingProgressView");

            // Inflated once and reused for every later video.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                mVideoProgressView = (LinearLayout)inflater.inflate(R.layout.html5_video_loading_progres, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            TMLog.ed(getClass(), "onReceivedTitle");

            ((Activity) mContext).setTitle(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            TMLog.ed(getClass(), "onGeolocationPermissionShowPrompt");

            DeviceUtil.askGeolocation(mContext, origin, callback);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            TMLog.ed(getClass(), "onConsoleMessage");

            // False leaves the message to the WebView's default console handling.
            return false;
        }
    };

    public FrameLayout getLayout() {
        return mLayout;
    }

    public boolean inCustomView() {
        // True from onShowCustomView until onHideCustomView.
        return (mCustomView != null);
    }

    /**
     * Determine how to do when we click the back key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        TMLog.ed(getClass(), "onKeyDown");

        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            // While fullscreen, Back goes through the custom view callback and is consumed;
            // outside fullscreen, Back walks the page history if there is any; otherwise the key
            // falls to the default handling.
            if (mCustomViewCallback != null) {
                mCustomViewCallback.onCustomViewHidden();
                return true;
            } else if (mCustomView == null && this.canGoBack()) {
                this.goBack();
                return true;
            }
        }
        boolean result = false;
        // Any exception from the default handler is swallowed and reported as not handled.
        try {
			result = super.onKeyDown(keyCode, event);
		} catch (Exception e) {}
        return result;
    }
}
