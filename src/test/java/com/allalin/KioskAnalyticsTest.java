/*
 * Robolectric tests of kiosk analytics and test-device registration against a BackendServer on
 * port 8765, started before each test and stopped after it. The tests act in the store, or
 * broadcast reader page views through Analytics. They then read back the analytics bodies,
 * download speed reports and registration requests the back-end recorded, with event finding the
 * newest matching body.
 */
package com.allalin;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.widget.EditText;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.dialogs.PublicationDetailDialog;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.allalin.TestSupport.select;
import static com.allalin.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Kiosk analytics and device registration: store events and the reader's tm-analytics broadcasts posted to the back-end, download speed report, device registration. */
@RunWith(RobolectricTestRunner.class)
public class KioskAnalyticsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = TestSupport.device();
		TestSupport.billing(app);
		BackendServer.start(TestSupport.copyOf("store"), 8765);
	}

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void eventsBroadcastsAndDownloadSpeedPosted() throws Exception {
		KioskActivity kiosk = store(app);
		int i = KioskActivity.adapter.getPosition(KioskActivity.adapter.getProductByIdentifier("mag"));
		// Clicks the grid cell the adapter draws for the "mag" issue, which opens its detail
		// dialog.
		KioskActivity.adapter.getView(i, null, null).performClick();
		Screens.settle(1000);
		// Opening the detail dialog is tagged as the IssueDetails screen.
		assertEquals("IssueDetails", event("screen").getString("screen"));
		PublicationDetailDialog.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.settle(8000);
		assertEquals("mag", event("DownloadedIssue").getString("issue_identifier"));
		// A download speed report is sent after the download. It is matched to the purchase
		// request by download_id.
		Map<String, String> speed = BackendServer.recorded("log-purchase").get(0);
		assertEquals(BackendServer.recorded("purchase").get(0).get("download_id"), speed.get("download_id"));
		// The message is the raw elapsed value, so a failure shows it.
		assertTrue(speed.get("elapsed"), Long.parseLong(speed.get("elapsed")) >= 0);
		// An empty error means the download succeeded.
		assertEquals("", speed.get("error"));
		// the reader's page views arrive as tm-analytics broadcasts
		Analytics.initAnalytics(kiosk);
		// Page 3 with the flag true is expected to arrive as orientation "portrait".
		Analytics.trackPdfPageView("mag", 3, true, "Monthly magazine");
		Screens.settle(3000);
		JSONObject view = event("reader");
		assertEquals("mag", view.getString("issue_identifier"));
		assertEquals(3, view.getInt("page_number"));
		assertEquals("portrait", view.getString("orientation"));
		assertEquals("demo-app-key", BackendServer.recorded("analytics").get(0).get("app_key"));
	}

	@Test
	public void deviceRegistration() throws Exception {
		// Sets the flag DebugUtil.isDebugMode reads, before the store opens.
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		KioskActivity kiosk = store(app);
		select(kiosk, "Register as test device");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("QA tablet");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.settle(3000);
		Map<String, String> sent = BackendServer.recorded("registerDevice").get(0);
		assertEquals("QA tablet", sent.get("name"));
		assertEquals("1", sent.get("test_device"));
		// The uuid is sent without its hyphens.
		assertEquals(DeviceUtil.getUUID(app).replace("-", ""), sent.get("uuid"));
		// no push registration id on this device: the back-end registers it all the same
		assertEquals("Your device is now registered as a test device", ShadowToast.getTextOfLatestToast());
	}

	/** The newest analytics body posted for the given event, screen or type. */
	private static JSONObject event(String what) throws Exception {
		// Copied, then scanned from the end, so the newest matching body wins.
		List<Map<String, String>> all = new ArrayList<Map<String, String>>(BackendServer.recorded("analytics"));
		for (int i = all.size() - 1; i >= 0; i--) {
			JSONObject body = new JSONObject(all.get(i).get("body"));
			// Matches on either field: optString gives "" for a missing key, so event("screen")
			// finds {"type":"screen"} by type, and event("DownloadedIssue") finds it by event.
			if (what.equals(body.optString("event")) || what.equals(body.optString("type"))) return body;
		}
		// The failure lists every recorded analytics request, to show what did arrive.
		throw new AssertionError("no analytics " + what + " in " + all);
	}
}
