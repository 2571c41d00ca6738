/*
 * Shows a modal sign-in form for entitlements in a WebView and acts on the custom-scheme links the
 * form navigates to. show() sizes and builds the dialog, then loads the form with the stored
 * token. It routes every link through handleUrls(), which can store a new token, reload the form,
 * start a signup task, or close the dialog and restart the in-app purchase setup. The dialog, its
 * WebView and the context sit in static fields, so handleUrls() always works on whichever form was
 * shown last.
 */
package com.allalin.kiosk.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.kiosk.IAP.IAPManager;
import com.allalin.kiosk.IAP.tasks.EntitlementsSignupTask;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;
import com.allalin.kiosk.entitlements.EntitlementsUtil;

public class EntitlementsDialog {

    /**
     * Set by show(); handleUrls() saves tokens with it, so show() must run before any link is
     * handled.
     */
    private static Context context;
    private static WebView wvSignup;

    public static final String ENTITLEMENTS_SIGNIN = "tp-entitlements-signin://self";
    public static final String ENTITLEMENTS_REGISTER = "tp-entitlements-register://self";
    public static final String ENTITLEMENTS_CLEAR_TOKEN = "tp-entitlements-clear-token://self";
    public static final String ENTITLEMENTS_DIALOG_CLOSE = "tp-close://self";
    public static final String ACTION_SIGNIN = "signin";

    /**
     * The dialog currently shown, if any; show() dismisses it before replacing it, and both
     * dismiss() and the close path act on it.
     */
    public static AlertDialog alert;

    public static void show(Context con, boolean forcedSignupForm) {
        context = con;
        AlertDialog.Builder builder = new AlertDialog.Builder(con);

        boolean isTablet = ReaderApplication.getAppContext().getResources().getBoolean(R.bool.isTablet);
        int windowWidth;
        int windowHeight;

        // Phones get 80% of each screen side; tablets get a square of 80% of the shorter side,
        // e.g. a 1600x2560 screen gives 1280x1280.
        if (!isTablet) {
            windowWidth = (int) (ReaderApplication.width * 0.8);
            windowHeight = (int) (ReaderApplication.height * 0.8);
        } else {
            if (ReaderApplication.height > ReaderApplication.width) {
                windowWidth = (int) (ReaderApplication.width * 0.8);
                windowHeight = (int) (ReaderApplication.width * 0.8);
            } else {
                windowWidth = (int) (ReaderApplication.height * 0.8);
                windowHeight = (int) (ReaderApplication.height * 0.8);
            }
        }

        LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertLayout = inflater.inflate(R.layout.entitlements_form, null);
        builder.setView(alertLayout);

        wvSignup = alertLayout.findViewById(R.id.wvEntitlementsSignup);
        ViewGroup.LayoutParams params = wvSignup.getLayoutParams();
        params.width = windowWidth;
        params.height = windowHeight;
        wvSignup.setLayoutParams(params);

        wvSignup.getSettings().setJavaScriptEnabled(true);
        wvSignup.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handleUrls(url, view);
                // The app's own schemes and the 'do' actions are handled above; the form loads only other links
                return url.startsWith("tp-") || !TextUtils.isEmpty(Uri.parse(url).getQueryParameter("do"));
            }
        });

        wvSignup.loadUrl(EntitlementsUtil.urlForAction("signin_form", "token", KioskUtil.getEntitlementsToken(con)));

        // The form can be cancelled only when it was not forced and entitlements are optional;
        // cancelling goes back to grid view 0 through the listener below.
        if (!forcedSignupForm && !PlistProperties.isEntitlementsRequired()) {
            builder.setCancelable(true);
        } else {
            builder.setCancelable(false);
        }

        if (alert != null) {
            alert.dismiss();
        }
        alert = builder.create();
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                KioskActivity.showGridView(0);
            }
        });
        alert.show();

        // Config dialog
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The window is 50 px larger in each direction than the WebView sized above, e.g.
        // 1330x1330 for a 1280x1280 form.
        alert.getWindow().setLayout(windowWidth + 50, windowHeight + 50);
    }

    /**
     * Checks exact matches on the four tp- constants first, then a non-empty do query parameter; a
     * URL that matches neither is left alone here.
     */
    public static void handleUrls(String url, WebView webView) {
        Uri uri = Uri.parse(url);

        if (url.equals(ENTITLEMENTS_SIGNIN)) {

            // Rebuilds the whole dialog; show() dismisses the current one first.
            show(KioskActivity.mKioskActivity, false); // Restart form for sign in

        } else if (url.equals(ENTITLEMENTS_REGISTER)) {

            // Registration needs no handling here

        } else if (url.equals(ENTITLEMENTS_DIALOG_CLOSE)) {
            closeEntitlementsDialogAndRestartInAppConfig();

        } else if (url.equals(ENTITLEMENTS_CLEAR_TOKEN)) {

            KioskUtil.clearEntitlementsToken(KioskActivity.mKioskActivity);
            closeEntitlementsDialogAndRestartInAppConfig();

        } else {

            // Handle 'do' actions
            String doAction;
            if (uri.getQueryParameter("do") == null) {
                doAction = "";
            } else {
                doAction = uri.getQueryParameter("do");
            }

            if (!doAction.equals("")) {

                // Token links carry the token as the URI host; it is saved, then the form loads
                // the signed-in page for that token.
                if (uri.getScheme().equalsIgnoreCase("tp-entitlements-set-token") || uri.getScheme().equalsIgnoreCase("tp-entitlement-set-token")) { // Both spellings of the scheme are accepted

                    String token = uri.getHost();
                    KioskUtil.setEntitlementsToken(context, token);
                    wvSignup.loadUrl(EntitlementsUtil.urlForAction("signin_succeeded", "token", token));

                } else if (doAction.equals(ACTION_SIGNIN)) {

                    // Reloads the page the WebView started from, then hands the WebView and the
                    // signin link to EntitlementsSignupTask.
                    loadUrl(webView, webView.getOriginalUrl());

                    EntitlementsSignupTask signupTask = new EntitlementsSignupTask(webView, uri);
                    signupTask.execute();

                } else {
                    loadUrl(webView, url);
                }
            }
        }
    }

    /**
     * Used by both the close link and the clear-token link: it hides the form, returns to grid
     * view 0 and calls IAPManager.takeoff with the kiosk activity.
     */
    private static void closeEntitlementsDialogAndRestartInAppConfig() {
        if (alert != null) { // Dismiss dialog
            alert.dismiss();
        }
        KioskActivity.showGridView(0);
        IAPManager.takeoff(KioskActivity.mKioskActivity, KioskActivity.mKioskActivity);
    }

    /**
     * Posts the load to the WebView's message queue, so it runs on the UI thread only after the
     * current callback, such as shouldOverrideUrlLoading, has returned.
     */
    private static void loadUrl(final WebView wv, final String url) {
        wv.post(new Runnable() {
            @Override
            public void run() {
                wv.loadUrl(url);
            }
        });
    }

    /**
     * Unlike the close path, this only hides a showing form, with no navigation or setup
     * afterwards.
     */
    public static void dismiss() {
        if (alert != null) {
            if (alert.isShowing()) {
                alert.dismiss();
            }
        }
    }
}
