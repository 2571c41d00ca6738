/*
 * Tests PDF pages inside the reader, and the PDF viewer reached from PDF links, using PDFs that
 * PDFBox generates. setUp writes the publication's PDFs and serves one of them from a local HTTP
 * server on a free port. It writes that port into publication.xml in place of PORT, so the
 * publication's web links reach this server; tearDown stops the server. Each generated PDF has
 * three coloured pages, a link over all of page 1 and a two-entry outline. That lets tests check
 * the shown page by its colour and follow the link and the outline from the viewer.
 */
package com.allalin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.core.PageImageView;
import com.allalin.androidreader.pdf.PdfActivity;
import com.allalin.androidreader.tasks.DownloadPdfTask;
import com.allalin.androidreader.webbrowser.TMWebBrowserActivity;
import com.epapyrus.plugpdf.core.viewer.ReaderView;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static com.allalin.TestSupport.find;
import static com.allalin.TestSupport.launchReader;
import static com.allalin.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PDF pages, PDF links (in the publication, downloaded and cached) to PdfActivity with outline and links. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderPdfTest {

	private Application app;
	/**
	 * The publication lives in this external files directory. remote.pdf is written to its parent,
	 * outside the publication.
	 */
	private File root;
	private HttpServer server;
	/**
	 * Counts requests for /files/remote.pdf, to show that the cache is used.
	 */
	private final AtomicInteger served = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		app = TestSupport.device();
		root = app.getExternalFilesDir(null);
		// The remote PDF is read into bytes once and sent as each response, with its exact length.
		final byte[] remote = pdf(new File(root.getParentFile(), "remote.pdf"), "http://localhost/remote");
		// Port 0 lets the system choose a free port, which is read back through getAddress().
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/files/remote.pdf", exchange -> {
			served.incrementAndGet();
			exchange.sendResponseHeaders(200, remote.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(remote);
			}
		});
		server.start();
		TestSupport.placePublication(app, "publications/pdf");
		File xml = new File(root, "publication.xml");
		FileUtils.write(xml, FileUtils.readFileToString(xml, StandardCharsets.UTF_8).replace("PORT", "" + server.getAddress().getPort()), StandardCharsets.UTF_8);
		// Generates doc_full.pdf and WebResources/guide.pdf inside the placed publication, each
		// linking to its own URL.
		pdf(new File(root, "doc_full.pdf"), "http://localhost/doc");
		pdf(new File(root, "WebResources/guide.pdf"), "http://localhost/guide");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void pdfPageShowsItsPageOfThePdf() {
		TwixlReaderAndroidActivity reader = launchReader(app);
		PageImageView page = find(reader.getScrollView(0), PageImageView.class);
		android.graphics.Bitmap bitmap = ((BitmapDrawable) page.getDrawable()).getBitmap();
		// Reads the centre pixel of the page bitmap; only the second of pdf()'s red, blue and
		// green pages matches it.
		assertEquals("page number 2 is the blue page", 0xFF0000FF, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
	}

	@Test
	public void pdfLinkOpensTheViewerWithOutlineAndLinksDespiteTheRefusedLicence() {
		TwixlReaderAndroidActivity reader = launchReader(app);
		// The tap at (100, 50) hits the link to guide.pdf, which opens PdfActivity with the file's
		// full path.
		tap(reader, 100, 50);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(PdfActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(new File(root, "WebResources/guide.pdf").getPath(), intent.getStringExtra("path"));

		PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
		// After one second of looper time, the PdfActivity log must hold an InvalidLicense message
		// without a throwable, while the viewer still comes up below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		boolean refused = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PdfActivity.class.getName())) {
			refused |= item.throwable == null && item.msg.contains("InvalidLicense");
		}
		assertTrue("licence refusal logged", refused);
		ReaderView viewer = find(pdf.findViewById(R.id.rlViewer), ReaderView.class);

		// The options menu is built into a RoboMenu; its first item opens the outline list.
		RoboMenu menu = new RoboMenu(pdf);
		pdf.onCreateOptionsMenu(menu);
		MenuItem toc = menu.getItem(0);
		assertEquals("Table-of-Contents", toc.getTitle().toString());
		RecyclerView outline = (RecyclerView) pdf.findViewById(R.id.pdfMenu);
		pdf.onOptionsItemSelected(toc);
		assertEquals(View.VISIBLE, outline.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// One and Three are the top-level entries; Three's child is not listed, and a spacer
		// brings the count to 3.
		assertEquals("top-level entries and a spacer", 3, outline.getAdapter().getItemCount());
		TextView second = (TextView) outline.getLayoutManager().findViewByPosition(1);
		assertEquals("Three", second.getText().toString());
		// Clicking Three jumps to page index 2, the 0-based index of page 3, and hides the
		// outline.
		second.performClick();
		assertEquals(2, viewer.getPageIdx());
		assertEquals(View.INVISIBLE, outline.getVisibility());

		// Back on page 0, a down and an up 50 ms apart at the viewer's centre fall inside the
		// full-page link. That opens the web browser activity on the link's URL.
		viewer.goToPage(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long t = SystemClock.uptimeMillis();
		float x = viewer.getWidth() / 2f, y = viewer.getHeight() / 2f;
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Activity web = Screens.next();
		assertTrue(web instanceof TMWebBrowserActivity);
		assertEquals("http://localhost/guide", shadowOf(find(web.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		assertTrue("a link tap leaves the bar as it is", pdf.getSupportActionBar().isShowing());
	}

	@Test
	public void webPdfIsDownloadedOnceThenOpenedFromTheCache() throws Exception {
		TwixlReaderAndroidActivity reader = launchReader(app);
		File cached = new File(root, "external/pdf/remote.pdf");
		// Each of two taps on the web PDF link at (400, 50) must open PdfActivity on the cached
		// copy under external/pdf.
		for (int i = 0; i < 2; i++) {
			tap(reader, 400, 50);
			Screens.settle(3000);
			Intent intent = shadowOf(app).getNextStartedActivity();
			assertEquals(PdfActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(cached.getPath(), intent.getStringExtra("path"));
		}
		// Only the first tap reached the server, and the cached file matches the served bytes.
		assertEquals("downloaded once", 1, served.get());
		assertTrue(FileUtils.contentEquals(new File(root.getParentFile(), "remote.pdf"), cached));
	}

	/** Three pages (red, blue, green), a link over all of page 1, outline One (page 1), Three (page 3, with a child). */
	private static byte[] pdf(File file, String link) throws Exception {
		// Creates missing parent folders, such as WebResources, before saving.
		file.getParentFile().mkdirs();
		try (PDDocument doc = new PDDocument()) {
			for (Color c : new Color[] { Color.RED, Color.BLUE, Color.GREEN }) {
				// Each page is 200 x 300 points and filled entirely with its colour.
				PDPage page = new PDPage(new PDRectangle(200, 300));
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.setNonStrokingColor(c);
					cs.addRect(0, 0, 200, 300);
					cs.fill();
				}
			}
			// The link rectangle covers the whole first page, so a tap anywhere on it follows the
			// given URI.
			PDAnnotationLink annot = new PDAnnotationLink();
			annot.setRectangle(new PDRectangle(0, 0, 200, 300));
			PDActionURI uri = new PDActionURI();
			uri.setURI(link);
			annot.setAction(uri);
			doc.getPage(0).getAnnotations().add(annot);
			PDDocumentOutline outline = new PDDocumentOutline();
			outline.addLast(item("One", doc.getPage(0)));
			// Three's child is attached to it before Three is added to the outline.
			PDOutlineItem three = item("Three", doc.getPage(2));
			three.addLast(item("Three, detail", doc.getPage(2)));
			outline.addLast(three);
			doc.getDocumentCatalog().setDocumentOutline(outline);
			doc.save(file);
		}
		// Returns the saved file's bytes, which setUp hands to the server.
		return FileUtils.readFileToByteArray(file);
	}

	private static PDOutlineItem item(String title, PDPage page) {
		PDOutlineItem item = new PDOutlineItem();
		item.setTitle(title);
		item.setDestination(page);
		return item;
	}

	// The connection drops mid-file: an error instead of the viewer, no partial file cached, and the progress polling ends.
	@Test
	public void brokenPdfDownloadShowsAnErrorAndCachesNothing() throws Exception {
		server.createContext("/files/cut.pdf", exchange -> {
			// A response length of 0 makes HttpServer send the body chunked, so throwing after
			// 1000 bytes aborts the exchange before the final chunk.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[1000]);
			exchange.getResponseBody().flush();
			throw new IOException("dropped"); // the server drops the connection before the last chunk
		});
		TwixlReaderAndroidActivity reader = launchReader(app);
		// The link points straight at the local server by its port.
		reader.doWeblink("http://localhost:" + server.getAddress().getPort() + "/files/cut.pdf");
		Screens.settle(3000);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(new File(root, "external/pdf/cut.pdf").exists());
		assertEquals(app.getString(R.string.errorwebview), ShadowToast.getTextOfLatestToast());
		// No live thread's class name may start with DownloadPdfTask's name, which also covers its
		// nested and anonymous classes.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			assertFalse("progress polling ended", t.getClass().getName().startsWith(DownloadPdfTask.class.getName()));
		}
	}
}
