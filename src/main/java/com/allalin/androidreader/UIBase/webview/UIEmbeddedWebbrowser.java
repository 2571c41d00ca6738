/*
 * Sets up the browser view after it has been inflated: attendWebviewer() colours the bars, title
 * and buttons from the plist navigation bar colours, registers this view as their click handler
 * and adds a new web view below the top bar. Clicks on the navigation buttons go to that web view,
 * while Done goes through the activity; hide() unloads the web view and detaches this view from
 * its parent.
 */
package com.allalin.androidreader.UIBase.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Webviewer;

/**
 * In-reader full-screen browser (root of R.layout.embedded_webview) with a title bar, a Done
 * control and back, forward and refresh buttons, tinted from the plist navigation bar colours.
 */
public class UIEmbeddedWebbrowser extends RelativeLayout implements View.OnClickListener {

	private TwixlReaderAndroidActivity mActivity;
	private TMEmbeddedWebbrowserWebview webview;

	/**
	 * Used for inflation from XML; attendWebviewer() must run before any click, as mActivity and
	 * webview are set only there.
	 */
	public UIEmbeddedWebbrowser(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void attendWebviewer(TwixlReaderAndroidActivity activity, String url) {
		TMLog.ed(getClass(), "attendWebviewer");
		mActivity = activity;

		// Opacity 1.0 keeps the alpha given in the colour string.
		int backgroundColor = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarBackgroundColor(), 1.0);
		int foregroundColor = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarForegroundColor(), 1.0);

		findViewById(R.id.rlWebviewTopbar).setBackgroundColor(backgroundColor);
		View bottomBar = findViewById(R.id.rlWebviewBottombar);
		// The bottom bar may be absent from the layout, so it is coloured only if found.
		if (bottomBar != null) {
			bottomBar.setBackgroundColor(backgroundColor);
		}
		TextView tvWebviewTitle = (TextView) findViewById(R.id.tvWebviewTitle);
		tvWebviewTitle.setTextColor(foregroundColor);

		Button bDone = (Button) findViewById(R.id.bWebviewDone);
		bDone.setTextColor(foregroundColor);
		bDone.setOnClickListener(this);

		ImageButton bNext = tintedButton(R.id.bWebviewForward, foregroundColor);
		// The forward, back and refresh buttons are handed to the web view as well as being wired
		// to onClick().
		ImageButton bGoBack = tintedButton(R.id.bWebviewBack, foregroundColor);
		ImageButton bRefresh = tintedButton(R.id.bWebviewRefresh, foregroundColor);

		// A new Webviewer model, with user interaction allowed, describes this browser's web view.
		Webviewer webviewer = new Webviewer();
		webviewer.setUserInteractionAllowed(true);
		webview = new TMEmbeddedWebbrowserWebview(activity, webviewer, url, bNext, bGoBack, bRefresh, activity.mCustomViewContainer);

		// The page goes below the title bar, in the layout that also holds the title view.
		RelativeLayout rlWebviewer = (RelativeLayout) findViewById(R.id.rlWebviewer);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, R.id.rlWebviewTopbar);
		rlWebviewer.addView(webview.getLayout(), lp);
	}

	private ImageButton tintedButton(int id, int color) {
		ImageButton button = (ImageButton) findViewById(id);
		// The colour filter tints the icon with the bar's foreground colour.
		button.setColorFilter(color);
		button.setOnClickListener(this);
		return button;
	}

	public void hide() {
		TMLog.ed(getClass(), "hide");
		if (webview != null) {
			webview.unloadWebview();
		}
		// The parent check lets hide() run when the view has already been removed.
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	@Override
	public void onClick(View v) {
		TMLog.ed(getClass(), "onClick");
		if (v.getId() == R.id.bWebviewDone) {
			mActivity.hideEmbeddedWebviewer();
		} else if (v.getId() == R.id.bWebviewForward) {
			webview.goForward();
		} else if (v.getId() == R.id.bWebviewBack) {
			webview.goBack();
		} else if (v.getId() == R.id.bWebviewRefresh) {
			webview.reload();
		}
	}
}
