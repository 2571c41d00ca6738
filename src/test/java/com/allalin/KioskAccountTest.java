package com.allalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.kiosk.IAP.tasks.RegisterDeviceTask;
import com.allalin.kiosk.IAP.tasks.SubscriptionTask;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;
import com.allalin.kiosk.dialogs.EntitlementsDialog;
import com.allalin.kiosk.webview.UIEmbeddedWebbrowserActivity;
import com.android.vending.billing.BillingServiceStandIn;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.allalin.TestSupport.last;
import static com.allalin.TestSupport.menu;
import static com.allalin.TestSupport.select;
import static com.allalin.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Subscriptions, entitlements sign-in, and the privacy policy in the embedded browser. */
@RunWith(RobolectricTestRunner.class)
public class KioskAccountTest {

	/**
	 * The entitlements base URL. Query style, so every form page is this prefix plus "?do=...".
	 */
	private static final String ENT = "http://localhost:8765/entitlements/";
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = TestSupport.device();
		TestSupport.billing(app);
		// Must run before any test opens the store. The port must match ENT and the privacy URLs.
		BackendServer.start(TestSupport.copyOf("store"), 8765);
	}

	@After
	public void tearDown() {
		// Frees port 8765 for the next test's setUp.
		BackendServer.stop();
	}

	@Test
	public void subscriptionsListedWithPlayPricesAndBoughtThroughBilling() throws Exception {
		KeyPair keys = TestSupport.appKeys();
		KioskActivity kiosk = store(app);
		select(kiosk, "Subscriptions");
		ListView list = (ListView) kiosk.findViewById(R.id.lvSubscriptions);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, kiosk.findViewById(R.id.gvKioskGrid).getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		// Formatted in the JVM's default locale, so the expected label follows the machine running
		// the test instead of a fixed currency.
		String buy = "Buy: " + NumberFormat.getCurrencyInstance().format(2.99);
		String[] titles = {"One month", "One year"};
		// Both rows show the same price; only the titles differ.
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.tvSubscriptionTitle)).getText().toString());
			assertEquals(buy, ((Button) row.findViewById(R.id.bBuySubscription)).getText().toString());
		}
		// Play answers unpaid: the purchase never completes and no receipt reaches the back-end
		list.getAdapter().getView(1, null, list).findViewById(R.id.bBuySubscription).performClick();
		// Long enough for an unpaid answer to reach the back-end if one were sent.
		Screens.settle(2000);
		assertTrue(BackendServer.recorded("subscribe").isEmpty());
		// Back leaves the list for the grid; selecting again brings the list back for the second
		// attempt.
		kiosk.onBackPressed();
		assertEquals(View.VISIBLE, kiosk.findViewById(R.id.gvKioskGrid).getVisibility());
		select(kiosk, "Subscriptions");
		// Play's purchase screen returns a signed purchase: its JSON is posted as the receipt, the purchase consumed and the store rebuilt
		Intent bought = BillingServiceStandIn.completeNextPurchase(app, "sub.year", keys.getPrivate());
		list.getAdapter().getView(1, null, list).findViewById(R.id.bBuySubscription).performClick();
		Screens.settle(1000);
		// Taken before the result arrives, so the +1 below counts only the store reload that
		// follows the purchase.
		int stores = BackendServer.recorded("content").size();
		// Plays the part of Play's purchase screen returning. The request code comes from the
		// kiosk's own last intent-sender request, so it matches the pending purchase.
		shadowOf(kiosk).callOnActivityResult(shadowOf(kiosk).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, bought);
		Screens.settle(4000);
		Map<String, String> sent = BackendServer.recorded("subscribe").get(0);
		assertEquals("sub.year", sent.get("id"));
		// The receipt is the purchase data string exactly as Play returned it.
		assertEquals(bought.getStringExtra("INAPP_PURCHASE_DATA"), sent.get("receipt"));
		assertEquals("demo-app-key", sent.get("app_key"));
		assertEquals(stores + 1, BackendServer.recorded("content").size());
	}

	/** Without Play billing the store still lists the subscriptions, with no price, and buying one is refused. */
	@Test
	public void subscriptionWithoutPlayPriceIsNotAvailable() {
		// Binding to the billing service fails, so no Play prices or purchases are available.
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		KioskActivity kiosk = store(app);
		select(kiosk, "Subscriptions");
		ListView list = (ListView) kiosk.findViewById(R.id.lvSubscriptions);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Thirty days", ((TextView) row.findViewById(R.id.tvSubscriptionDuration)).getText().toString());
		Button buy = (Button) row.findViewById(R.id.bBuySubscription);
		// With no Play price, the label is the bare word, without the amount.
		assertEquals("Buy", buy.getText().toString());
		buy.performClick();
		Screens.settle(1000);
		assertEquals(app.getString(R.string.subscription_not_available), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** A refused sign-in stores nothing; the token is sent with every back-end call; the form's sign-out link
	 * clears it; a token the back-end does not know is refused; the menu signs out. */
	@Test
	public void signInThroughTheWebFormThenSignOut() throws Exception {
		KioskActivity kiosk = store(app);
		select(kiosk, "Sign in");
		// EntitlementsDialog keeps its dialog in a static field, which the test reads to reach the
		// form.
		WebView form = EntitlementsDialog.alert.findViewById(R.id.wvEntitlementsSignup);
		// Not signed in, so the form is loaded with an empty token parameter.
		assertEquals(ENT + "?do=signin_form&token=", shadowOf(form).getLastLoadedUrl());
		// Submitting the form with an empty password must be refused.
		link(form, ENT + "?do=signin&username=ann&password=");
		Screens.settle(3000);
		assertEquals("", KioskUtil.getEntitlementsToken(app));
		// The error message travels URL-encoded, with spaces as %20.
		assertEquals(ENT + "?do=signin_error&error=User%20name%20and%20password%20are%20required", shadowOf(form).getLastLoadedUrl());
		link(form, "tp-entitlements-signin://self");
		// Looked up again after the link reopens the form, not taken from the old reference.
		form = EntitlementsDialog.alert.findViewById(R.id.wvEntitlementsSignup);
		link(form, ENT + "?do=signin&username=ann&password=secret");
		Screens.settle(3000);
		Map<String, String> signin = last("entitlements/signin");
		assertEquals("ann", signin.get("username"));
		assertEquals(app.getPackageName(), signin.get("app_id"));
		// The token the test expects is the lower-case hex SHA-256 of the user name and password
		// joined by a newline.
		String token = sha256("ann\nsecret");
		assertEquals(token, KioskUtil.getEntitlementsToken(app));
		assertEquals(ENT + "?do=signin_succeeded&token=" + token, shadowOf(form).getLastLoadedUrl());
		link(form, "tp-close://self");
		Screens.settle(4000);
		assertFalse(EntitlementsDialog.alert.isShowing());
		// Four back-end calls from different paths: store content, issue download, subscription
		// and device registration.
		DownloadHandler.downloadPublication(kiosk, KioskActivity.adapter.getProductByIdentifier("mag"));
		new SubscriptionTask(kiosk, new Subscription(), "{}").execute();
		new RegisterDeviceTask("push-id", DeviceUtil.getUUID(kiosk), 0, kiosk, false).execute();
		Screens.settle(6000);
		for (String endpoint : new String[]{"content", "purchase", "subscribe", "registerDevice"}) {
			// The endpoint name is the assertion message, so a failure names the call that lacked
			// the token.
			assertEquals(endpoint, token, last(endpoint).get("entitlement_token"));
		}
		// signed in, the form offers sign-out
		link(form, "tp-entitlements-signin://self");
		form = EntitlementsDialog.alert.findViewById(R.id.wvEntitlementsSignup);
		assertEquals(ENT + "?do=signin_form&token=" + token, shadowOf(form).getLastLoadedUrl());
		// The form's sign-out link clears the stored token; the next content request then sends it
		// empty.
		link(form, "tp-entitlements-clear-token://self");
		Screens.settle(4000);
		assertEquals("", KioskUtil.getEntitlementsToken(app));
		assertEquals("", last("content").get("entitlement_token"));
		// a token the back-end does not know is refused with its message
		KioskUtil.setEntitlementsToken(app, "not-a-token");
		link(form, "tp-close://self");
		Screens.settle(4000);
		assertEquals("The entitlement token is not valid, please sign in again", ShadowToast.getTextOfLatestToast());
		select(kiosk, "Sign out");
		Screens.settle(4000);
		assertEquals("", KioskUtil.getEntitlementsToken(app));
		assertEquals("", last("content").get("entitlement_token"));
		menu(kiosk, "Sign in");
	}

	@Test
	public void privacyPolicyOpensInTheEmbeddedBrowser() {
		KioskActivity kiosk = store(app);
		select(kiosk, "Our privacy");
		Activity browser = Screens.next();
		assertTrue(browser instanceof UIEmbeddedWebbrowserActivity);
		assertEquals("http://localhost:8765/api/privacy", shadowOf((WebView) ReflectionHelpers.getField(browser, "webview")).getLastLoadedUrl());
		browser.findViewById(R.id.bWebviewDone).performClick();
		assertTrue(browser.isFinishing());
		// the sign-in form opens a link that asks for a new window in the embedded browser
		select(kiosk, "Sign in");
		WebView web = EntitlementsDialog.alert.findViewById(R.id.wvEntitlementsSignup);
		ShadowWebView sw = shadowOf(web);
		sw.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://localhost:8765/api/terms"));
		assertTrue(sw.getWebChromeClient().onCreateWindow(web, false, true, null));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(UIEmbeddedWebbrowserActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("http://localhost:8765/api/terms", opened.getStringExtra("url"));
		sw.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
		assertFalse(sw.getWebChromeClient().onCreateWindow(web, false, true, null));
		// Nothing was started for a window request without a link.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The web view follows a link: the app's client decides, as when the user taps it or submits the form. */
	private static void link(WebView web, String url) {
		// Behaves like a WebView following a link: if the app's client returns true it has handled
		// the URL, and only otherwise is the URL loaded.
		if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) web.loadUrl(url);
		Screens.settle(1000);
	}

	private static String sha256(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		// Two lower-case hex digits per byte, leading zeros kept, over the UTF-8 bytes.
		for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
		return hex.toString();
	}

	/** The sign-in form and the embedded browser load none of the links the app handles itself, and a page gets
	 * the location only when the user allows it. */
	@Test
	public void webViewsLoadNoHandledLinkAndAskBeforeGivingTheLocation() {
		KioskActivity kiosk = store(app);
		select(kiosk, "Our privacy");
		Activity browser = Screens.next();
		WebView page = ReflectionHelpers.getField(browser, "webview");
		link(page, "mailto:help@example.com");
		// The mailto link was handled, not loaded: the last loaded page is still the privacy
		// policy.
		assertEquals("http://localhost:8765/api/privacy", shadowOf(page).getLastLoadedUrl());
		select(kiosk, "Sign in");
		WebView form = EntitlementsDialog.alert.findViewById(R.id.wvEntitlementsSignup);
		for (WebView web : new WebView[] {page, form}) {
			List<Boolean> allowed = new ArrayList<>();
			// The callback records each answer. Nothing may arrive until the user answers the
			// dialog.
			shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost:8765", (origin, allow, retain) -> allowed.add(allow));
			assertTrue(allowed.isEmpty());
			// Denying in the dialog must deliver exactly one false.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			Screens.settle(500);
			assertEquals(Arrays.asList(false), allowed);
		}
		link(form, "tp-close://self");
		// tp-close was not loaded, so the form's last URL is still its sign-in page.
		assertEquals(ENT + "?do=signin_form&token=", shadowOf(form).getLastLoadedUrl());
	}
}
