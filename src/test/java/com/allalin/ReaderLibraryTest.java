/*
 * Drives the reader activity in library mode under Robolectric, and exercises the PDF merger. Each
 * test starts from the application that TestSupport.device() returns in setUp. library() builds
 * the launch intent, starts the reader and waits for it to settle. lastBroadcast() then picks the
 * reader's reports out of the broadcasts that the shadowed application recorded. The library test
 * first copies the sample publication into the lib folder under the external files directory,
 * because library() always sets appPath to lib.
 */
package com.allalin;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.kits.TwixlPDFMerger;
import com.allalin.androidreader.kits.TwixlPDFMergerException;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.staticlib.TwixlPublisherAPI;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Library mode, and the PDF merger behind the PDF licence. */
@RunWith(RobolectricTestRunner.class)
public class ReaderLibraryTest {

	private Application app;

	@Before
	public void setUp() {
		app = TestSupport.device();
	}

	// Library mode: a host opens the reader on <files>/<appPath>/ at a named article and 1-based page; the reader reports back
	// by broadcast, takes a custom view on the current page and stops on request.
	@Test
	public void libraryModeGotoBroadcastsCustomViewAndStop() throws Exception {
		FileUtils.copyDirectory(TestSupport.resource("publications/sample"), new File(app.getExternalFilesDir(null), "lib"));
		TwixlReaderAndroidActivity reader = library(new Intent().putExtra("gotoStringArticle", "story").putExtra("gotoPage", 2));
		assertEquals(Publication.Type.library, ReaderApplication.appType);
		// gotoPage 2 counts from 1, so the reader lands on pager item 1 and page position 1. The
		// load broadcast reports the article named story as index 1.
		assertEquals(1, reader.myPager.getCurrentItem());
		assertEquals(1, ReaderApplication.getCurrentPagePosition());
		Intent loaded = lastBroadcast("load_application");
		assertEquals(1, loaded.getIntExtra("article", -1));
		assertEquals(1, loaded.getIntExtra("page", -1));

		View custom = new View(app);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 50);
		params.topMargin = 10;
		custom.setLayoutParams(params);
		// After addCustomView, the view sits in the interactive container. While the reader is at
		// page position 1, its top margin grows from 10 by exactly one ReaderApplication.height.
		TwixlPublisherAPI.addCustomView(custom);
		assertSame(reader.getInteractiveContainer(), custom.getParent());
		assertEquals(10 + (int) ReaderApplication.height, params.topMargin);

		// Swiping the pager back to item 0 must send a go_to_article broadcast for article 0.
		reader.myPager.setCurrentItem(0, false);
		Screens.settle(2000);
		assertEquals(0, lastBroadcast("go_to_article").getIntExtra("article", -1));

		// stopPublication(true) must both finish the activity and empty the static article map.
		TwixlPublisherAPI.stopPublication(true);
		assertTrue(reader.isFinishing());
		assertEquals(0, ReaderApplication.articlemap.size());

		// by index the page is 0-based; an index beyond the articles opens the first one
		TestSupport.device();
		// TestSupport.device() runs again before each relaunch, as it does in setUp. Article index
		// 1 with gotoPage 1 gives page position 1.
		library(new Intent().putExtra("gotoIntArticle", 1).putExtra("gotoPage", 1));
		assertEquals(1, ReaderApplication.currentArticle);
		assertEquals(1, ReaderApplication.getCurrentPagePosition());
		TestSupport.device();
		// Index 5 falls back to article 0. With no gotoPage, the page is not checked.
		library(new Intent().putExtra("gotoIntArticle", 5));
		assertEquals(0, ReaderApplication.currentArticle);
	}

	// PDF merge: addFile takes existing files only; merge stops at the PDF licence and writes nothing; with no files it does nothing.
	@Test
	public void pdfMergeRefusedByLicence() throws Exception {
		File out = new File(Files.createTempDirectory("merge").toFile(), "merged.pdf");
		TwixlPDFMerger merger = new TwixlPDFMerger(app);
		try {
			merger.addFile("/no/such/file.pdf");
			fail();
		} catch (TwixlPDFMergerException e) {
			assertEquals("Path not found: /no/such/file.pdf", e.getMessage());
		}
		// This is a separate, empty merger called through the File overload of merge. The first
		// merger is used again below.
		new TwixlPDFMerger(app).merge(out, app);
		assertFalse(out.exists());

		// Both addFile overloads get an existing file: a String path for the free issue and a File
		// for the paid one.
		merger.addFile(TestSupport.resource("issues/free-pdf/publication.pdf").getPath());
		merger.addFile(TestSupport.resource("issues/paid-pdf/publication.pdf"));
		try {
			// The String overload of merge fails at the licence check, and the assertion after the
			// catch shows that no output file was left.
			merger.merge(out.getPath(), app);
			fail();
		} catch (TwixlPDFMergerException e) {
			assertEquals("Failed to initialize PlugPDF", e.getMessage());
		}
		assertFalse(out.exists());
	}

	/**
	 * The caller's extras are copied first, and appType and appPath are put afterwards, so they
	 * override any extras of the same name. setup() takes the activity through creation to resume,
	 * and the 5000 ms settle runs pending work before the reader is returned.
	 */
	private TwixlReaderAndroidActivity library(Intent extras) {
		Intent intent = new Intent(app, TwixlReaderAndroidActivity.class).putExtras(extras).putExtra("appType", "library").putExtra("appPath", "lib");
		TwixlReaderAndroidActivity reader = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, intent).setup().get();
		Screens.settle(5000);
		return reader;
	}

	/**
	 * Later matches overwrite found, so the most recent broadcast wins. A match needs the package
	 * name as its action and the wanted value in its action extra. If nothing matches, the
	 * assertion fails with the wanted action as its message.
	 */
	private Intent lastBroadcast(String action) {
		Intent found = null;
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (Intent i : sent) {
			if (app.getPackageName().equals(i.getAction()) && action.equals(i.getStringExtra("action"))) {
				found = i;
			}
		}
		assertNotNull(action, found);
		return found;
	}
}
