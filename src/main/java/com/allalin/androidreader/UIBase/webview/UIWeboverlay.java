/*
 * Builds the full-screen layer for a web popup: a tinted container sized and offset to the reader
 * page area, with the web view wrapper placed at the action's scaled popup rectangle and a close
 * view on top. It creates the progress dialog and an interaction-enabled model for
 * TMWeboverlayWebview, stores the new web view on the activity and records a page view. Touches
 * that reach the container itself trigger the close view when the finger lifts.
 */
package com.allalin.androidreader.UIBase.webview;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.CloseableUIView;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Webviewer;

public class UIWeboverlay extends RelativeLayout {

    TMWeboverlayWebview wv;
    ScrollView scrollview;
    CloseableUIView closeview;

    public UIWeboverlay(TwixlReaderAndroidActivity activity, Action action, boolean isLongpage, int longpageOffset) {
        super(activity);
        TMLog.ed(UIWeboverlay.class, "createWebOverlay");

        scrollview = activity.getScrollView(ReaderApplication.currentArticle);

        Resources res = activity.getResources();
        // Shared with the web view, which shows it while a link loads and dismisses it when a page
        // finishes; setCancelable lets the user dismiss it with Back.
        final ProgressDialog progressDialogWeboverlay = new ProgressDialog(activity);
        progressDialogWeboverlay.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialogWeboverlay.setMessage(res.getString(R.string.loadingpage));
        progressDialogWeboverlay.setCancelable(true);

        // Action coordinates are multiplied by the app scale and truncated, e.g. scale 1.5 and
        // popupX 101 give 151 pixels.
        int popupx = (int) (ReaderApplication.scale * action.getPopupX());
        int popupy = (int) (ReaderApplication.scale * action.getPopupY());
        int popupw = (int) (ReaderApplication.scale * action.getPopupW());
        int popuph = (int) (ReaderApplication.scale * action.getPopupH());

        closeview = new CloseableUIView(activity, popupx, popupy, popupw, popuph, 0);

        Webviewer webviewer_object = new Webviewer();
        // Interaction is always allowed here, so the web view's touch listener passes touches
        // through to the page.
        webviewer_object.setUserInteractionAllowed(true);

        wv = new TMWeboverlayWebview(activity, webviewer_object, action, progressDialogWeboverlay, closeview, activity.mCustomViewContainer);
        activity.mWeboverlay = wv;

        RelativeLayout.LayoutParams containerparams = new RelativeLayout.LayoutParams( (int)ReaderApplication.width, (int)ReaderApplication.height);
        // longpageOffset is added to the page's vertical offset, moving the whole overlay down by
        // that amount.
        containerparams.setMargins( (int)ReaderApplication.offsetX, (int)(ReaderApplication.offsetY + longpageOffset), 0, 0);

        // An empty colour string gives a white backdrop at alpha 125 of 255, about half
        // transparent.
        if (action.getBackgroundColor().equals("")) {
            setBackgroundColor(Color.argb(125, 255,255,255));
        } else {
            setBackgroundColor(Util.getColorFromStringWithOpacity(action.getBackgroundColor(), action.getBackgroundOpacity()));
        }

        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(popupw, popuph);
        lp.setMargins(popupx, popupy, 0, 0);

        addView(wv.getLayout(), lp);

        addView(closeview);
        setLayoutParams(containerparams);

        // The analytics name falls back to the URL when it is empty.
        Analytics.trackPageView(false, new String[]{"weboverlay", action.getAnalyticsName().equals("")?action.getUrl():action.getAnalyticsName()});

        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                TMLog.ed(getClass(), "setOnTouchListener");
                // Every touch that reaches the backdrop is consumed and kept from the article
                // scroll view; lifting the finger closes the overlay by clicking the close view.
                scrollview.requestDisallowInterceptTouchEvent(true);
                if ( event.getAction() == MotionEvent.ACTION_UP ) {
                    closeview.performClick();
                }
                return true;

            }
        });

    }

    public void cleanup() {
        if (wv != null) {
            // Loading about:blank replaces whatever page the web view is showing.
            wv.loadUrl("about:blank");
        }
    }

}
