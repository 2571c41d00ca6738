/*
 * Drives the kiosk screen under Robolectric against a BackendServer on port 8765 that serves a
 * fresh copy of the "store" folder, and checks two paths for the issue "mag". Each test first
 * plants a local copy with oldCopy, which writes a PDF and a <version>.version marker under
 * .mag/publication in the app's external files folder. It then opens the store and clicks the
 * issue with tap, which returns the detail dialog that PublicationDetailDialog keeps in a static
 * field. The update test follows the positive buttons through to a purchase request and a swapped
 * version marker, and the delete test goes through the "Delete an issue" menu entry.
 */
package com.allalin;

import android.app.AlertDialog;
import android.app.Application;

import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.dialogs.PublicationDetailDialog;

import backend.BackendServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.allalin.TestSupport.select;
import static com.allalin.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Updating and deleting an issue: a newer version of a downloaded issue is offered and installed; delete removes the issue's files. */
@RunWith(RobolectricTestRunner.class)
public class KioskIssueTest {

	private Application app;
	/**
	 * Copy of the store folder that the server serves; the update test compares the downloaded PDF
	 * with mag/publication.pdf inside it.
	 */
	private File folder;

	@Before
	public void setUp() throws Exception {
		app = TestSupport.device();
		TestSupport.billing(app);
		folder = TestSupport.copyOf("store");
		// The server serves the copied folder, and tearDown stops it after each test so that the
		// next test can start it on port 8765 again.
		BackendServer.start(folder, 8765);
	}

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void newerVersionIsOfferedAndDownloaded() throws Exception {
		// Version 1 is older than the server's issue, which ends up as 2.version below, so the
		// detail dialog offers Update instead of Read.
		File pub = oldCopy("1");
		KioskActivity kiosk = store(app);
		AlertDialog detail = tap(kiosk, "mag");
		assertEquals("Update", detail.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		detail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.settle(2000);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(com.allalin.kiosk.R.string.updatepublicationavailable), shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.settle(8000);
		// The update is fetched through the purchase endpoint, and the first recorded request
		// there carries the id "mag".
		assertEquals("mag", BackendServer.recorded("purchase").get(0).get("id"));
		assertTrue(new File(pub, "2.version").exists());
		assertFalse(new File(pub, "1.version").exists());
		// ISO-8859-1 maps each byte to exactly one char, so comparing the two strings compares the
		// files byte for byte.
		assertEquals(FileUtils.readFileToString(new File(folder, "mag/publication.pdf"), "ISO-8859-1"), FileUtils.readFileToString(new File(pub, "publication.pdf"), "ISO-8859-1"));
		// Once the local copy is at the server's version, the same button reads Read.
		assertEquals("Read", tap(kiosk, "mag").getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	/** Delete removes the publication folder and a left-over zip, keeps the cover; the issue can be downloaded again.
	 * In the downloaded category, deleting the last issue brings back all categories. */
	@Test
	public void deleteRemovesTheIssueFiles() throws Exception {
		// Version 2 matches the server's version, so the issue counts as downloaded and up to
		// date.
		File pub = oldCopy("2");
		// A left-over zip beside the publication folder, which delete has to remove as well.
		File zip = new File(pub.getParentFile(), "publication_mag.zip");
		FileUtils.writeStringToFile(zip, "partial", "UTF-8");
		// Selecting Downloaded before the store opens makes the grid list only local issues, and
		// there is one here.
		KioskUtil.setSelectedCategory(app, "Downloaded");
		KioskActivity kiosk = store(app);
		assertEquals(1, KioskActivity.adapter.getCount());
		File cover = new File(pub.getParentFile(), "thumbnails/cover.png");
		assertTrue(cover.exists());
		select(kiosk, "Delete an issue");
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("Monthly magazine"), Arrays.asList(shadowOf(list).getItems()));
		shadowOf(list).clickOnItem(0);
		Screens.settle(2000);
		assertFalse(pub.exists());
		assertFalse(zip.exists());
		assertTrue(cover.exists());
		// Deleting the last downloaded issue resets the stored category to "" and sends a content
		// request with an empty category, so the grid shows both store issues again.
		assertEquals("", KioskUtil.getSelectedCategory(app));
		List<Map<String, String>> content = BackendServer.recorded("content");
		assertEquals("", content.get(content.size() - 1).get("category"));
		assertEquals(2, KioskActivity.adapter.getCount());
		// The issue is offered for download again, and the delete list no longer has any entry.
		assertEquals("Download", tap(kiosk, "mag").getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		select(kiosk, "Delete an issue");
		assertEquals(0, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}

	/**
	 * Writes a small PDF and an empty marker file in .mag/publication, which the kiosk reads as a
	 * downloaded issue; writeStringToFile creates the missing parent folders first, so
	 * createNewFile can follow.
	 */
	private File oldCopy(String version) throws Exception {
		File pub = new File(app.getExternalFilesDir(null), ".mag/publication");
		FileUtils.writeStringToFile(new File(pub, "publication.pdf"), "%PDF old copy", "UTF-8");
		new File(pub, version + ".version").createNewFile();
		return pub;
	}

	/**
	 * Looks up the grid position of the product with the given id, builds its cell from
	 * KioskActivity's static adapter and clicks it. This means store must have run first.
	 */
	private AlertDialog tap(KioskActivity kiosk, String id) {
		int i = KioskActivity.adapter.getPosition(KioskActivity.adapter.getProductByIdentifier(id));
		KioskActivity.adapter.getView(i, null, null).performClick();
		Screens.settle(1000);
		return PublicationDetailDialog.alertDialog;
	}
}
