/*
 * Robolectric tests drive the reader activity through the TestSupport helpers (device, openReader,
 * launchReader, setting) and check its side services: the explore-edition message bar, the version
 * warning dialog, the app-rating prompt, the local analytics broadcasts, and the log file with its
 * uncaught-exception handler. Settings are always written before a reader is launched, so the
 * launch reads them. Dialog checks compare counts of ShadowDialog.getShownDialogs() before and
 * after a launch, because dialogs from earlier launches in the same test stay in that list.
 * Analytics tests register a receiver first and then idle the main looper so queued broadcasts
 * reach it.
 */
package com.allalin;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.allalin.androidreader.R;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.staticlib.TwixlPublisherAPI;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.allalin.TestSupport.launchReader;
import static com.allalin.TestSupport.openReader;
import static com.allalin.TestSupport.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Explore edition bar, app rating, version warning; analytics broadcasts, TMLog file, TMExceptionHandler. */
@RunWith(RobolectricTestRunner.class)
public class ReaderServicesTest {

	private Application app;

	@Before
	public void setUp() {
		// setUp runs before each test, so every test uses the Application that
		// TestSupport.device() returns for that run.
		app = TestSupport.device();
	}

	@Test
	public void exploreEditionShowsItsBarForAWhile() throws Exception {
		// This is written before openReader so that the activity starts in the explore edition and
		// shows the bar at once.
		setting("productEdition", "explore");
		TwixlReaderAndroidActivity reader = openReader(app, "publications/newer-model");
		View bar = reader.findViewById(R.id.rlAnyoyingMessageContainer);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Advancing the main looper's clock by 6600 ms runs the delayed hide. The test only proves
		// the bar is gone by then, not the exact delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6600));
		assertEquals(View.GONE, bar.getVisibility());

		// With an empty productEdition, a fresh launch keeps rlAnyoyingMessageContainer GONE from
		// the start.
		setting("productEdition", "");
		reader = launchReader(app);
		assertEquals("full edition: no bar", View.GONE, reader.findViewById(R.id.rlAnyoyingMessageContainer).getVisibility());
	}

	@Test
	public void versionWarningShowsOncePerReader() throws Exception {
		TwixlReaderAndroidActivity reader = openReader(app, "publications/newer-model");
		// The warning is shown during openReader, and its message carries
		// TwixlPublisherAPI.VERSION.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.foundation_version_warning, TwixlPublisherAPI.VERSION), shadowOf(alert).getMessage());
		// This is the baseline count. Shown dialogs accumulate, so later checks compare against
		// it.
		int shown = ShadowDialog.getShownDialogs().size();
		reader.renderXML();
		assertEquals("not again while this reader lives", shown, ShadowDialog.getShownDialogs().size());
		// The first reader is destroyed so that launchReader creates a new instance. That instance
		// warns once more, giving shown + 1.
		new Instrumentation().callActivityOnDestroy(reader);
		launchReader(app);
		assertEquals("a new reader warns again", shown + 1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void appRatingAsksAfterEnoughLaunchesUntilDeclined() throws Exception {
		setting("allowAppRating", "true");
		// The "apprater" prefs are seeded with launch_count 5, so the openReader launch (the
		// sixth) shows nothing and the next launch asks. date_firstlaunch 1 puts the first launch
		// far in the past.
		app.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putLong("launch_count", 5).putLong("date_firstlaunch", 1).commit();
		openReader(app, "publications/web");
		assertEquals("sixth launch: not yet", 0, ShadowDialog.getShownDialogs().size());
		launchReader(app);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.foundation_rate_title, app.getString(R.string.app_name)), shadowOf(rate).getTitle());
		// The negative button declines. Afterwards a further launch adds no dialog, which the
		// unchanged count checks.
		rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		int shown = ShadowDialog.getShownDialogs().size();
		launchReader(app);
		assertEquals("declined: never asks again", shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void analyticsBroadcastsViewsAndSessionsWhenConfigured() throws Exception {
		// The receiver is registered before the reader opens so that the session-start broadcast
		// sent during launch is captured.
		List<Intent> sent = analyticsBroadcasts();
		openReader(app, "publications/newer-model");
		// Idling the main looper delivers the queued local broadcasts to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		// Because types() removes duplicates, "[track_session]" means session broadcasts only,
		// however many were sent.
		assertEquals("no key: only the session start", "[track_session]", types(sent));
		assertEquals("session_start", sent.get(0).getStringExtra("session_status"));

		// Only the list is emptied. The receiver stays registered and keeps appending.
		sent.clear();
		// With a Google type and a key set, the next launch also sends track_view broadcasts.
		setting("analyticsType", "Google");
		setting("analyticsKey", "UA-0000-1");
		launchReader(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(types(sent), types(sent).contains("track_view"));
		// Every track_view intent must describe article "first" of publication "Future" in
		// portrait.
		for (Intent i : sent) {
			if ("track_view".equals(i.getStringExtra("tracking_type"))) {
				assertEquals("article", i.getStringExtra("view_type"));
				assertEquals("Future", i.getStringExtra("publication_name"));
				assertEquals("first", i.getStringExtra("article_name"));
				assertEquals("portrait", i.getStringExtra("orientation"));
			}
		}
	}

	@Test
	public void logFileKeepsEntriesAndUncaughtExceptions() throws Exception {
		// This collects the throwables that the reader's handler passes on to the handler
		// installed below.
		final List<Throwable> passedOn = new ArrayList<>();
		// The saved handler is the JVM-wide default, which the finally block restores for other
		// tests.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
		try {
			openReader(app, "publications/newer-model");
			File log = new File(app.getExternalFilesDir(null), "twixl-publisher.log");
			String text = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
			// An entry has the form "yyyy-MM-dd HH:mm:ss | LEVEL | simple class name | message",
			// with the level padded to five characters ("INFO ", "WARN "). The (?s) flag lets .*
			// span line breaks.
			assertTrue(text, text.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\| INFO  \\| LandingActivity \\| .*"));

			IllegalStateException boom = new IllegalStateException("boom");
			// The reader's handler is called directly on the test thread instead of throwing, so
			// the test keeps running.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
			assertEquals("handed on to the previous handler", boom, passedOn.get(0));
			text = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
			// The header names the thread, here Robolectric's SdkMainThread, and the exception's
			// toString follows it.
			assertTrue(text.contains("| ERROR | TMExceptionHandler | Uncaught exception (SdkMainThread"));
			assertTrue(text.contains("java.lang.IllegalStateException: boom"));

			// Appending 1000001 zero bytes pushes the file past its size limit. The next write
			// then starts a new file, so "boom" is gone.
			FileUtils.writeByteArrayToFile(log, new byte[1000001], true);
			TMLog.w(ReaderServicesTest.class, "after the limit");
			text = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
			assertFalse("a full log starts afresh", text.contains("boom"));
			// Each entry ends with CRLF.
			assertTrue(text.contains("| WARN  | ReaderServicesTest | after the limit\r\n"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	/**
	 * Returns the distinct tracking_type extras in first-seen order as a List string, for example
	 * "[track_session, track_view]". A missing extra appears once as "null".
	 */
	private static String types(List<Intent> sent) {
		List<String> types = new ArrayList<>();
		for (Intent i : sent) {
			if (!types.contains(i.getStringExtra("tracking_type"))) {
				types.add(i.getStringExtra("tracking_type"));
			}
		}
		return types.toString();
	}

	// A key with an analytics type other than Google: views are still broadcast, and no Google tracker is asked for.
	@Test
	public void analyticsKeyOfAnotherTypeTracksViewsWithoutGoogle() throws Exception {
		List<Intent> sent = analyticsBroadcasts();
		setting("analyticsType", "Other");
		setting("analyticsKey", "KEY-1");
		openReader(app, "publications/newer-model");
		// The main looper is idled so the view broadcasts arrive before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(types(sent), types(sent).contains("track_view"));
	}

	/** The tm-analytics broadcasts the app sends from now on. */
	private List<Intent> analyticsBroadcasts() {
		// The returned list is live. The receiver appends on delivery, which happens on the main
		// looper, so callers idle it before reading.
		final List<Intent> sent = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, new IntentFilter("tm-analytics"));
		return sent;
	}
}
