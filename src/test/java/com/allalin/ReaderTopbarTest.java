/*
 * Robolectric tests of the reader's top bar, each on a fresh reader opened on
 * "publications/links". They cover toggling the action bar by taps and tp-toolbar links, the table
 * of contents, bookmarks stored as JSON in shared preferences, search over page texts, and the
 * share chooser. The one lvTOC list shows contents, bookmarks or search hits depending on the last
 * link or button used, and the helpers read whatever its adapter holds at that moment. Tests call
 * run(ms) after links that navigate or refill the list, before checking the outcome.
 */
package com.allalin;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.topbar.BookmarkHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.allalin.TestSupport.run;
import static com.allalin.TestSupport.tapCheck;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Top bar, TOC, bookmarks (kept in prefs), search over page texts, share text. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTopbarTest {

	private Application app;
	private TwixlReaderAndroidActivity reader;

	@Before
	public void setUp() throws Exception {
		app = TestSupport.device();
		reader = TestSupport.openReader(app, "publications/links");
	}

	/**
	 * Returns the adapter of the shared lvTOC list, whichever mode it is in.
	 */
	private ListAdapter toc() {
		return ((ListView) reader.findViewById(R.id.lvTOC)).getAdapter();
	}

	/**
	 * Builds a new row view with no convertView and the list as parent, so it reflects the
	 * adapter's current data without any scrolling.
	 */
	private View row(int position) {
		return toc().getView(position, null, (ListView) reader.findViewById(R.id.lvTOC));
	}

	/**
	 * Joins title and subtitle with "|", for example "Introduction|Two pages".
	 */
	private String rowText(int position) {
		View row = row(position);
		return ((TextView) row.findViewById(R.id.tvTocName)).getText() + "|" + ((TextView) row.findViewById(R.id.tvTocSubtitle)).getText();
	}

	private String storedBookmarks() {
		// Bookmarks are stored under package name + "/" + ReaderApplication.subPath in the
		// BookmarkHandler.DB_NAME prefs. The result is "" before anything is stored and "[]" once
		// all bookmarks are removed.
		return app.getSharedPreferences(BookmarkHandler.DB_NAME, Context.MODE_PRIVATE).getString(app.getPackageName() + "/" + ReaderApplication.subPath, "");
	}

	@Test
	public void tapTogglesTopBarAndTocOpensArticles() {
		// The bar starts hidden, and each tap on the page at (600, 650) flips it.
		assertFalse(reader.getSupportActionBar().isShowing());
		tapCheck(reader, 600, 650);
		assertTrue(reader.getSupportActionBar().isShowing());
		tapCheck(reader, 600, 650);
		assertFalse(reader.getSupportActionBar().isShowing());

		// The tp-toc link shows both the bar and the TOC.
		reader.doWeblink("tp-toc://show");
		run(300);
		assertTrue(reader.getSupportActionBar().isShowing());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.rlTOC).getVisibility());
		// "extra" is not shown in the scrubber, so not listed
		assertEquals(2, toc().getCount());
		assertEquals("Introduction|Two pages", rowText(0));
		assertEquals("Story|The story", rowText(1));
		// a tap on the page closes the bar and the TOC
		tapCheck(reader, 600, 650);
		assertFalse(reader.getSupportActionBar().isShowing());
		assertEquals(View.GONE, reader.findViewById(R.id.rlTOC).getVisibility());
		reader.doWeblink("tp-toc://show");
		// Clicking row 1 opens article 1 at page 0 and closes the TOC.
		row(1).performClick();
		run(500);
		assertEquals(1, ReaderApplication.currentArticle);
		assertEquals(0, ReaderApplication.getCurrentPagePosition());
		assertEquals(View.GONE, reader.findViewById(R.id.rlTOC).getVisibility());

		// The tp-toolbar links take effect without run(), so their changes are visible
		// immediately.
		reader.doWeblink("tp-toolbar://hide");
		assertFalse(reader.getSupportActionBar().isShowing());
		reader.doWeblink("tp-toolbar://toggle");
		assertTrue(reader.getSupportActionBar().isShowing());
		reader.doWeblink("tp-toolbar://toggle");
		assertFalse(reader.getSupportActionBar().isShowing());
		reader.doWeblink("tp-toolbar://show");
		assertTrue(reader.getSupportActionBar().isShowing());
	}

	@Test
	public void bookmarksToggleAreKeptInPrefsAndListed() {
		// Menu item 1 toggles a bookmark on the current page, here article 0, page 0. It is stored
		// as a JSON array of {article, page}.
		shadowOf(reader).clickMenuItem(1);
		assertEquals("[{\"article\":0,\"page\":0}]", storedBookmarks());
		// The fragment #1 opens page index 1 of article "the-story", which is article 1.
		reader.doWeblink("navto://the-story#1");
		run(500);
		// Adding the same page twice stores it once, as the two-entry string shows.
		reader.doWeblink("tp-bookmark://add");
		reader.doWeblink("tp-bookmark://add");
		assertEquals("[{\"article\":0,\"page\":0},{\"article\":1,\"page\":1}]", storedBookmarks());
		assertFalse("the link opens no browser", reader.EmbeddedWebviewerShown);
		// A new BookmarkHandler reads from prefs, which shows the bookmark was persisted.
		assertTrue(new BookmarkHandler(app).isBookmark(1, 1));

		// In the bookmark list, subtitles number pages from one: page 0 shows as "Page 1" and page
		// 1 as "Page 2".
		reader.doWeblink("tp-bookmarks://show");
		run(300);
		assertEquals(2, toc().getCount());
		assertEquals("Introduction|Page 1", rowText(0));
		assertEquals("Story|Page 2", rowText(1));
		// Tapping a row's bookmark icon removes that row's bookmark.
		row(0).findViewById(R.id.ivBookmarkCell).performClick();
		assertEquals("[{\"article\":1,\"page\":1}]", storedBookmarks());

		// The reader is still on article 1, page 1, so menu item 1 now removes that bookmark.
		shadowOf(reader).clickMenuItem(1);
		assertEquals("[]", storedBookmarks());
		assertFalse(new BookmarkHandler(app).isBookmark(1, 1));
		// Removing a page that is not bookmarked leaves "[]" unchanged.
		reader.doWeblink("tp-bookmark://remove");
		assertEquals("[]", storedBookmarks());
	}

	@Test
	public void searchFiltersPageTextsOfListedArticles() {
		// A tp-search link opens the TOC with one row per matching page, from listed articles
		// only.
		reader.doWeblink("tp-search://story");
		run(500);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.rlTOC).getVisibility());
		// the hidden article's "hidden story" is not searched
		assertEquals(2, toc().getCount());
		assertEquals("Story|Page 1", rowText(0));
		assertEquals("Story|Page 2", rowText(1));
		// Hit row 1 opens article 1 at page index 1.
		row(1).performClick();
		run(500);
		assertEquals(1, ReaderApplication.currentArticle);
		assertEquals(1, ReaderApplication.getCurrentPagePosition());

		// a word typed in the TOC's search field, with a capital, finds the page text
		reader.findViewById(R.id.bTOC).performClick();
		((SearchView) reader.findViewById(R.id.rlTopbarSearch)).setQuery("Quiet", false);
		run(500);
		// Matching ignores case: "Quiet" finds page 2 of the introduction.
		assertEquals(1, toc().getCount());
		assertEquals("Introduction|Page 2", rowText(0));
		reader.doWeblink("tp-search://nothing-like-this");
		run(500);
		// A query with no match empties the list.
		assertEquals(0, toc().getCount());
		// Back first closes the TOC and the bar, and does not finish the reader.
		reader.onBackPressed();
		run(300);
		assertEquals(View.GONE, reader.findViewById(R.id.rlTOC).getVisibility());
		assertFalse(reader.getSupportActionBar().isShowing());
		assertFalse(reader.isFinishing());
	}

	@Test
	public void shareChooserTextNamesPageOrArticle() {
		// Menu item 3 starts a chooser that wraps an ACTION_SEND intent.
		shadowOf(reader).clickMenuItem(3);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The text quotes the page title, names the publication and app, and ends with the page's
		// link. The stream points at app_icon.png.
		assertEquals("Read \"Welcome\" from Links in Reader: http://localhost/intro", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/app_icon.png"));

		// a page without a title takes the article's title
		reader.doWeblink("tp-pagelink://the-story/2");
		run(500);
		shadowOf(reader).clickMenuItem(3);
		send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The empty text after ": " shows this page has no link.
		assertEquals("Read \"Story\" from Links in Reader: ", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	// Each bookmark row's icon shows that row's state, also in a fresh or reused row.
	@Test
	public void bookmarkRowsShowTheirState() {
		reader.doWeblink("tp-bookmark://add");
		// A second bookmark is made on the page this link opens, so the bookmark list gets two
		// rows.
		reader.doWeblink("tp-pagelink://the-story/2");
		run(500);
		reader.doWeblink("tp-bookmark://add");
		reader.doWeblink("tp-bookmarks://show");
		run(300);
		View first = row(0);
		// This removes row 0's bookmark. A newly built row 0 must then show the unchecked icon.
		first.findViewById(R.id.ivBookmarkCell).performClick();
		ListView list = (ListView) reader.findViewById(R.id.lvTOC);
		assertEquals(R.drawable.topbar_unchecked_bookmark, icon(row(0)));
		// Passing the first row's view as convertView for position 1 checks that a reused view is
		// rebound to the checked icon.
		assertEquals(R.drawable.topbar_bookmark, icon(toc().getView(1, first, list)));

		// bookmarks cleared by the handler stay cleared when the next one is added
		BookmarkHandler handler = new BookmarkHandler(app);
		// After clearBookmarks, adding one bookmark stores only that one, so no cleared entry
		// comes back.
		handler.clearBookmarks();
		handler.addBookmark(0, 1);
		assertEquals("[{\"article\":0,\"page\":1}]", storedBookmarks());
	}

	private static int icon(View row) {
		// Robolectric's drawable shadow reports the resource id the drawable was created from, so
		// the icon can be compared with R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(R.id.ivBookmarkCell)).getDrawable()).getCreatedFromResId();
	}
}
