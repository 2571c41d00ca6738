/*
 * Runs the kiosk store on a 720dp by 1100dp screen against a BackendServer that serves a copy of
 * the "issues" folder, which tearDown deletes. Tests open the store with TestSupport.store, then
 * read the grid adapter, screen text from Screens.describe and the requests kept by
 * BackendServer.recorded or last. Category changes go through chooseCategory, which builds the
 * options menu itself and picks a submenu item by title. network sets connectivity by installing a
 * Wi-Fi NetworkInfo in the shadow ConnectivityManager. The error test changes settings between
 * store openings and resets PlistProperties' static settings field between some of them.
 */
package com.allalin;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.tasks.InventoryTask;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import backend.BackendServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static com.allalin.TestSupport.cell;
import static com.allalin.TestSupport.grid;
import static com.allalin.TestSupport.last;
import static com.allalin.TestSupport.setting;
import static com.allalin.TestSupport.store;
import static com.allalin.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing the store, its categories and an issue's detail, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1100dp")
public class KioskStoreTest {

	private Application app;
	private File issues;

	@Before
	public void setUp() throws Exception {
		app = TestSupport.device();
		TestSupport.billing(app);
		issues = TestSupport.copyOf("issues");
		BackendServer.start(issues, 8765);
	}

	@After
	public void tearDown() throws Exception {
		BackendServer.stop();
		// Removes the copied folder after each test, once the server that served it has stopped.
		FileUtils.deleteQuietly(issues);
	}

	@Test
	public void storeShowsTheBackEndsIssuesWithPricesAndCovers() throws Exception {
		KioskActivity kiosk = store(app);
		assertEquals("Example store", kiosk.getTitle().toString());
		// The folder holds three issues, free-pdf, free-zip and paid-pdf, and with no category all
		// of them are shown.
		assertEquals(3, grid(kiosk).getAdapter().getCount());
		String screen = Screens.describe(kiosk);
		assertTrue(screen, screen.contains("tvPubName: Free PDF issue\n   tvPubDateAndStatus: A one-page PDF\n"));
		// an empty tagline shows the publish date; the price comes from Play billing
		String date = new SimpleDateFormat("dd MMMM yyyy").format(new java.util.Date(1710000000000L));
		// The date uses the default locale and the price the default currency format, so the
		// expected text matches whatever locale the test runs in; a bullet separates the two.
		assertTrue(screen, screen.contains("tvPubName: Paid PDF issue\n   tvPubDateAndStatus: " + date + " \u2022 " + NumberFormat.getCurrencyInstance().format(2.99) + "\n"));
		Map<String, String> content = BackendServer.recorded("content").get(0);
		// The first content request carries the configured app key and an empty category, which
		// means all issues.
		assertEquals("demo-app-key", content.get("app_key"));
		assertEquals("", content.get("category"));
		// a cell laid out again while its cover is on the way may ask again: each issue's cover is asked for
		Set<String> asked = new HashSet<>();
		for (Map<String, String> cover : BackendServer.recorded("cover")) {
			asked.add(cover.get("id"));
		}
		assertEquals(new HashSet<>(Arrays.asList("free-pdf", "free-zip", "paid-pdf")), asked);
		for (String id : asked) {
			// Each cover is stored under ."+id+"/thumbnails/cover.png in external files and must
			// equal the server's cover.png byte for byte.
			assertTrue(id, FileUtils.contentEquals(new File(issues, id + "/cover.png"), new File(app.getExternalFilesDir(null), "." + id + "/thumbnails/cover.png")));
		}
	}

	@Test
	public void storeShowsTheErrors() throws Exception {
		// Each step breaks one input and checks the toast, InventoryTask.error_code and an empty
		// grid. The token is cleared after its check, and serverUrl is replaced by the next step,
		// so each cause is seen alone.
		setting("appKey", "");
		assertStoreFails("Missing app_key", ErrorCodes.Invalid_app_key);
		ReflectionHelpers.setStaticField(PlistProperties.class, "settings", null);
		// An expired entitlement token in preferences produces the sign-in message, under the same
		// invalid app key code.
		app.getSharedPreferences("ENTITLEMENTS_TOKEN", Context.MODE_PRIVATE).edit().putString("token", "expired").commit();
		assertStoreFails("The entitlement token is not valid, please sign in again", ErrorCodes.Invalid_app_key);
		app.getSharedPreferences("ENTITLEMENTS_TOKEN", Context.MODE_PRIVATE).edit().clear().commit();
		// A serverUrl under /api/missing/ is reported with the HttpHostConnectionException code.
		setting("serverUrl", "http://localhost:8765/api/missing/");
		assertStoreFails("HttpHostConnection Exception.", ErrorCodes.HttpHostConnectionException);
		// The sign-in form URL answers with something other than the expected JSON, so the
		// inventory fails with JsonException.
		setting("serverUrl", "http://localhost:8765/entitlements/signin_form?");
		assertStoreFails("Json exception", ErrorCodes.JsonException);
		ReflectionHelpers.setStaticField(PlistProperties.class, "settings", null);
		// With the server stopped and Wi-Fi off, the store reports the unknown server error.
		BackendServer.stop();
		network(false);
		assertStoreFails("Unknown server error.", ErrorCodes.Unknown_server_error);
	}

	@Test
	public void categoriesAreSentAndDownloadedShowsOnlyDownloadedIssues() throws Exception {
		KioskActivity kiosk = store(app);
		chooseCategory(kiosk, "Sport");
		// The chosen category is sent in the content request; Sport has two issues, and the free
		// PDF is not among them.
		assertEquals("Sport", last("content").get("category"));
		assertEquals(2, grid(kiosk).getAdapter().getCount());
		assertNull(cell(kiosk, "Free PDF issue"));
		// Placing the PDF and a 1.version marker under .free-pdf/publication makes that issue
		// count as downloaded, so Downloaded lists exactly that one.
		File pub = new File(app.getExternalFilesDir(null), ".free-pdf/publication");
		FileUtils.copyFileToDirectory(new File(issues, "free-pdf/publication.pdf"), pub);
		new File(pub, "1.version").createNewFile();
		chooseCategory(kiosk, "Downloaded");
		assertEquals("Downloaded", last("content").get("category"));
		assertEquals(1, grid(kiosk).getAdapter().getCount());
		assertTrue(cell(kiosk, "Free PDF issue") != null);
		chooseCategory(kiosk, "All issues");
		// All issues sends an empty category and brings back all three issues.
		assertEquals("", last("content").get("category"));
		assertEquals(3, grid(kiosk).getAdapter().getCount());
	}

	@Test
	public void detailDialogOffersReadUpdateDownloadOrBuy() throws Exception {
		// The free PDF is set up as downloaded at version 1, and Wi-Fi is on before the store
		// opens.
		File pub = new File(app.getExternalFilesDir(null), ".free-pdf/publication");
		FileUtils.copyFileToDirectory(new File(issues, "free-pdf/publication.pdf"), pub);
		new File(pub, "1.version").createNewFile();
		network(true);
		KioskActivity kiosk = store(app);
		AlertDialog dialog = tap(kiosk, "Free zip issue");
		assertEquals("Free zip issue", text(dialog, R.id.textViewPublicationTitle));
		assertEquals("A free issue delivered as a zipped publication.", text(dialog, R.id.textViewPublicationDetail));
		// The size line is the subtitle, a bullet, then a size that starts with a digit and ends
		// in B, such as "12 KB".
		assertTrue(text(dialog, R.id.textViewPublicationSizeAndDate), text(dialog, R.id.textViewPublicationSizeAndDate).matches("The sample publication \u2022 \\d.*B"));
		assertEquals("Download", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The negative button closes the dialog.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Screens.settle(2000);
		assertFalse(dialog.isShowing());
		// button() dismisses each dialog before reading its label, so the next tap starts with no
		// dialog showing.
		assertEquals("Buy: " + NumberFormat.getCurrencyInstance().format(2.99), button(tap(kiosk, "Paid PDF issue")));
		assertEquals("Read", button(tap(kiosk, "Free PDF issue")));
		// Renaming the marker to 0.version makes the local copy older than the server's, so Update
		// is offered.
		new File(pub, "1.version").renameTo(new File(pub, "0.version"));
		assertEquals("Update", button(tap(kiosk, "Free PDF issue")));
		// Without a network, the older copy is only offered for reading.
		network(false);
		assertEquals("Read", button(tap(kiosk, "Free PDF issue")));
	}

	/**
	 * Opens a fresh store and expects the given toast, the static InventoryTask.error_code and no
	 * issues in the grid.
	 */
	private void assertStoreFails(String toast, int errorCode) {
		KioskActivity kiosk = store(app);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertEquals(errorCode, InventoryTask.error_code);
		assertEquals(0, grid(kiosk).getAdapter().getCount());
	}

	/** Wi-Fi connected or not (mobile data stays off). */
	private void network(boolean wifi) {
		// Wi-Fi is put into the shadow ConnectivityManager as connected or not, and the active
		// network is that Wi-Fi entry only when it is connected, otherwise null.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo w = TestSupport.network(ConnectivityManager.TYPE_WIFI, "WIFI", wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
		shadowOf(cm).setActiveNetworkInfo(wifi ? w : null);
	}

	private static String button(AlertDialog dialog) {
		// The dialog is dismissed first; its positive button can still be read afterwards.
		dialog.dismiss();
		return dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the options menu in a fresh MenuBuilder and looks up item id 1, whose submenu holds
	 * the categories. It selects the first item whose title matches and settles 8000 ms for the
	 * reload. If no title matches, it throws an AssertionError.
	 */
	private static void chooseCategory(KioskActivity kiosk, String name) {
		MenuBuilder menu = new MenuBuilder(kiosk);
		kiosk.onCreateOptionsMenu(menu);
		MenuItem categories = menu.findItem(1);
		for (int i = 0; i < categories.getSubMenu().size(); i++) {
			MenuItem item = categories.getSubMenu().getItem(i);
			if (item.getTitle().toString().equals(name)) {
				kiosk.onOptionsItemSelected(item);
				Screens.settle(8000);
				return;
			}
		}
		throw new AssertionError("no category " + name);
	}

	/** A cell taken for another issue while its cover was on the way shows that other issue's cover. */
	@Test
	public void aReusedCellShowsTheCoverOfItsNewIssue() throws Exception {
		KioskActivity kiosk = store(app);
		ListAdapter adapter = grid(kiosk).getAdapter();
		// The first issue's cached cover is deleted so that its cell has to load it. ImageLoader
		// is paused so that this load is still pending when the cell is reused.
		new File(app.getExternalFilesDir(null), "." + ((Product) adapter.getItem(0)).getIdentifier() + "/thumbnails/cover.png").delete();
		ImageLoader.getInstance().pause();
		// The cell made for item 0 is passed back as convertView for item 1, the way a scrolling
		// grid reuses cells.
		View cell = adapter.getView(0, null, grid(kiosk));
		adapter.getView(1, cell, grid(kiosk));
		Screens.settle(3000);
		// The loading URI is read while the loader is paused; it must point at item 1's folder,
		// not item 0's.
		String shown = ImageLoader.getInstance().getLoadingUriForView((ImageView) cell.findViewById(R.id.ivGridCell));
		ImageLoader.getInstance().resume();
		assertTrue(shown, shown.contains("/." + ((Product) adapter.getItem(1)).getIdentifier() + "/"));
	}
}
