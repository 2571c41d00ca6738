package com.allalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.allalin.kiosk.IAP.IAPManager;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;
import com.android.vending.billing.BillingServiceStandIn;

import backend.BackendServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.allalin.TestSupport.store;
import static com.allalin.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying an issue through IAPManager/IabHelper with the billing stand-in, which answers unpaid unless the test completes the purchase. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1100dp")
public class KioskBuyTest {

	/**
	 * Each of these is reset per test, since JUnit creates a new instance for every test method.
	 */
	private Application app;
	private File issues;
	private final List<String> buyIntents = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		app = TestSupport.device();
		// the billing stand-in, noting the buy requests it gets
		TestSupport.billing(app, new BillingServiceStandIn() {
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				buyIntents.add(sku);
				return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
			}
		});
		issues = TestSupport.copyOf("issues");
		BackendServer.start(issues, 8765);
	}

	@After
	public void tearDown() {
		BackendServer.stop();
		FileUtils.deleteQuietly(issues);
	}

	@Test
	public void purchaseCompletesOnlyWhenPlayAnswersItThenDownloads() throws Exception {
		KeyPair keys = TestSupport.appKeys();
		KioskActivity kiosk = store(app);
		// Two unpaid attempts in a row. Each must reach Play once and leave no async operation
		// running, or the second attempt could not start. The detail dialog must stay the latest
		// one shown.
		for (int i = 1; i <= 2; i++) {
			AlertDialog dialog = tap(kiosk, "Paid PDF issue");
			assertEquals("Buy: " + NumberFormat.getCurrencyInstance().format(2.99), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Screens.settle(3000);
			assertEquals(i, buyIntents.size());
			assertFalse(IAPManager.mHelper.asyncInProgress());
			assertTrue(ShadowAlertDialog.getLatestAlertDialog() == dialog);
		}
		assertEquals(Arrays.asList("paid-pdf", "paid-pdf"), buyIntents);
		assertEquals(0, BackendServer.recorded("purchase").size());
		// The issue's PDF ends up under the external files dir, in a folder named after the
		// identifier with a leading dot.
		File pdf = new File(app.getExternalFilesDir(null), ".paid-pdf/publication/publication.pdf");
		assertFalse(pdf.exists());
		// Play's purchase screen returns a signed purchase: the purchase listener announces it and downloads the issue
		Intent bought = BillingServiceStandIn.completeNextPurchase(app, "paid-pdf", keys.getPrivate());
		tap(kiosk, "Paid PDF issue").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.settle(1000);
		// Plays the part of Play's purchase screen returning. The request code is the one the
		// kiosk itself asked for.
		shadowOf(kiosk).callOnActivityResult(shadowOf(kiosk).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, bought);
		Screens.settle(3000);
		assertEquals("Purchase finished for Paid PDF issue", ShadowToast.getTextOfLatestToast());
		assertTrue(pdf.exists());
	}

	@Test
	public void ownedIssueDownloadsDirectlyOnlyWhenSignedForTheAppsKey() throws Exception {
		// otherKey comes from an earlier appKeys call than keys. The test relies on only the later
		// pair verifying.
		PrivateKey otherKey = TestSupport.appKeys().getPrivate();
		KeyPair keys = TestSupport.appKeys();
		BillingServiceStandIn.markOwned("paid-pdf", otherKey);

		// the app's key does not verify a purchase signed with another key: the issue is neither owned nor priced
		KioskActivity kiosk = store(app);
		AlertDialog dialog = tap(kiosk, "Paid PDF issue");
		// An unverified purchase leaves no price either, so the button shows the bare word.
		assertEquals("Buy", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.settle(3000);
		AlertDialog notAvailable = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(dialog, notAvailable);
		assertEquals("This issue is not available.", ((TextView) notAvailable.findViewById(android.R.id.message)).getText().toString());
		// Refused before Play was asked, and nothing was sent to the back-end.
		assertEquals(0, buyIntents.size());
		assertEquals(0, BackendServer.recorded("purchase").size());

		BillingServiceStandIn.markOwned("paid-pdf", keys.getPrivate());
		// The store is opened again, so ownership is read anew after the mark.
		kiosk = store(app);
		dialog = tap(kiosk, "Paid PDF issue");
		assertEquals("Download", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.settle(3000);
		// Owned, so the download runs without asking Play to sell again.
		assertEquals(0, buyIntents.size());
		assertEquals("paid-pdf", BackendServer.recorded("purchase").get(0).get("id"));
		assertTrue(new File(app.getExternalFilesDir(null), ".paid-pdf/publication/publication.pdf").exists());
	}
}
