/*
 * Opens the reader on publications/links before each test and drives its buttons, multistate and
 * scrollables with taps, synthetic touch events and page changes. It checks the static article and
 * page position in ReaderApplication. state() ties three things together: the flipper's
 * current-slide tag, the file tag of the displayed state image, and which indicator dot has the
 * active colour. relaunch rewrites texts in the publication XML and launches the reader again, so
 * a test can change one attribute such as autoplay, transitions or content sizes. px turns
 * publication units into pixels with ReaderApplication.scale.
 */
package com.allalin;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.longpage.LongpageBackgroundContainer;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.scrollable.ScrollableBackgroundContainer;
import com.allalin.androidreader.UIBase.scrollable.ScrollableHorizontalView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableZoomView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.allalin.TestSupport.run;
import static com.allalin.TestSupport.tapCheck;
import static org.junit.Assert.*;

/** Buttons and their action types, multistates and scrollables, on publications/links. */
@RunWith(RobolectricTestRunner.class)
public class ReaderElementsTest {

	/**
	 * Ids of the flipper's three state image views, indexed by the displayed child.
	 */
	private static final int[] STATE_VIEWS = {R.id.zero, R.id.one, R.id.two};
	private Application app;
	private TwixlReaderAndroidActivity reader;

	@Before
	public void setUp() throws Exception {
		app = TestSupport.device();
		reader = TestSupport.openReader(app, "publications/links");
	}

	/** A finger's tap on a view, at view pixels. */
	private static void touch(View v, float x, float y) {
		// A down and an up 40 ms apart at the same point form a tap, and run(800) gives the
		// handlers time to finish.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
		run(800);
	}

	/**
	 * Converts publication units to pixels; with scale 2, px(200) is 400. The int cast truncates
	 * any fraction.
	 */
	private static int px(double units) {
		return (int) (units * ReaderApplication.scale);
	}

	private MultistateViewFlipper flipper() {
		// The multistate has view id 101 in this publication, and its indicator dots carry the tag
		// multistate101.
		return (MultistateViewFlipper) reader.getInteractiveContainer().findViewById(101);
	}

	/** The state index, the file shown and the active indicator dot must agree. */
	private int state() {
		MultistateViewFlipper vf = flipper();
		int slide = (Integer) vf.getTag(R.id.currentslide);
		String[] files = {"state_red.png", "state_blue.png", "state_green.png"};
		// Each state image view keeps its file name as its tag.
		assertEquals(files[slide], ((ImageView) vf.findViewById(STATE_VIEWS[vf.getDisplayedChild()])).getTag());
		RelativeLayout dots = (RelativeLayout) reader.getInteractiveContainer().findViewWithTag("multistate101");
		// The dot at the slide index sets the active colour, and only that dot may share it.
		int active = ((ShapeDrawable) ((ImageView) dots.getChildAt(slide)).getDrawable()).getPaint().getColor();
		for (int i = 0; i < dots.getChildCount(); i++) {
			int colour = ((ShapeDrawable) ((ImageView) dots.getChildAt(i)).getDrawable()).getPaint().getColor();
			assertEquals("dot " + i, i == slide, colour == active);
		}
		return slide;
	}

	@Test
	public void buttonsRunTheirActions() {
		// Buttons sit at fixed spots on the first page; this one goes to article 1, page position
		// 1.
		tapCheck(reader, 100, 50);
		assertFalse(reader.getCurrentPageObject() == null);
		assertEquals(1, ReaderApplication.currentArticle);
		assertEquals(1, ReaderApplication.getCurrentPagePosition());
		assertFalse("a button tap does not toggle the bar", reader.getSupportActionBar().isShowing());
		// The tapped button stays on its click image afterwards.
		assertFalse("the tapped button shows its click image", TwixlReaderAndroidActivity.articles.get(0).getPortraitPages().get(0).getButtons().get(0).normalIsVisible());

		// Returns to article 0 without animation before the next taps.
		reader.myPager.setCurrentItem(0, false);
		run(500);
		assertEquals(0, ReaderApplication.currentArticle);

		// This button opens WebResources/note.html, which then appears in the screen description.
		tapCheck(reader, 500, 150);
		assertTrue(Screens.describe(reader), Screens.describe(reader).contains("WebResources/note.html"));

		// This button goes to article 1, page position 0.
		tapCheck(reader, 650, 50);
		assertEquals(1, ReaderApplication.currentArticle);
		assertEquals(0, ReaderApplication.getCurrentPagePosition());
	}

	@Test
	public void multistateActionsFollowNextPreviousAndLoopRules() {
		assertEquals(0, state());
		tapCheck(reader, 500, 50); // previous, loop: wraps from the first to the last state
		assertEquals(2, state());
		tapCheck(reader, 300, 50); // next without loop stays on the last state
		assertEquals(2, state());
		tapCheck(reader, 500, 50);
		assertEquals(1, state());
		tapCheck(reader, 100, 150); // go to "green"
		assertEquals(2, state());
		// Two previous taps from green step back to red.
		tapCheck(reader, 500, 50);
		tapCheck(reader, 500, 50);
		assertEquals(0, state());
		// Next from red moves to blue.
		tapCheck(reader, 300, 50);
		assertEquals(1, state());
		// None of the multistate taps toggled the bar.
		assertFalse(reader.getSupportActionBar().isShowing());

		// swipe left: next state; swipe right: previous (the multistate's own loop is off)
		MultistateViewFlipper vf = flipper();
		// A 200-unit drag to the left moves forward, and at the last state it stays because loop
		// is off.
		swipe(vf, -px(200));
		assertEquals(2, state());
		swipe(vf, -px(200));
		assertEquals(2, state());
		swipe(vf, px(200));
		assertEquals(1, state());

		// double tap: fullscreen; back: normal size again, the reader stays
		long t = SystemClock.uptimeMillis();
		// Two taps 100 ms apart on the same point form a double tap.
		for (int i = 0; i < 2; i++) {
			vf.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i, MotionEvent.ACTION_DOWN, 30, 30, 0));
			vf.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i + 30, MotionEvent.ACTION_UP, 30, 30, 0));
		}
		run(500);
		assertTrue(reader.isMultistateFullscreen);
		// Fullscreen widens the flipper to the screen width. After back, the width returns to 400
		// units, allowing one pixel of slack for px's truncation.
		assertEquals((int) ReaderApplication.width, vf.getLayoutParams().width);
		reader.onBackPressed();
		run(500);
		assertFalse(reader.isMultistateFullscreen);
		assertEquals(px(400), vf.getLayoutParams().width, 1);
		assertEquals(1, state());
		// Back only closes the fullscreen multistate and does not leave the reader.
		assertFalse(reader.isFinishing());
	}

	/**
	 * Sends a down, one move at half the distance, then an up at the full distance 20 ms later. A
	 * leftward swipe starts at 300 units and a rightward one at 50, so the finger stays inside the
	 * 400-unit-wide flipper; dx = -px(200) runs from px(300) to px(100).
	 */
	private static void swipe(View v, int dx) {
		long t = SystemClock.uptimeMillis();
		int x = dx < 0 ? px(300) : px(50);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 40, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, 40, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, 40, 0));
		run(500);
	}

	@Test
	public void scrollablesTapTheirOwnButtonsOrPassTapsToThePage() {
		RelativeLayout page = reader.getInteractiveContainer();
		// The scrollable is found by its image tag, and the same tag finds other scrollable types
		// on later pages.
		ScrollableView vertical = (ScrollableView) page.findViewWithTag("scrollablescroll.png");
		touch(vertical, 20, 20);
		assertTrue("an empty spot of a scrollable toggles the bar", reader.getSupportActionBar().isShowing());
		// After a 300-unit scroll, a tap at 150 units in view coordinates lands at 450 units of
		// content, where a button leads to article 2.
		vertical.scrollTo(0, px(300));
		assertEquals(px(300), vertical.getScrollY());
		touch(vertical, 20, px(450) - px(300));
		assertEquals(2, ReaderApplication.currentArticle);

		// On the now-current article, the same tag finds a zooming scrollable whose button near
		// the top-left goes to article 1.
		ScrollableZoomView zoom = (ScrollableZoomView) reader.getInteractiveContainer().findViewWithTag("scrollablescroll.png");
		touch(zoom, 20, 20);
		assertEquals(1, ReaderApplication.currentArticle);

		// The link to intro page 2 lands on page position 1.
		reader.doWeblink("tp-pagelink://intro/2");
		run(500);
		assertEquals(1, ReaderApplication.getCurrentPagePosition());
		ScrollableHorizontalView horizontal = (ScrollableHorizontalView) reader.getInteractiveContainer().findViewWithTag("scrollablescroll.png");
		// Scrolled 768 units right, a tap at px(1000) - px(768) + 20 in the view hits content at
		// px(1000) + 20, where a button leads back to article 0, page 0.
		horizontal.scrollTo(px(768), 0);
		assertEquals(px(768), horizontal.getScrollX());
		touch(horizontal, px(1000) - px(768) + 20, 20);
		assertEquals(0, ReaderApplication.currentArticle);
		assertEquals(0, ReaderApplication.getCurrentPagePosition());
	}

	/** A zooming scrollable four times larger than its content starts with the content filling it. */
	@Test
	public void zoomScrollableFitsItsContentToTheFrame() throws Exception {
		// The content size becomes 192 by 100 units, a quarter of the 768 by 400 before, so
		// fitting must scale it by 4.
		relaunch("contentW=\"768\" contentH=\"400\"", "contentW=\"192\" contentH=\"100\"");
		// The zooming scrollable is on article 2.
		reader.myPager.setCurrentItem(2, false);
		run(500);
		ScrollableZoomView zoom = (ScrollableZoomView) reader.getInteractiveContainer().findViewWithTag("scrollablescroll.png");
		assertEquals(4f, zoom.getChildAt(0).getScaleX(), 0.01f);
	}

	/** The reader again, on publications/links with each pair of texts replaced in its XML. */
	private void relaunch(String... fromTo) throws Exception {
		// Resets the device before the XML is rewritten and the reader is launched again.
		TestSupport.device();
		TestSupport.rewriteXml(app, fromTo);
		reader = TestSupport.launchReader(app);
	}

	@Test
	public void multistateAutoplayGoesOnAfterTheReaderPausesAndResumes() throws Exception {
		// Autoplay advances every 1000 ms, so each 1100 ms run moves one state, and the pause and
		// resume in between must not stop it.
		relaunch("showFullscreen=\"true\"", "showFullscreen=\"true\" autoPlay=\"true\" interval=\"1000\"");
		run(1100);
		assertEquals(1, state());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(reader);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(reader);
		run(1100);
		assertEquals(2, state());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void fullscreenMultistateClosedAfterASwipeShowsTheNewStateImage() throws Exception {
		// The blue state gets state_red.png as its fullscreen image, so the image that fullscreen
		// shows differs from blue's normal image.
		relaunch("<state name=\"blue\" file=\"state_blue.png\"/>", "<state name=\"blue\" file=\"state_blue.png\" full=\"state_red.png\"/>");
		MultistateViewFlipper vf = flipper();
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			vf.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i, MotionEvent.ACTION_DOWN, 30, 30, 0));
			vf.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i + 30, MotionEvent.ACTION_UP, 30, 30, 0));
		}
		run(500);
		// The swipe in fullscreen moves from red to blue. After closing, the first pixel must be
		// opaque blue, which needs NATIVE graphics mode so that bitmaps hold real pixels.
		swipe(vf, -px(200));
		reader.getInteractiveContainer().findViewWithTag(MultistateViewFlipper.CLOSE_BUTTON_TAG_PREFIX + "101").performClick();
		run(500);
		ImageView shown = (ImageView) vf.findViewById(STATE_VIEWS[vf.getDisplayedChild()]);
		assertEquals("blue", 0xFF0000FF, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(0, 0));
	}

	@Test
	public void multistateMidTransitionTapsAndPageChangesSpareTheNestedMovie() throws Exception {
		// Turns on a 2000 ms crossfade and puts a movie with id 5 inside the blue state.
		relaunch("transitionStyle=\"none\"", "transitionStyle=\"crossfade\" transitionDuration=\"2000\"", "<state name=\"blue\" file=\"state_blue.png\"/>",
				"<state name=\"blue\" file=\"state_blue.png\"><movie id=\"5\" x=\"0\" y=\"0\" w=\"100\" h=\"100\" url=\"clip.mp4\" autoplay=\"true\"/></state>");
		tapCheck(reader, 300, 50); // next: blue, whose movie comes when the transition ends
		tapCheck(reader, 50, 350); // a tap on the movie's spot before that
		run(2500);
		// Once the transition ends, the movie view is in place even though it was tapped before it
		// existed.
		assertNotNull(flipper().findViewWithTag("movie5"));
		tapCheck(reader, 500, 50);
		run(2500);
		tapCheck(reader, 300, 50);
		reader.myPager.setCurrentItem(1, false); // the page left mid-transition is cleaned up
		run(2500);
		assertEquals(1, ReaderApplication.currentArticle);
	}

	@Test
	public void longPageRenderedAgainAfterCleanupHasOneSetOfSlices() throws Exception {
		// Page 1 becomes a 3000-unit long page, and page 2 is removed from the XML.
		relaunch("<page number=\"1\" thumb=\"story_1.png\" full=\"story_1.png\" title=\"Begin\"/>", "<page number=\"1\" full=\"story_1.png\" height=\"3000\" longPage=\"true\"/>",
				"<page number=\"2\" thumb=\"story_2.png\" full=\"story_2.png\" title=\"\"/>", "");
		reader.myPager.setCurrentItem(1, false);
		run(1000);
		// Holds article 1's slice container; after cleanup and rendering again, its child count
		// must be the same positive number.
		ViewGroup slices = TestSupport.find(reader.getScrollView(1), LongpageBackgroundContainer.class);
		int count = slices.getChildCount();
		reader.myPager.setCurrentItem(2, false); // cleans article 1 up
		run(1000);
		reader.myPager.setCurrentItem(1, false);
		run(1000);
		assertTrue(count > 0);
		assertEquals(count, slices.getChildCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tallScrollableShowsItsLastRowsInTheLastStrip() throws Exception {
		// A 9000-unit content height splits the background into strips with rows left over after
		// the last full one, and that last strip must have a drawable.
		relaunch("contentH=\"900\"", "contentH=\"9000\"");
		ViewGroup strips = TestSupport.find(reader.getInteractiveContainer().findViewWithTag("scrollablescroll.png"), ScrollableBackgroundContainer.class);
		ImageView last = (ImageView) strips.getChildAt(strips.getChildCount() - 1);
		assertNotNull("the rows below the last full strip", last.getDrawable());
	}
}
