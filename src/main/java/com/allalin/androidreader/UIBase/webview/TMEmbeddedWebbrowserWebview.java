/*
 * An embedded in-app browser WebView that builds its own wrapper layout, configures its settings,
 * sends tapped links to mail, phone, page-link, close, rating, PDF or external-browser handlers,
 * and shows HTML5 fullscreen video in a container the caller supplies. Only the seven-argument
 * constructor runs init. init stores the context and activity, applies the settings, installs a
 * basic client, then replaces both the chrome client and the WebView client with the ones used
 * from then on, and finally loads the URL. The toolbar buttons are disabled while a page loads and
 * re-enabled from the history when it finishes. The owner calls initOnTouchListener separately,
 * and calls getLayout to place the wrapper that holds this view.
 */
package com.allalin.androidreader.UIBase.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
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
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.util.AppRater;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.TpLinkUtil;

import java.util.Locale;

@SuppressLint("NewApi")
public class TMEmbeddedWebbrowserWebview extends WebView {
    
    private Context mContext;
    /**
     * Same object as mContext, cast to the reader activity; every handler uses it for launching
     * intents and for autoplay.
     */
    TwixlReaderAndroidActivity mActivity;
    
    /**
     * Fullscreen video state: set together in onShowCustomView and cleared in onHideCustomView, so
     * a non-null mCustomView means fullscreen is showing.
     */
    private View mCustomView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    public MyWebChromeClient mFullscreenWebChromeClient;
    
    public String EXTERNAL_BROWSER_STRING = "tp-open-in-device-browser=1";
    
    /**
     * Wrapper built in init that holds the inflated browser layout, which in turn holds this
     * WebView; getLayout returns it.
     */
    private FrameLayout mLayout;
    
    private MyWebChromeClient mWebChromeClient;
    
    /**
     * Read by the gesture listener to tell whether the page sits at its left or top edge.
     */
    private int currentScrollX;
    private int currentScrollY;
    
    private GestureDetector gestureDetector;
    private ScrollView mScrollview;
    
    private ImageButton bNext;
    private ImageButton bGoBack;
    private ImageButton bRefresh;
    
    private Webviewer mWebviewModel;
    
    private int POPUP_SPEED = 300;
    private String mUrl;
    
    /**
     * These three constructors only call super, so init does not run and the model, buttons and
     * video container stay null.
     */
    public TMEmbeddedWebbrowserWebview(Context context) {
        super(context);
    }
    
    public TMEmbeddedWebbrowserWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public TMEmbeddedWebbrowserWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public TMEmbeddedWebbrowserWebview(Context context, Webviewer webviewerModel, String url, ImageButton bNext, ImageButton bGoBack, ImageButton bRefresh, FrameLayout mCustomViewContainer) {
        super(context);
        
        this.mWebviewModel = webviewerModel;
        this.mUrl = url;
        this.bNext = bNext;
        this.bGoBack = bGoBack;
        this.bRefresh = bRefresh;
        
        this.mCustomViewContainer = mCustomViewContainer;
        // The context must be a TwixlReaderAndroidActivity, otherwise this cast throws. The fields
        // are assigned first because init and initWebSettings read mWebviewModel.
        init(context, (TwixlReaderAndroidActivity) context);
    }
    
    private void init(Context context, TwixlReaderAndroidActivity activity) {
        TMLog.ed(getClass(), "init");
        
        mContext = context;
        // mActivity must be set before initWebSettings runs, because the GPS check and the
        // geolocation prompt use it.
        mActivity = (TwixlReaderAndroidActivity) mContext;
        // Scroll view of the current article; the touch listener stops it from intercepting
        // gestures meant for the page.
        mScrollview = mActivity.getScrollView(ReaderApplication.currentArticle);
        
        mLayout = new FrameLayout(context);
        FrameLayout mBrowserFrameLayout = (FrameLayout) LayoutInflater.from(mActivity).inflate(R.layout.html5_layout, null);
        FrameLayout mContentView = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.main_content);
        
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        
        int bottomMargin = 0;
        // Phones reserve the toolbar height at the bottom, for example 48 px if toolbar_height
        // resolves to that; tablets get no margin.
        if (!mActivity.getResources().getBoolean(R.bool.isTablet)) {
            bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        }
        layoutParams.setMargins(0, 0, 0, bottomMargin);
        
        mLayout.addView(mBrowserFrameLayout, layoutParams);
        
        initWebSettings();
        initWebviewClient();
        
        mWebChromeClient = new MyWebChromeClient();
        setWebChromeClient(mWebChromeClient);
        
        // Puts this WebView inside main_content of the inflated layout, so showing mLayout shows
        // the browser.
        mContentView.addView(this);
        // This runs after initWebSettings, so load-with-overview ends up on even when the model is
        // not scale-to-fit.
        getSettings().setLoadWithOverviewMode(true);
        
        setWebViewClient(new WebViewClient() {
            
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                
                TMLog.ed(getClass(), "shouldOverrideUrlLoading");
                
                // Bundled webkit asset URLs return true, so the WebView does not load them.
                if (url.startsWith("file:///android_asset/webkit/") || url.startsWith("file://android_asset/webkit/")) {
                    handled = true;
                } else {
                    
                    // Every branch below except the asset one leaves handled false, which lets the
                    // WebView continue with its own load of the URL.
                    Uri uri = Uri.parse(url);
                    if (url.startsWith("mailto:")) {
                        ActivityLauncher.launchMail(mActivity, url);
                        view.goBack();
                    } else if (url.startsWith("tel:") || url.startsWith("callto:")) {
                        ActivityLauncher.launchCall(mActivity, url);
                        view.goBack();
                    } else if (url.toLowerCase(Locale.ENGLISH).startsWith("tp-pagelink://") || url.toLowerCase(Locale.ENGLISH).startsWith("navto://")) {
                        mActivity.checkForTpPagelink(url);
                    } else if (url.equalsIgnoreCase("tp-close://self")) {
                        mActivity.hideEmbeddedWebviewer();
                    } else if (uri.getScheme().equalsIgnoreCase("tp-appstore-rating")) {
                        AppRater.showRateDialog(mActivity, null);
                    } else if (url.endsWith(".pdf")) {
                        // Spaces are encoded before the PDF handler gets the URL, e.g. "a b.pdf"
                        // becomes "a%20b.pdf". The suffix check is case-sensitive, so ".PDF" falls
                        // through to the later branches.
                        PdfUtil.handlePdf(mActivity, url.replace(" ", "%20"));
                    } else if (url.contains(UIWebview.EXTERNAL_BROWSER_STRING)) {
                        ActivityLauncher.launchBrowser(mActivity, url);
                    } else if (TpLinkUtil.tpLinkDetect(mActivity, url)) {
                        TMLog.w(TMEmbeddedWebbrowserWebview.class, "Special tp link detected : " + url);
                    } else {
                        // Facebook schemes go to an outside app through ACTION_VIEW. Any error in
                        // parsing or launching is logged and the URL is loaded here instead.
                        try {
                            if (uri.getScheme().equalsIgnoreCase("fb") || uri.getScheme().equalsIgnoreCase("facebook")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                mActivity.startActivity(intent);
                                return handled;
                            }
                        } catch (Exception e) {
                            TMLog.e(getClass(), e);
                        }
                        view.loadUrl(url);
                    }
                }
                
                return handled;
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                TMLog.ed(getClass(), "onPageStarted");
                // All three buttons are disabled while a page is loading; null buttons are
                // skipped.
                if (bGoBack != null) {
                    bGoBack.setEnabled(false);
                }
                if (bNext != null) {
                    bNext.setEnabled(false);
                }
                if (bRefresh != null) {
                    bRefresh.setEnabled(false);
                    
                }
            }
            
            public void onPageFinished(WebView view, String url) {
                TMLog.ed(getClass(), "onPageFinished");
                // Back and forward reflect the WebView history once the load ends, and refresh is
                // always re-enabled.
                if (bGoBack != null) {
                    bGoBack.setEnabled(view.canGoBack());
                }
                if (bNext != null) {
                    bNext.setEnabled(view.canGoForward());
                }
                if (bRefresh != null) {
                    bRefresh.setEnabled(true);
                    
                }
            }
        });
        
        loadUrl(TMFile.getWebviewUrl(mUrl));
        
        // The size comes from the application's stored screen width and height, truncated to int.
        FrameLayout.LayoutParams webview_lp = new FrameLayout.LayoutParams((int) ReaderApplication.width, (int) ReaderApplication.height);
        webview_lp.setMargins(0, 0, 0, 0);
        setLayoutParams(webview_lp);
    }
    
    /**
     * Installs a PDF- and Facebook-aware client that always returns false; init replaces it with
     * its own client a few steps later.
     */
    private void initWebviewClient() {
        TMLog.ed(getClass(), "initWebviewClient");
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.endsWith(".pdf")) {
                    PdfUtil.handlePdf(mActivity, url.replace(" ", "%20"));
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
                return false;
            }
        });
    }
    
    public void initOnTouchListener() {
        TMLog.ed(getClass(), "initOnTouchListener");
        // The detector exists only when the model allows interaction. onScroll returns true at the
        // left or top edge when the drag moves further past it, e.g. currentScrollX 0 and
        // distanceX -12 gives true.
        if (mWebviewModel.isUserInteractionAllowed()) {
            gestureDetector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return (currentScrollX == 0 && distanceX < 0) || (currentScrollY == 0 && distanceY < 0);
                }
                
            });
        }
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                boolean response;
                
                // When interaction is allowed, returning false lets the WebView handle the touch.
                // Otherwise returning true consumes every touch, so the page gets no input.
                if (mWebviewModel.isUserInteractionAllowed()) {
                    response = false;
                    // Keep the enclosing scroll view from stealing the touch events
                    mScrollview.requestDisallowInterceptTouchEvent(true);
                } else {
                    response = true;
                }
                
                return response;
            }
        });
    }
    
    private void initWebSettings() {
        TMLog.ed(getClass(), "initWebSettings");
        WebSettings settings = this.getSettings();
        
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);
        // File URLs may read local files but cannot reach other origins.
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        
        // Lets media start without a tap on API 17 and above, where this setting exists.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        
        // Remote debugging of page content is turned on only for debuggable builds on API 19 and
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            setWebContentsDebuggingEnabled(true);
        }
        
        if (DeviceUtil.hasGPSSupport(mActivity)) {
            settings.setGeolocationEnabled(true);
            // This geolocation-only chrome client stays in place until init installs
            // MyWebChromeClient.
            this.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    DeviceUtil.askGeolocation(mContext, origin, callback);
                }
            });
        }
        
        // Scale-to-fit uses a wide viewport zoomed out to the page width; otherwise text reflows
        // into narrow columns at device width.
        if (mWebviewModel.isScaleToFit()) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        } else {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            settings.setUseWideViewPort(false);
            settings.setLoadWithOverviewMode(false);
        }
        
    }
    
    /**
     * Handles fullscreen HTML5 video by moving the custom view into mCustomViewContainer and
     * hiding this WebView; it also handles titles, geolocation prompts and the video loading view.
     */
    private class MyWebChromeClient extends WebChromeClient {
        /**
         * Surface of a SurfaceView child of the fullscreen view, kept so onHideCustomView can
         * release it.
         */
        private Surface mSurface;
        
        @Override
        public Bitmap getDefaultVideoPoster() {
            return super.getDefaultVideoPoster();
            
        }
        
        private LinearLayout mVideoProgressView;
        
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            TMLog.ed(getClass(), "onShowCustomView");
            setVisibility(View.GONE);
            
            // A second fullscreen request while one is showing is dismissed at once through its
            // callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            
            // The fullscreen view is cast to FrameLayout, and only its first child is checked for
            // a SurfaceView.
            FrameLayout fl = (FrameLayout) view;
            View child = fl.getChildAt(0);
            if (child instanceof SurfaceView) {
                SurfaceView surface_view = (SurfaceView) child;
                mSurface = surface_view.getHolder().getSurface();
            }
            
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            
            // Non-null exactly while a custom view is showing, so outside code can tell that
            // fullscreen is active.
            mFullscreenWebChromeClient = mWebChromeClient;
            
            mActivity.EmbeddedWebviewerShown = true;
            
            // Autoplay pauses during fullscreen and restarts with false when onHideCustomView
            // runs.
            mActivity.stopAutoPlay();
        }
        
        @Override
        public void onHideCustomView() {
            TMLog.ed(getClass(), "onHideCustomView");
            // Returns early when nothing is shown, so repeated hide calls do nothing.
            if (mCustomView == null)
                return;
            
            if (mSurface != null) {
                mSurface.release();
            }
            
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            // Tells the WebView the custom view is gone, then drops the callback so onKeyDown
            // stops treating back as "exit fullscreen".
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
            setVisibility(View.VISIBLE);
            
            mFullscreenWebChromeClient = null;
            
            mActivity.startAutoPlay(false);
        }
        
        @Override
        public void onProgressChanged(WebView view, int progress) {
            
        }
        
        @Override
        public View getVideoLoadingProgressView() {
            TMLog.ed(getClass(), "getVideoLoadingProgressView");
            // Inflated on the first request and reused afterwards.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                mVideoProgressView = (LinearLayout) inflater.inflate(R.layout.html5_video_loading_progres, null);
            }
            return mVideoProgressView;
        }
        
        @Override
        public void onReceivedTitle(WebView view, String title) {
            TMLog.ed(getClass(), "onReceivedTitle");
            ((Activity) mContext).setTitle(title);
            
            // Assumes the wrapper's parent, if any, is a RelativeLayout. The title goes both to
            // the activity and to tvWebviewTitle when that view exists.
            RelativeLayout rlWebviewRoot = (RelativeLayout) getLayout().getParent();
            if (rlWebviewRoot != null) {
                TextView tvPageTitle = (TextView) rlWebviewRoot.findViewById(R.id.tvWebviewTitle);
                if (tvPageTitle != null) {
                    tvPageTitle.setText(title);
                }
            }
        }
        
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            TMLog.ed(getClass(), "onGeolocationPermissionShowPrompt");
            DeviceUtil.askGeolocation(mContext, origin, callback);
        }
        
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            TMLog.ed(getClass(), "onConsoleMessage");
            // Returning false leaves console messages to the default handling.
            return false;
        }
        
        
    }
    
    public FrameLayout getLayout() {
        return mLayout;
    }
    
    /**
     * True while fullscreen video is showing.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        TMLog.ed(getClass(), "onKeyDown");
        
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back during fullscreen asks the WebView to leave it and consumes the key. Outside
            // fullscreen, back steps through page history before the default handling gets the
            // key.
            if (mCustomViewCallback != null) {
                mCustomViewCallback.onCustomViewHidden();
                return true;
            }
            
            if (mCustomView == null && canGoBack()) {
                goBack();
                return true;
            }
            
        }
        
        boolean result = false;
        // Any exception from the default key handling is swallowed and reported as not handled.
        try {
            result = super.onKeyDown(keyCode, event);
        } catch (Exception e) {}
        
        return result;
    }
    
    public void unloadWebview() {
        TMLog.ed(getClass(), "unloadWebview");
        // Clears the drawn content and loads a blank page, so the previous page's scripts and
        // media stop.
        clearView();
        loadUrl("about:blank");
    }
    
}
