/*
 * Checks how the reader's doWeblink routes each kind of link: navigation by article slug and page,
 * steps in reading order, history, and the links it hands to other apps as started intents. Each
 * test opens a test publication with openReader. After an in-reader link, it runs queued work with
 * run() before reading the static ReaderApplication.currentArticle and the page position from
 * page(). In the links publication, the-story is article 1 and extra is article 2. The rtl
 * publication is laid out in reverse.
 */
package com.allalin;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.util.TpLinkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.allalin.TestSupport.openReader;
import static com.allalin.TestSupport.run;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Links: navto/tp-pagelink, tp-* links, history, mailto, tel/callto. */
@RunWith(RobolectricTestRunner.class)
public class ReaderLinksTest {

	private Application app;

	@Before
	public void setUp() {
		app = TestSupport.device();
	}

	/**
	 * Reads the reader's shared page position; the tests compare it as a 0-based page index.
	 */
	private static int page() {
		return ReaderApplication.getCurrentPagePosition();
	}

	@Test
	public void navtoAndPagelinksFindArticlesBySlugAndHistoryGoesBack() throws Exception {
		TwixlReaderAndroidActivity reader = openReader(app, "publications/links");
		assertEquals(3, reader.getTotalItems());
		assertEquals(0, ReaderApplication.currentArticle);

		// The page after # counts from 0, so the-story#1 lands on article 1, page position 1.
		reader.doWeblink("navto://the-story#1");
		run(500);
		assertEquals(1, ReaderApplication.currentArticle);
		assertEquals(1, page());

		// A page link without a page number opens the article at its page 0.
		reader.doWeblink("tp-pagelink://extra");
		run(500);
		assertEquals(2, ReaderApplication.currentArticle);
		assertEquals(0, page());

		// The history link returns to where the reader was before the last link: article 1, page
		// 1.
		reader.doWeblink("tp-history://back");
		run(500);
		assertEquals(1, ReaderApplication.currentArticle);
		assertEquals(1, page());

		// An unknown slug leaves the reader in place. It shows a toast made of the
		// NonExistingArticle string followed by the whole link.
		reader.doWeblink("tp-pagelink://nowhere/1");
		run(200);
		assertEquals(reader.getString(R.string.NonExistingArticle) + "tp-pagelink://nowhere/1", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ReaderApplication.currentArticle);
	}

	@Test
	public void articleAndPageStepsHonourReadingOrderAndStoreLinkNeedsAStore() throws Exception {
		TwixlReaderAndroidActivity reader = openReader(app, "publications/links");
		// While article 0 has another page, next-page stays inside it: it moves to page position 1
		// and scrolls the article's view down from its top.
		reader.doWeblink("tp-next-page://show");
		run(500);
		assertEquals(0, ReaderApplication.currentArticle);
		assertEquals(1, page());
		assertTrue(reader.getItemAt(0).getScrollY() > 0);
		reader.doWeblink("tp-first-page://show");
		run(500);
		assertEquals(0, page());
		// first-page and last-page move within the current article, here between its two pages.
		reader.doWeblink("tp-last-page://show");
		run(500);
		assertEquals(1, page());
		// left on its page 2 by a page link, then swiped back to: the article shows its top, and the next page is its page 2
		reader.doWeblink("tp-pagelink://the-story");
		run(500);
		reader.myPager.setCurrentItem(0, false);
		run(500);
		assertEquals(0, reader.getItemAt(0).getScrollY());
		// The first next-page reaches page 1 of article 0. The second crosses into article 1 at
		// its page 0.
		reader.doWeblink("tp-next-page://show");
		run(500);
		assertEquals(0, ReaderApplication.currentArticle);
		assertEquals(1, page());
		reader.doWeblink("tp-next-page://show");
		run(500);
		assertEquals(1, ReaderApplication.currentArticle);
		assertEquals(0, page());
		// The link scheme is matched without regard to case.
		reader.doWeblink("TP-Previous-Article://show");
		run(500);
		assertEquals(0, ReaderApplication.currentArticle);
		reader.doWeblink("tp-last-article://show");
		run(500);
		assertEquals(2, ReaderApplication.currentArticle);
		// A step past either end does nothing, so next-article from the last article stays on
		// index 2.
		reader.doWeblink("tp-next-article://show");
		run(500);
		assertEquals(2, ReaderApplication.currentArticle);
		reader.doWeblink("tp-first-article://show");
		run(500);
		assertEquals(0, ReaderApplication.currentArticle);

		// tpLinkDetect returns false for a tp-store link, and handling it does not finish the
		// reader.
		assertFalse(TpLinkUtil.tpLinkDetect(reader, "tp-store://show"));
		assertFalse(reader.isFinishing());
	}

	@Test
	public void rightToLeftHorizontalOnlyPublicationLinks() throws Exception {
		TwixlReaderAndroidActivity reader = openReader(app, "publications/rtl");
		// a(2 pages), b, c as one article per page, reversed: c_1001, b_1001, a_1002, a_1001
		assertEquals(4, reader.getTotalItems());
		assertEquals("a_1001", TwixlReaderAndroidActivity.articles.get(3).getName());
		assertEquals(3, ReaderApplication.currentArticle);

		// In this reversed order, next-article moves to a lower index (3 to 2), and
		// previous-article at index 3 stays put. Likewise, last-article gives index 0 and
		// first-article gives index 3.
		reader.doWeblink("tp-next-article://show");
		run(500);
		assertEquals(2, ReaderApplication.currentArticle);
		reader.doWeblink("tp-previous-article://show");
		run(500);
		assertEquals(3, ReaderApplication.currentArticle);
		reader.doWeblink("tp-previous-article://show");
		run(500);
		assertEquals(3, ReaderApplication.currentArticle);
		reader.doWeblink("tp-last-article://show");
		run(500);
		assertEquals(0, ReaderApplication.currentArticle);
		reader.doWeblink("tp-first-article://show");
		run(500);
		assertEquals(3, ReaderApplication.currentArticle);

		reader.doWeblink("tp-pagelink://b");
		run(500);
		assertEquals(1, ReaderApplication.currentArticle);
		// Here a's second page is an item of its own (a_1002 at index 2), so a#1 lands there at
		// page position 0.
		reader.doWeblink("navto://a#1");
		run(500);
		assertEquals(2, ReaderApplication.currentArticle);
		assertEquals(0, page());
		// c has a single page, so page 2 of it gives the same toast as an unknown slug.
		reader.doWeblink("tp-pagelink://c/2");
		run(200);
		assertEquals(reader.getString(R.string.NonExistingArticle) + "tp-pagelink://c/2", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ReaderApplication.currentArticle);
	}

	@Test
	public void mailTelephoneAndDeviceBrowserLinksStartTheirIntents() throws Exception {
		TwixlReaderAndroidActivity reader = openReader(app, "publications/links");
		// The mailto query is split into subject, cc and body, and each is percent-decoded: %20
		// becomes a space and %0A a newline. The send intent, typed message/rfc822, arrives
		// wrapped in a chooser.
		reader.doWeblink("mailto:ed@example.com?subject=Hi%20there&cc=cc@example.com&body=Line%0Atwo");
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[]{"ed@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[]{"cc@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals("Hi there", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Line\ntwo", mail.getStringExtra(Intent.EXTRA_TEXT));
		// Without a cc parameter, the send intent carries no cc extra at all.
		reader.doWeblink("mailto:ed@example.com");
		mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertFalse(mail.hasExtra(Intent.EXTRA_CC));

		// Telephone links depend on the telephony feature. With it off, tel starts nothing. With
		// it on, callto becomes a dial intent whose data is a tel: URI with the same number.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		reader.doWeblink("tel:+3212345");
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		reader.doWeblink("callto:+3212345");
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+3212345", dial.getDataString());
		reader.doWeblink("tel:555");
		assertEquals("tel:555", shadowOf(app).getNextStartedActivity().getDataString());

		// The tp-open-in-device-browser parameter is cut from the URL. The rest opens through
		// ACTION_VIEW instead of the embedded viewer.
		reader.doWeblink("https://example.com/a?x=1&tp-open-in-device-browser=1");
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/a?x=1", view.getDataString());
		assertFalse(reader.EmbeddedWebviewerShown);
	}

	// Horizontal-only: a page link whose page is not a number (a pagelink action with page "x") navigates nowhere.
	@Test
	public void horizontalOnlyPagelinkWithAPageThatIsNoNumberNavigatesNowhere() throws Exception {
		// Called directly, the page link leaves the reader on its opening article, index 3 in this
		// reversed order.
		TwixlReaderAndroidActivity reader = openReader(app, "publications/rtl");
		reader.checkForTpPagelink("tp-pagelink://b/x");
		run(500);
		assertEquals(3, ReaderApplication.currentArticle);
	}
}
