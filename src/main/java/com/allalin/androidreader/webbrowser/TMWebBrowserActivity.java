/*
 * Shows a single web view that fills the activity and loads the address from the "url" extra. The
 * window title shows each page's URL as loading starts and is replaced by the page title once it
 * arrives. Back steps through the web view's history and closes the activity only when there is
 * nothing left to go back to. The web view is destroyed with the activity.
 */
package com.allalin.androidreader.webbrowser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allalin.androidreader.extra.TMLog;

/**
 * Stand-alone in-app browser for web links in PDFs. The address comes in the "url" extra; links
 * open in the same view and Back walks the history before closing.
 */
public class TMWebBrowserActivity extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TMLog.ed(getClass(), "onCreate");

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The URL is shown until onReceivedTitle supplies the page's own title.
				setTitle(url);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				setTitle(title);
			}
		});
		setContentView(webView);

		String url = getIntent().getStringExtra("url");
		// Without the extra, the view stays blank.
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// The web view is released before the activity finishes its own teardown.
		webView.destroy();
		super.onDestroy();
	}
}
