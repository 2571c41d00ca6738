/*
 * Checks the Report a problem screen that is reached from the store menu. openReport selects the
 * menu entry and takes the next started activity, and send fills the screen's first two EditTexts
 * and clicks the button labelled "Send report". The success test reads the request BackendServer
 * recorded under report-a-problem and compares its log field with the app's log file, then
 * confirms the thanks dialog. The validation test walks through bad inputs and a lost network,
 * checking each alert message and that no request was recorded.
 */
package com.allalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.allalin.kiosk.R;
import com.allalin.kiosk.ReportAProblemActivity;

import backend.BackendServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Report a problem: validated, posted with the app's log file. */
@RunWith(RobolectricTestRunner.class)
public class KioskReportTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = TestSupport.device();
		TestSupport.billing(app);
		// The server is started before each test and stopped after it, which frees port 8765 for
		// the next test.
		BackendServer.start(TestSupport.copyOf("store"), 8765);
	}

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void reportPostedWithTheLogFile() throws Exception {
		Activity report = openReport();
		send(report, "reader@example.com", "The pages stay blank.");
		// The settle gives the post time to finish and the thanks dialog time to come up.
		Screens.settle(4000);
		Map<String, String> sent = BackendServer.recorded("report-a-problem").get(0);
		assertEquals("reader@example.com", sent.get("email"));
		assertEquals("The pages stay blank.", sent.get("report_text"));
		assertEquals("help@store.example", sent.get("support_email"));
		// The subject joins a fixed prefix with the version name read from the package manager;
		// for version name 1.0 it reads "Report a problem: Reader 1.0".
		assertEquals("Report a problem: Reader " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, sent.get("subject"));
		String log = FileUtils.readFileToString(new File(app.getExternalFilesDir(null), "twixl-publisher.log"), "UTF-8");
		// Carriage returns are stripped from both sides so that line endings do not matter.
		// startsWith lets the log file grow after sending, and the sent log must still hold the
		// inventory line written when the store loaded.
		String sentLog = sent.get("log").replace("\r", "");
		assertTrue(sentLog, sentLog.contains("Get inventory from Twixl Back end"));
		assertTrue(log.replace("\r", "").startsWith(sentLog));
		AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.report_a_problem_thanks), shadowOf(thanks).getTitle().toString());
		thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.settle(1000);
		// Confirming the thanks dialog finishes the report activity.
		assertTrue(report.isFinishing());
	}

	/** An empty e-mail, an invalid e-mail, an empty description, or no network: the user is told and nothing is sent. */
	@Test
	public void reportValidation() {
		Activity report = openReport();
		// Each row holds an e-mail, a description and the expected alert message; "reader@example"
		// has no dot after the @, which makes it the invalid case.
		String[][] cases = {
				{"", "Text", app.getString(R.string.report_a_problem_error_email_address_empty)},
				{"reader@example", "Text", app.getString(R.string.report_a_problem_error_email_address_invalid)},
				{"reader@example.com", "", app.getString(R.string.report_a_problem_error_description_empty)}};
		for (String[] c : cases) {
			send(report, c[0], c[1]);
			Screens.settle(1000);
			assertEquals(c[0] + "/" + c[1], c[2], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// Each alert is dismissed so that the next case starts on the report screen with no
			// dialog open.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network known to the shadow ConnectivityManager is marked disconnected, so even
		// valid input fails with the no-network message.
		for (NetworkInfo ni : cm.getAllNetworkInfo()) shadowOf(ni).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		send(report, "reader@example.com", "Text");
		Screens.settle(1000);
		assertEquals(app.getString(R.string.error_no_network_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// None of the cases reached the server, and the screen stays open.
		assertTrue(BackendServer.recorded("report-a-problem").isEmpty());
		assertTrue(!report.isFinishing());
	}

	/**
	 * Screens.next returns the next started activity, so the menu entry must start
	 * ReportAProblemActivity itself.
	 */
	private Activity openReport() {
		TestSupport.select(TestSupport.store(app), "Report a problem");
		Activity report = Screens.next();
		assertTrue(report instanceof ReportAProblemActivity);
		return report;
	}

	/**
	 * Relies on layout order: the first EditText is the e-mail and the second is the description.
	 * If no button reads "Send report", sendButton stays null and the click throws.
	 */
	private static void send(Activity report, String email, String text) {
		View screen = report.getWindow().getDecorView();
		List<EditText> fields = TestSupport.all(screen, EditText.class, new ArrayList<EditText>());
		Button sendButton = null;
		for (Button b : TestSupport.all(screen, Button.class, new ArrayList<Button>())) {
			if ("Send report".equals(b.getText().toString())) sendButton = b;
		}
		fields.get(0).setText(email);
		fields.get(1).setText(text);
		sendButton.performClick();
	}
}
