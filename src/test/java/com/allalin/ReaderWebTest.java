/*
 * Robolectric tests of web content in a reader opened on "publications/web". It has two inline
 * UIWebview views, a web overlay opened by tapping (100, 850), and an embedded browser opened by
 * tapping (400, 850). Tests read loaded URLs and the installed WebViewClient and WebChromeClient
 * through Robolectric's WebView shadow. They then call those clients directly to simulate link
 * clicks, finished loads, location prompts and fullscreen videos. checkWebView applies one set of
 * checks to each kind of view, and the overlay is closed with its tp-close link before the browser
 * is tapped open.
 */
package com.allalin;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.webview.TMWeboverlayWebview;
import com.allalin.androidreader.UIBase.webview.UIEmbeddedWebbrowser;
import com.allalin.androidreader.UIBase.webview.UIWeboverlay;
import com.allalin.androidreader.UIBase.webview.UIWebview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.allalin.TestSupport.all;
import static com.allalin.TestSupport.find;
import static com.allalin.TestSupport.openReader;
import static com.allalin.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web content: inline web viewers, web overlay popup, embedded browser. */
@RunWith(RobolectricTestRunner.class)
public class ReaderWebTest {

	private Application app;

	@Before
	public void setUp() {
		app = TestSupport.device();
	}

	@Test
	public void inlineWebViewersLoadWebResourcesAndWebPages() throws Exception {
		TwixlReaderAndroidActivity reader = openReader(app, "publications/web");
		// all(...) collects every UIWebview under the interactive container. The test relies on
		// the local viewer coming first and the remote one second.
		List<UIWebview> views = all(reader.getInteractiveContainer(), UIWebview.class, new ArrayList<UIWebview>());
		assertEquals(2, views.size());
		String page = "file://" + new File(app.getExternalFilesDir(null), "WebResources/hello.html").getPath();
		assertEquals(page + "?q=1", shadowOf(views.get(0)).getLastLoadedUrl());
		assertEquals("http://localhost/live", shadowOf(views.get(1)).getLastLoadedUrl());
	}

	@Test
	public void webOverlayOpensOverThePageAndClosesByItsLink() throws Exception {
		TwixlReaderAndroidActivity reader = openReader(app, "publications/web");
		View article = reader.getScrollView(0);
		tap(reader, 100, 850);
		UIWeboverlay overlay = find(article, UIWeboverlay.class);
		// 0x80000000 is black with alpha 0x80, which is 128 of 255, about half opacity.
		assertEquals("backgroundColor at backgroundOpacity", 0x80000000, ((ColorDrawable) overlay.getBackground()).getColor());
		String page = "file://" + new File(app.getExternalFilesDir(null), "WebResources/hello.html").getPath();
		// The overlay's web view is kept in reader.mWeboverlay and loads the local hello.html with
		// no query.
		assertEquals(page, shadowOf(reader.mWeboverlay).getLastLoadedUrl());

		// A true result means the client handled the link itself. The tp-close link removes the
		// overlay from the article at once.
		assertTrue(shadowOf(reader.mWeboverlay).getWebViewClient().shouldOverrideUrlLoading(reader.mWeboverlay, "tp-close://self"));
		assertNull("overlay removed", find(article, UIWeboverlay.class));
	}

	@Test
	public void webLinkOpensTheEmbeddedBrowserAndBackClosesIt() throws Exception {
		TwixlReaderAndroidActivity reader = openReader(app, "publications/web");
		// The browser tap sets EmbeddedWebviewerShown and attaches mEmbeddedWebview to the static
		// root view.
		tap(reader, 400, 850);
		assertTrue(reader.EmbeddedWebviewerShown);
		UIEmbeddedWebbrowser browser = reader.mEmbeddedWebview;
		assertEquals(TwixlReaderAndroidActivity.root, browser.getParent());
		assertEquals("http://localhost/site", shadowOf(find(browser, WebView.class)).getLastLoadedUrl());
		// Back removes the browser from its parent before it would finish the activity.
		reader.onBackPressed();
		assertFalse(reader.EmbeddedWebviewerShown);
		assertNull("browser removed", browser.getParent());
		assertFalse(reader.isFinishing());
	}

	@Test
	public void webContentThatNeedsTheNetworkWaitsForIt() throws Exception {
		// A null active network makes the reader act as offline from the start.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TwixlReaderAndroidActivity reader = openReader(app, "publications/web");
		List<UIWebview> views = all(reader.getInteractiveContainer(), UIWebview.class, new ArrayList<UIWebview>());
		assertTrue("local page still shown", shadowOf(views.get(0)).getLastLoadedUrl().startsWith("file://"));
		// The remote viewer stays unloaded, so its last URL is null.
		assertNull("remote page not loaded", shadowOf(views.get(1)).getLastLoadedUrl());
		// Without a network, the browser tap shows the no-connection alert and does not open the
		// browser.
		tap(reader, 400, 850);
		assertFalse(reader.EmbeddedWebviewerShown);
		assertEquals(app.getString(R.string.nointernetconnectionfound), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void webViewsAskBeforeLocationKeepFilePagesInAndGoBackAfterAVideo() throws Exception {
		TwixlReaderAndroidActivity reader = openReader(app, "publications/web");
		checkWebView(reader, all(reader.getInteractiveContainer(), UIWebview.class, new ArrayList<UIWebview>()).get(0));
		tap(reader, 100, 850);
		checkWebView(reader, reader.mWeboverlay);
		shadowOf(reader.mWeboverlay).getWebViewClient().shouldOverrideUrlLoading(reader.mWeboverlay, "tp-close://self");
		tap(reader, 400, 850);
		checkWebView(reader, find(reader.mEmbeddedWebview, WebView.class));
	}

	private void checkWebView(TwixlReaderAndroidActivity reader, WebView view) {
		// File pages must not reach other origins through universal file access.
		assertFalse("a file page reaches no other origin", view.getSettings().getAllowUniversalAccessFromFileURLs());
		final List<Boolean> answers = new ArrayList<>();
		WebChromeClient client = shadowOf(view).getWebChromeClient();
		// The callback records the allow flag. The prompt opens a dialog, and nothing is answered
		// until the user taps a button.
		client.onGeolocationPermissionsShowPrompt("http://localhost", (origin, allow, retain) -> answers.add(allow));
		assertEquals("no location before the user answers", 0, answers.size());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The main looper is idled so the work posted by the button click runs and calls back with
		// false.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[false]", answers.toString());

		// A video is shown and then hidden. Afterwards, with canGoBack true, back must be handled
		// with exactly one goBack call.
		client.onShowCustomView(new FrameLayout(reader), () -> { });
		client.onHideCustomView();
		shadowOf(view).setCanGoBack(true);
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("back after a closed video goes back a page", 1, shadowOf(view).getGoBackInvocations());
	}

	@Test
	public void webOverlayLoadingIndicatorGoesWhenThePageHasLoaded() throws Exception {
		TwixlReaderAndroidActivity reader = openReader(app, "publications/web");
		tap(reader, 100, 850);
		WebViewClient client = shadowOf(reader.mWeboverlay).getWebViewClient();
		// An ordinary http link shows a loading dialog while the page loads.
		client.shouldOverrideUrlLoading(reader.mWeboverlay, "http://localhost/next");
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// onPageFinished dismisses the loading dialog.
		client.onPageFinished(reader.mWeboverlay, "http://localhost/next");
		assertFalse("gone once the page has loaded", loading.isShowing());
		// The tp-close link loads no page, so the dialog stays hidden.
		client.shouldOverrideUrlLoading(reader.mWeboverlay, "tp-close://self");
		assertFalse("a link that loads no page shows none", loading.isShowing());
	}

	@Test
	public void backLeavesEachOverlayVideoAndClosesTheBrowserAfterAVideo() throws Exception {
		TwixlReaderAndroidActivity reader = openReader(app, "publications/web");
		tap(reader, 100, 850);
		TMWeboverlayWebview overlay = reader.mWeboverlay;
		// Two rounds show that each video is left by back while the overlay stays, and that a
		// second video behaves the same.
		for (int i = 1; i <= 2; i++) {
			shadowOf(overlay).getWebChromeClient().onShowCustomView(new FrameLayout(reader), () -> { });
			reader.onBackPressed();
			assertFalse("video " + i + " left", overlay.inCustomView());
		}
		// The overlay is closed before the browser tap, as in the other tests.
		shadowOf(overlay).getWebViewClient().shouldOverrideUrlLoading(overlay, "tp-close://self");
		tap(reader, 400, 850);
		UIEmbeddedWebbrowser browser = reader.mEmbeddedWebview;
		WebChromeClient client = shadowOf(find(browser, WebView.class)).getWebChromeClient();
		// Once a video in the browser is shown and hidden, the next back closes the browser
		// without finishing the activity.
		client.onShowCustomView(new FrameLayout(reader), () -> { });
		client.onHideCustomView();
		reader.onBackPressed();
		assertNull("browser closed", browser.getParent());
		assertFalse(reader.isFinishing());
	}
}
