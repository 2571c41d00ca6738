/*
 * Robolectric tests of downloading issues from a BackendServer on port 8765, with one test using a
 * raw socket server on 8766. Issues are stored under the external files dir as
 * ".<identifier>/publication". There a downloadfile busy marker and a "1.version" marker show a
 * download in progress and an installed issue. The tests check the files, the grid cell, the
 * dialog's Read/Download label and the intents that open the PDF viewer or the kiosk reader. They
 * also check when DownloadHandler starts, skips or restarts a download.
 */
package com.allalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.pdf.PdfActivity;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;

import backend.BackendServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static com.allalin.TestSupport.grid;
import static com.allalin.TestSupport.store;
import static com.allalin.TestSupport.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloading an issue and reading a downloaded issue, and DownloadHandler.readBuyDownloadItem's decision. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1100dp")
public class KioskDownloadTest {

	/**
	 * Fields reset per test; issues is a copy deleted in tearDown.
	 */
	private Application app;
	private File issues;
	private File root;

	@Before
	public void setUp() throws Exception {
		app = TestSupport.device();
		TestSupport.billing(app);
		issues = TestSupport.copyOf("issues");
		BackendServer.start(issues, 8765);
		root = app.getExternalFilesDir(null);
	}

	@After
	public void tearDown() {
		BackendServer.stop();
		FileUtils.deleteQuietly(issues);
	}

	@Test
	public void pdfIssueIsStoredAndOpensInThePdfViewer() throws Exception {
		KioskActivity kiosk = store(app);
		AlertDialog dialog = tap(kiosk, "Free PDF issue");
		assertEquals("Download", positive(dialog));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs main-looper tasks one by one until the download is marked busy, so the progress bar
		// is seen before settle finishes the download.
		while (!DownloadHandler.isBusyDownloading("free-pdf")) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		View busy = cellAsDrawn(kiosk, "free-pdf");
		assertEquals(View.VISIBLE, busy.findViewById(R.id.pbDownloadProgressKiosk).getVisibility());
		Screens.settle(8000);

		File pub = new File(root, ".free-pdf/publication");
		assertTrue(FileUtils.contentEquals(new File(issues, "free-pdf/publication.pdf"), new File(pub, "publication.pdf")));
		// Sorted because File.list returns names in no fixed order. Only the version marker and
		// the PDF remain.
		assertEquals(Arrays.asList("1.version", "publication.pdf"), Arrays.asList(sorted(pub.list())));
		assertEquals(Product.Status.INSTALLED, product(kiosk, "free-pdf").getStatus());
		View done = cellAsDrawn(kiosk, "free-pdf");
		assertEquals(View.GONE, done.findViewById(R.id.pbDownloadProgressKiosk).getVisibility());
		assertEquals(View.GONE, done.findViewById(R.id.gridCellDownloadIcon).getVisibility());
		// No notification is left behind after the download.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		dialog = tap(kiosk, "Free PDF issue");
		assertEquals("Read", positive(dialog));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.settle(2000);
		Intent intent = shadowOf(app).peekNextStartedActivity();
		assertEquals(PdfActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(new File(pub, "publication.pdf").getPath(), intent.getStringExtra("path"));
		assertEquals("Free PDF issue", intent.getStringExtra("pdfName"));
		// The test expects the password to be the SHA-1 of the upper-case app key followed by the
		// device uuid.
		assertEquals(KioskUtil.sha1Hash("DEMO-APP-KEY" + "demo-uuid"), intent.getStringExtra("pdfPassword"));
		assertEquals("free-pdf", intent.getStringExtra("issueIdentifier"));
		Activity pdf = Screens.next();
		Screens.settle(3000);
		assertFalse(pdf.isFinishing());
		assertTrue(Screens.describe(pdf), Screens.describe(pdf).contains("Free PDF issue"));
		// Home closes the PDF viewer but leaves the store running.
		shadowOf(pdf).clickMenuItem(android.R.id.home);
		assertTrue(pdf.isFinishing());
		assertFalse(kiosk.isFinishing());
	}

	@Test
	public void zipIssueUnzipIsRefusedByTheZipLicence() throws Exception {
		KioskActivity kiosk = store(app);
		AlertDialog dialog = tap(kiosk, "Free zip issue");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.settle(8000);
		// The download was requested from the back-end even though the zip is then refused.
		assertEquals("free-zip", BackendServer.recorded("purchase").get(0).get("id"));
		// downloaded, then left: the zip is removed, nothing unzipped, the busy marker stays, no version marker
		assertFalse(new File(root, ".free-zip/publication_free-zip.zip").exists());
		assertArrayEquals(new String[] {"downloadfile"}, new File(root, ".free-zip/publication").list());
		assertFalse(product(kiosk, "free-zip").downloaded());
		assertTrue(product(kiosk, "free-zip").getStatus() != Product.Status.INSTALLED);
		assertEquals("Download", positive(tap(kiosk, "Free zip issue")));
	}

	@Test
	public void zipIssueOpensInTheKioskReaderAndBackReturnsToTheStore() throws Exception {
		// behind the zip licence: the issue unzipped where DownloadTask puts it, with its version marker
		File pub = new File(root, ".free-zip/publication");
		// Stands in for a finished unzip; with the version marker the issue counts as installed
		// and offers Read.
		FileUtils.copyDirectory(TestSupport.resource("publications/sample"), pub);
		new File(pub, "1.version").createNewFile();
		KioskActivity kiosk = store(app);
		AlertDialog dialog = tap(kiosk, "Free zip issue");
		assertEquals("Read", positive(dialog));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.settle(2000);
		Intent intent = shadowOf(app).peekNextStartedActivity();
		assertEquals(TwixlReaderAndroidActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("kiosk", intent.getStringExtra("appType"));
		assertEquals(".free-zip", intent.getStringExtra("appPath"));
		assertEquals("Free zip issue", intent.getStringExtra("productTitle"));
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Activity reader = Screens.next();
		Screens.settle(5000);
		assertFalse(reader.isFinishing());
		// The reader opened without starting a further activity.
		assertNull(shadowOf(app).peekNextStartedActivity());
		assertTrue(Screens.describe(reader), Screens.describe(reader).contains("[image]"));
		reader.onBackPressed();
		assertTrue(reader.isFinishing());
		assertFalse(kiosk.isFinishing());
	}

	@Test
	public void readBuyDownloadDecision() throws Exception {
		KioskActivity kiosk = store(app);
		// a busy marker with a zip (or PDF) written just now: that download is still running, none is started
		File zipDir = new File(root, ".free-zip");
		new File(zipDir, "publication").mkdirs();
		new File(zipDir, "publication/downloadfile").createNewFile();
		File zip = new File(zipDir, "publication_free-zip.zip");
		zip.createNewFile();
		// A fresh zip next to the busy marker means a running download, so nothing is requested.
		new DownloadHandler(kiosk, true).readBuyDownloadItem(product(kiosk, "free-zip"));
		File pub = new File(root, ".free-pdf/publication");
		pub.mkdirs();
		new File(pub, "downloadfile").createNewFile();
		new File(pub, "publication.pdf").createNewFile();
		new DownloadHandler(kiosk, true).readBuyDownloadItem(product(kiosk, "free-pdf"));
		Screens.settle(3000);
		assertEquals(0, BackendServer.recorded("purchase").size());
		// the same zip untouched for 10 s: the stalled download is started again
		zip.setLastModified(System.currentTimeMillis() - 10000);
		new DownloadHandler(kiosk, true).readBuyDownloadItem(product(kiosk, "free-zip"));
		Screens.settle(8000);
		assertEquals(1, BackendServer.recorded("purchase").size());
	}

	/**
	 * Sorts in place and returns the same array.
	 */
	private static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}

	private static Product product(KioskActivity kiosk, String id) {
		return (Product) grid(kiosk).getAdapter().getItem(position(kiosk, id));
	}

	/** The grid cell the adapter draws for the issue now. */
	private static View cellAsDrawn(KioskActivity kiosk, String id) {
		return grid(kiosk).getAdapter().getView(position(kiosk, id), null, grid(kiosk));
	}

	/**
	 * A linear scan of the grid adapter; a missing identifier fails the test.
	 */
	private static int position(KioskActivity kiosk, String id) {
		for (int i = 0; i < grid(kiosk).getAdapter().getCount(); i++) {
			if (((Product) grid(kiosk).getAdapter().getItem(i)).getIdentifier().equals(id)) return i;
		}
		throw new AssertionError("no product " + id);
	}

	private static String positive(AlertDialog dialog) {
		return dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString();
	}

	/** An issue tapped again while its download waits for the server is not downloaded twice; a download the
	 * network drops ends, and its progress is no longer shown. */
	@Test
	public void aDownloadRunsOnceAndEndsWhenTheNetworkDrops() throws Exception {
		KioskActivity kiosk = store(app);
		AtomicInteger purchases = new AtomicInteger();
		// A raw server on 8766 that answers slowly and then breaks the connection mid-body.
		ServerSocket server = new ServerSocket(8766);
		new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					byte[] request = new byte[8192];
					// Counts purchase posts. If the client closes first, read returns -1, the
					// String constructor throws, and the empty catch moves on.
					if (new String(request, 0, s.getInputStream().read(request)).startsWith("POST /purchase")) purchases.incrementAndGet();
					// The delay keeps the first request pending while the second call is made.
					Thread.sleep(1000);
					// Promises 100000 bytes but sends only a few.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n%PDF-1.4".getBytes());
					Thread.sleep(1000);
					// SO_LINGER of 0 makes close reset the connection instead of ending it
					// normally, so the download fails.
					s.setSoLinger(true, 0);
				} catch (Exception e) {
				}
			}
		}).start();
		TestSupport.setting("serverUrl", "http://localhost:8766/");
		new DownloadHandler(kiosk, true).readBuyDownloadItem(product(kiosk, "free-pdf"));
		// Made right after the first call, while the first download is still waiting for the
		// server.
		new DownloadHandler(kiosk, true).readBuyDownloadItem(product(kiosk, "free-pdf"));
		Screens.settle(8000);
		server.close();
		assertEquals(1, purchases.get());
		// The busy marker is cleared once the dropped download ends.
		assertFalse(DownloadHandler.isBusyDownloading("free-pdf"));
		Screens.settle(1000);
		assertEquals(View.GONE, TestSupport.cell(kiosk, "Free PDF issue").findViewById(R.id.pbDownloadProgressKiosk).getVisibility());
	}

	/** The password of a PDF issue is the SHA-1 of the app key and the reader's UUID, all 40 hex digits. */
	@Test
	public void pdfPasswordIsTheWholeSha1() throws Exception {
		// A uuid with a non-ASCII character.
		TestSupport.setting("twixlUuid", "d\u00e9mo-uuid-348");
		File pub = new File(root, ".free-pdf/publication");
		FileUtils.copyFileToDirectory(new File(issues, "free-pdf/publication.pdf"), pub);
		new File(pub, "1.version").createNewFile();
		KioskActivity kiosk = store(app);
		tap(kiosk, "Free PDF issue").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.settle(2000);
		// The expected value starts with "00", so the comparison fails unless all 40 hex digits,
		// leading zeros included, are kept.
		assertEquals("00e4a146756aaf4e7c833994856570ec423c5ae6", shadowOf(app).peekNextStartedActivity().getStringExtra("pdfPassword"));
	}
}
