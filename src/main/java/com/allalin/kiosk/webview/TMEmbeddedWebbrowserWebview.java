/*
 * Builds a WebView for an in-app browser screen inside its own FrameLayout and keeps the page
 * title and the back, forward and refresh buttons in step with navigation. init() inflates the
 * html5 layout, puts the WebView in its main content frame, applies settings, installs clients,
 * loads the start URL and sizes the view from the screen size. The WebView is a child of that
 * frame, so a host shows it by adding getLayout(). Every constructor except the single-argument
 * one casts its context to UIEmbeddedWebbrowserActivity.
 */
package com.allalin.kiosk.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.View;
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
import android.widget.TextView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.R;
import com.allalin.kiosk.utils.DebugUtil;

@SuppressLint("NewApi")
public class TMEmbeddedWebbrowserWebview extends WebView {

    public String EXTERNAL_BROWSER_STRING = "tp-open-in-device-browser=1";
    private FrameLayout mLayout;
    private Context mContext;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    private int POPUP_SPEED = 300;
    private int currentScrollX;
    private int currentScrollY;
    private String mUrl;
    private GestureDetector gestureDetector;
    public MyWebChromeClient mFullscreenWebChromeClient;
    private Webviewer mWebviewModel;
    UIEmbeddedWebbrowserActivity mActivity;
    private MyWebChromeClient mWebChromeClient;
    private ImageButton bNext;
    private ImageButton bGoBack;
    private ImageButton bRefresh;

    /**
     * Skips init(), so no layout, settings, clients or start URL are set up.
     */
    public TMEmbeddedWebbrowserWebview(Context context) {
        super(context);
    }

    public TMEmbeddedWebbrowserWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, (UIEmbeddedWebbrowserActivity) context);
    }

    public TMEmbeddedWebbrowserWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, (UIEmbeddedWebbrowserActivity) context);
    }

    /**
     * The fields are set before init() so that it can load the URL and read the model; the buttons
     * may be null, and the page callbacks check for that.
     */
    public TMEmbeddedWebbrowserWebview(
            Context context,
            Webviewer webviewModel,
            String url, ImageButton bNext, ImageButton bGoBack, ImageButton bRefresh
    ) {
        super(context);

        this.mWebviewModel = webviewModel;
        this.mUrl = url;
        this.bNext = bNext;
        this.bGoBack = bGoBack;
        this.bRefresh = bRefresh;
        init(context, (UIEmbeddedWebbrowserActivity) context);
    }

    private void init(Context context, UIEmbeddedWebbrowserActivity activity) {
        TMLog.ed(this.getClass(), "init");
        this.mContext = context;
        mActivity = (UIEmbeddedWebbrowserActivity) this.mContext;

        mLayout = new FrameLayout(context);
        // This inflated frame becomes mLayout's child; onReceivedTitle() later looks for the title
        // view from mLayout's parent.
        FrameLayout browserFrameLayout = (FrameLayout) LayoutInflater.from(mActivity).inflate(R.layout.html5_layout, null);
        FrameLayout contentView = (FrameLayout) browserFrameLayout.findViewById(R.id.main_content);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mLayout.addView(browserFrameLayout, layoutParams);

        initWebSettings();

        initWebviewClient();
        mWebChromeClient = new MyWebChromeClient();

        // Replaces the chrome client set inside initWebSettings(); this instance is kept in
        // mWebChromeClient.
        setWebChromeClient(mWebChromeClient);

        contentView.addView(this);

        this.getSettings().setLoadWithOverviewMode(true);

        // This client replaces the one installed by initWebviewClient() above, since a WebView
        // holds one WebViewClient at a time.
        this.setWebViewClient(new WebViewClient() {


            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                TMLog.ed(this.getClass(), "shouldOverrideUrlLoading");
                // Special logic for mail
                if (url.startsWith("file:///android_asset/webkit/")
                        || url.startsWith("file://android_asset/webkit/")) {
                    // Bundled webkit asset pages: returning true cancels the navigation, so
                    // nothing loads.
                    return true;
                } else if (url.startsWith("mailto:")) {
                    ActivityLauncher.launchMail(mActivity, url);
                    return true;
                } else if (url.startsWith("tel:") || url.startsWith("callto:")) {
                    ActivityLauncher.launchCall(mActivity, url);
                    return true;
                } else if (url.contains(UIWebview.EXTERNAL_BROWSER_STRING)) {
                    ActivityLauncher.launchBrowser(mActivity, url);
                } else {
                    // Facebook links are handed to the system with a view intent
                    try {
                        Uri uri = Uri.parse(url);
                        // A fb or facebook scheme, in any letter case, goes to an ACTION_VIEW
                        // intent; a URI without a scheme throws here, is logged, and then loads in
                        // this view.
                        if (uri.getScheme().equalsIgnoreCase("fb") || uri.getScheme().equalsIgnoreCase("facebook")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            mActivity.startActivity(intent);
                            return false;
                        }
                    } catch (Exception e) {
                        TMLog.e(this.getClass(), e);
                    }

                    // Try to load the url in the webview.
                    view.loadUrl(url);
                }

                return false;
            }

            // The buttons are disabled while a page loads and re-enabled in onPageFinished(), back
            // and forward only when the history allows it.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                TMLog.ed(this.getClass(), "onPageStarted");
                if (bGoBack != null)
                    bGoBack.setEnabled(false);
                if (bNext != null)
                    bNext.setEnabled(false);
                if (bRefresh != null)
                    bRefresh.setEnabled(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                TMLog.ed(this.getClass(), "onPageFinished");
                if (bGoBack != null)
                    bGoBack.setEnabled(view.canGoBack());
                if (bNext != null)
                    bNext.setEnabled(view.canGoForward());
                if (bRefresh != null)
                    bRefresh.setEnabled(true);
            }
        });

        if (mUrl != null) {
            // The URL is resolved through TMFile.getWebviewUrl before loading; constructors
            // without a URL load no start page.
            this.loadUrl(TMFile.getWebviewUrl(mUrl));
        }

        int topbarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.toolbar_height);

        // Uses the full screen width; the height leaves one toolbar height on tablets and two on
        // phones, e.g. a 1920 px screen with a 112 px toolbar gives 1808 or 1696.
        if (!mActivity.getResources().getBoolean(R.bool.isTablet)) {
            FrameLayout.LayoutParams webview_lp = new FrameLayout.LayoutParams(
                    (int) ReaderApplication.width,
                    (int) ReaderApplication.height - topbarHeight * 2
            );
            this.setLayoutParams(webview_lp);
        } else {
            FrameLayout.LayoutParams webview_lp = new FrameLayout.LayoutParams(
                    (int) ReaderApplication.width,
                    (int) ReaderApplication.height - topbarHeight
            );
            this.setLayoutParams(webview_lp);
        }
    }

    private void initWebviewClient() {
        TMLog.ed(this.getClass(), "initWebviewClient");
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Uri uri = Uri.parse(url);
                    if (uri.getScheme().equals("fb") || uri.getScheme().equals("facebook")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        mActivity.startActivity(intent);
                        return false;
                    }
                } catch (Exception e) {
                    TMLog.e(this.getClass(), e);
                }
                view.loadUrl(url);
                return false;
            }
        });
    }

    /**
     * Needs a webview model to be set, and builds a gesture detector only when the model allows
     * user interaction. The detector reports a scroll as handled when currentScrollX is 0 and the
     * finger moves right, or currentScrollY is 0 and it moves down.
     */
    public void initOnTouchListener() {

        TMLog.ed(this.getClass(), "initOnTouchListener");
        if (mWebviewModel.isUserInteractionAllowed()) {
            gestureDetector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return (currentScrollX == 0 && distanceX < 0)
                            || (currentScrollY == 0 && distanceY < 0);
                }
            });
        }
    }

    private void initWebSettings() {
        WebSettings set = getSettings();

        // Content and file access, DOM storage, databases and JavaScript, including opening
        // windows, are on; universal access from file URLs stays off.
        set.setAllowContentAccess(true);
        set.setAllowFileAccess(true);
        set.setBuiltInZoomControls(false);
        set.setDisplayZoomControls(false);
        set.setDomStorageEnabled(true);
        set.setJavaScriptCanOpenWindowsAutomatically(true);
        set.setJavaScriptEnabled(true);
        set.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        set.setLoadWithOverviewMode(true);
        set.setPluginState(WebSettings.PluginState.ON);
        set.setSaveFormData(true);
        set.setUseWideViewPort(true);
        set.setAllowUniversalAccessFromFileURLs(false);
        set.setDatabaseEnabled(true);

        set.setSupportMultipleWindows(true);

        // Remote debugging of page content is turned on only on KitKat and later, in debug mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DebugUtil.isDebugMode())
            this.setWebContentsDebuggingEnabled(true);

        setWebChromeClient(new TMEmbeddedWebbrowserWebview.MyWebChromeClient());

        // mWebviewModel is null when the view is built from XML, so this branch is skipped then.
        if (mWebviewModel != null && mWebviewModel.isScaleToFit()) {
            set.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            set.setUseWideViewPort(true);
            set.setLoadWithOverviewMode(true);
        }
    }

    private class MyWebChromeClient extends WebChromeClient {

        private Surface mSurface;
        private LinearLayout mVideoProgressView;

        @Override
        public Bitmap getDefaultVideoPoster() {
            return super.getDefaultVideoPoster();
        }

        /**
         * Inflated once and reused for every video that starts loading.
         */
        @Override
        public View getVideoLoadingProgressView() {
            TMLog.ed(this.getClass(), "getVideoLoadingProgressView");
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                mVideoProgressView = (LinearLayout) inflater.inflate(R.layout.html5_video_loading_progres, null);
            }
            return mVideoProgressView;
        }

        /**
         * Sets the activity title and, when mLayout has a parent, the tvWebviewTitle text found
         * inside that parent.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            TMLog.ed(this.getClass(), "onReceivedTitle");
            ((Activity) mContext).setTitle(title);

            RelativeLayout rlWebviewRoot = (RelativeLayout) getLayout().getParent();
            if (rlWebviewRoot != null) {
                TextView tvPageTitle = (TextView) rlWebviewRoot.findViewById(R.id.tvWebviewTitle);
                if (tvPageTitle != null) {
                    tvPageTitle.setText(title);
                }
            }
        }


        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            TMLog.ed(this.getClass(), "onGeolocationPermissionShowPrompt");
            // Leaves the prompt to DeviceUtil.askGeolocation, which receives the callback to
            // answer.
            DeviceUtil.askGeolocation(mContext, origin, callback);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            TMLog.ed(this.getClass(), "onConsoleMessage");
            // Returning false lets the WebView handle console messages as it does by default.
            return false;
        }


    }

    public FrameLayout getLayout() {
        return mLayout;
    }

    public boolean inCustomView() {
        return (mCustomView != null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        TMLog.ed(this.getClass(), "onKeyDown");
        // Back first hides a custom view when its callback is set, then steps back in the history.
        // Other keys, and back with no history, go to the default handling, whose exceptions are
        // swallowed and give false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCustomViewCallback != null) {
                mCustomViewCallback.onCustomViewHidden();
                return true;
            } else if (mCustomView == null && this.canGoBack()) {
                this.goBack();
                return true;
            }
        }

        boolean returnValue = false;
        try {
            returnValue = super.onKeyDown(keyCode, event);
        } catch (Exception e) {

        }

        return returnValue;
    }

    public void unloadWebview() {
        TMLog.ed(this.getClass(), "unloadWebview");

        // Clears the view, then loads a blank page so the previous content is no longer shown.
        this.clearView();
        this.loadUrl("about:blank");
    }
}
