/*
 * A WebView subclass that enables JavaScript, DOM storage, databases, file and content access and
 * multiple windows. It installs a chrome client that hands geolocation prompts to DeviceUtil and
 * opens new-window requests in UIEmbeddedWebbrowserActivity. Every constructor except the
 * Context-only one calls init, which applies the settings and then sets the client. The
 * Context-only constructor keeps WebView's default settings and client.
 */
package com.allalin.kiosk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.webview.UIEmbeddedWebbrowserActivity;

@SuppressLint("NewApi")
public class TMWebview extends WebView
{
    public final String TAG = "com.allalin.androidreader.UIBase.webview.TMWebView";
    /**
     * Static, so one value is shared by every instance.
     */
    public static boolean isPlayingFullscreen = false;

    public enum Webcomponent
    {
        Webviewer, Weboverlay, EmbeddedWebviewer
    }

    private FrameLayout mLayout;
    private TMWebChromeClient mWebChromeClient;

    Context mActivity;
    private Context mContext;

    public static TMWebChromeClient mFullscreenWebChromeClient;
    private FrameLayout mCustomViewContainer;

    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    public TMWebview(Context context)
    {
        super(context);
    }

    public TMWebview(Context context, Webcomponent webcomponent)
    {
        super(context);
        init(context, webcomponent);
    }

    public TMWebview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, null);
    }

    public TMWebview(Context context, AttributeSet attrs, Webcomponent webcomponent)
    {
        super(context, attrs);
        init(context, webcomponent);
    }

    public TMWebview(Context context, AttributeSet attrs, int defStyle, Webcomponent webcomponent)
    {
        super(context, attrs, defStyle);
        init(context, webcomponent);
    }

    /**
     * mActivity receives the same context, which may be an Activity or any other Context.
     * initWebSettings also installs a TMWebChromeClient, but the one created here is set
     * afterwards, replaces it, and is the one kept in mWebChromeClient.
     */
    public void init(Context context, Webcomponent webcomponent)
    {
        mContext = context;
        mActivity = mContext;

        initWebSettings();

        mWebChromeClient = new TMWebChromeClient();
        this.setWebChromeClient(mWebChromeClient);
    }

    static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    private class TMWebChromeClient extends WebChromeClient
    {
        private Surface mSurface;
        private LinearLayout mVideoProgressView;

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            TMLog.ed(getClass(), "onGeolocationPermissionShowPrompt");
            // The prompt is delegated with the page origin and WebView's callback, so DeviceUtil
            // decides whether that origin gets location access.
            DeviceUtil.askGeolocation(mActivity, origin, callback);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage)
        {
            // Only the event is logged; the message text is dropped. Returning false keeps
            // WebView's default console handling.
            TMLog.ed(getClass(), "onConsoleMessage");
            return false;
        }

        // Opens links that request a new window in the embedded browser
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The URL comes from the hit test of the last touched element, not from resultMsg.
            // With an empty extra, false tells the WebView that no window was created.
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when mActivity is not an
            // Activity.
            HitTestResult result = view.getHitTestResult();
            String data = result.getExtra();
            boolean gotLink = false;

            if (!TextUtils.isEmpty(data))
            {
                Intent i = new Intent(mActivity, UIEmbeddedWebbrowserActivity.class);
                i.putExtra("url", data);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(i);
                gotLink = true;
            }
            return gotLink;
        }
    }

    private void initWebSettings()
    {
        WebSettings settings = this.getSettings();

        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        settings.setLoadWithOverviewMode(true);

        settings.setPluginState(WebSettings.PluginState.ON);

        settings.setSaveFormData(true);

        settings.setUseWideViewPort(true);

        // Pages loaded from file URLs may read local files, but their cross-origin requests are
        // not granted access to content from any origin.
        settings.setAllowUniversalAccessFromFileURLs(false);

        // Enable database
        settings.setDatabaseEnabled(true);

        settings.setSupportMultipleWindows(true);

        // Remote debugging is turned on only on API 19 and above, and only when the app is built
        // debuggable. The setting is static, so it applies to every WebView in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            setWebContentsDebuggingEnabled(true);

        setWebChromeClient(new TMWebChromeClient());
    }

    public static final String WEB_BROWSER_STRING = "tp-open-in-web-browser=1";
    public static final String EXTERNAL_BROWSER_STRING = "tp-open-in-device-browser=1";

    public FrameLayout getLayout()
    {
        return mLayout;
    }

    public boolean inCustomView()
    {
        return (mCustomView != null);
    }
}
