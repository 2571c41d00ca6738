/*
 * Shows an embedded web browser for the URL passed in the intent's "url" extra, with a coloured
 * top bar, a Done button and back, forward and refresh buttons. On phones a separate bottom bar is
 * inflated before initGui runs, because initGui looks up the navigation buttons inside that bar.
 * On tablets it looks them up in the main layout instead. initGui must also run before the webview
 * wrapper is built, since the buttons it finds are handed to that wrapper. onClick then routes
 * button presses by view id either to finish() or to the wrapper's navigation methods.
 */
package com.allalin.kiosk.webview;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.kiosk.R;

public class UIEmbeddedWebbrowserActivity extends Activity implements
		View.OnClickListener {

	private TMEmbeddedWebbrowserWebview webview;
	/**
	 * Holds this activity and is used as the Context for resources, inflation and the webview
	 * wrapper.
	 */
	private UIEmbeddedWebbrowserActivity mActivity;
	RelativeLayout rlWebviewRoot;
	RelativeLayout rlWebviewer;
	RelativeLayout rlWebviewTopbar;
	RelativeLayout webviewBottomBar;
	TextView tvWebviewTitle;
	private int POPUP_SPEED = 300;
	private ImageButton bGoBack;
	private ImageButton bNext;
	private ImageButton bRefresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kiosk_embedded_webview);

		mActivity = this;
		String url = getIntent().getStringExtra("url");
		rlWebviewRoot = (RelativeLayout) findViewById(R.id.rlWebviewRoot);
		rlWebviewer = (RelativeLayout) findViewById(R.id.rlWebviewer);
		rlWebviewTopbar = (RelativeLayout) findViewById(R.id.rlWebviewTopbar);
		tvWebviewTitle = (TextView) findViewById(R.id.tvWebviewTitle);

		// The bar is inflated with no parent, so its layout params are supplied later, when it is
		// added to the root view.
		if(!mActivity.getResources().getBoolean(R.bool.isTablet)) {
			webviewBottomBar = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.bottom_webview_bar, null);
		}
		
		initGui();

		// Non-null only on phones, so tablets skip the bottom-bar placement entirely.
		if (webviewBottomBar != null) {
			int bottomBarHeight = 0;
			if(!mActivity.getResources().getBoolean(R.bool.isTablet)) {
				bottomBarHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
			}
			RelativeLayout.LayoutParams bottomViewLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, bottomBarHeight);
			bottomViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			this.rlWebviewRoot.addView(webviewBottomBar, bottomViewLayoutParams);
			
			// The web content gets a bottom margin equal to the bar's height, so the bar, which is
			// aligned to the parent's bottom, does not cover the page.
			RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) this.rlWebviewer.getLayoutParams();
			relativeParams.bottomMargin = bottomBarHeight;
			this.rlWebviewer.setLayoutParams(relativeParams);
		}

		Webviewer webviewer = new Webviewer();
		webviewer.setUserInteractionAllowed(true);
		// Any of the three buttons may still be null if the layout lacks that id; they are passed
		// on unchanged.
		this.webview = new TMEmbeddedWebbrowserWebview(mActivity, webviewer,
				url, bNext, bGoBack, bRefresh);
		this.rlWebviewer.addView(this.webview.getLayout());

		TranslateAnimation move_up_animation = new TranslateAnimation(0, 0,
				ReaderApplication.height, 0);
		move_up_animation.setDuration(POPUP_SPEED);
	}

	private void initGui() {
		TMLog.ed(this.getClass(), "initGui");

		String navigationBarBackgroundColor = PlistProperties
				.getNavigationBarBackgroundColor();
		String navigationBarForegroundColor = PlistProperties
				.getNavigationBarForegroundColor();

		int backgroundColor = Util.getColorFromStringWithOpacity(
				navigationBarBackgroundColor, 1.0);
		int foregroundColor = Util.getColorFromStringWithOpacity(
				navigationBarForegroundColor, 1.0);

		this.rlWebviewTopbar.setBackgroundColor(backgroundColor);
		if (this.webviewBottomBar != null) {
			this.webviewBottomBar.setBackgroundColor(backgroundColor);
		}
		if (this.tvWebviewTitle != null)
			this.tvWebviewTitle.setTextColor(foregroundColor);

		// The null check lets layouts without a Done button work; the same applies to the title
		// and to each navigation button below.
		Button bDone = (Button) findViewById(R.id.bWebviewDone);
		if (bDone != null) {
			bDone.setTextColor(foregroundColor);
			bDone.setOnClickListener(this);
		}

		// Tablet layouts hold the navigation buttons in the main view, while phone layouts hold
		// them in the inflated bottom bar.
		View tempView = null;
		if(mActivity.getResources().getBoolean(R.bool.isTablet)) {
			tempView = this.rlWebviewRoot;
		} else {
			tempView = this.webviewBottomBar;
		}
		if (tempView != null) {
			bNext = (ImageButton) tempView
					.findViewById(R.id.bWebviewForward);
			if (bNext != null) {
				bNext.setColorFilter(foregroundColor);
				bNext.setOnClickListener(this);
			}

			bGoBack = (ImageButton) tempView.findViewById(R.id.bWebviewBack);
			if (bGoBack != null) {
				bGoBack.setColorFilter(foregroundColor);
				bGoBack.setOnClickListener(this);
			}
			bRefresh = (ImageButton) tempView
					.findViewById(R.id.bWebviewRefresh);
			if (bRefresh != null) {
				bRefresh.setColorFilter(foregroundColor);
				bRefresh.setOnClickListener(this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		TMLog.ed(this.getClass(), "onClick");
		// The ids are distinct, so at most one branch runs for a given view. this.webview is set
		// in onCreate before any click can arrive.
		if (v.getId() == R.id.bWebviewDone) {
			finish();
		}
		if (v.getId() == R.id.bWebviewForward) {
			this.webview.goForward();
		}
		if (v.getId() == R.id.bWebviewBack) {
			this.webview.goBack();
		}
		if (v.getId() == R.id.bWebviewRefresh) {
			this.webview.reload();
		}
	}
	
}
