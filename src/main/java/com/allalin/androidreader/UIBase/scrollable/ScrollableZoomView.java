/*
 * Builds one content layer, sized to the scaled content, that stacks the decoded background under
 * the movies and web viewers, and moves it only by scale and translation on that layer. The
 * constructor queues the background decode, adds the interactive children, then derives the zoom
 * range and the starting offset. Pinches and drags change zoom, transX and transY, and
 * applyTransform() clamps them and applies them to the layer; the intercept logic decides which
 * touches reach the children. cleanUp() cancels the decode, drops the bitmaps and empties the
 * view.
 */
package com.allalin.androidreader.UIBase.scrollable;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.movie.MovieArea;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.Webviewer;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/**
 * Scrollable that pans on both axes and, when zooming is enabled, zooms by pinching between
 * Scrollable.getFullVisibleScale() and MAX_ZOOM. The background (image or PDF page, tiled above
 * 2048 px) and the layer of movies and web viewers move together; taps are mapped back to content
 * coordinates.
 */
public class ScrollableZoomView extends FrameLayout {

	/**
	 * Zoom ceiling when zooming is enabled, raised to minZoom if that is larger.
	 */
	private static final float MAX_ZOOM = 3f;
	/**
	 * Backgrounds up to this size on both sides are shown as one image; larger ones are cut into
	 * square tiles of SPLIT_SIZE.
	 */
	private static final int MAX_SINGLE_IMAGE = 2048;
	private static final int SPLIT_SIZE = 1000;

	private Scrollable s;
	private TwixlReaderAndroidActivity mActivity;

	private RelativeLayout content;
	private ScrollableBackgroundContainer backgroundContainer;
	public ScrollableInteractiveContainer interactiveContainer;

	private AsyncTask<Void, Void, Bitmap> asyncBitmapTask;

	private ScaleGestureDetector scaleDetector;
	private GestureDetector tapDetector;
	private int mTouchSlop;

	private float zoom;
	private float minZoom;
	private float maxZoom;
	/**
	 * Translation of the content layer in view pixels; after applyTransform() it lies between the
	 * view size minus the zoomed content size and 0.
	 */
	private float transX;
	private float transY;

	/**
	 * Where the gesture started, for the touch slop test in onInterceptTouchEvent().
	 */
	private float downX;
	private float downY;
	/**
	 * Last pointer position, from which each drag step is measured.
	 */
	private float lastX;
	private float lastY;
	/**
	 * Set when the finger count changes, so the next move is not read as a drag.
	 */
	private boolean resetLast;
	/**
	 * Makes the scrollable's page view tracked at most once per view.
	 */
	private boolean analyticsSend;

	public ScrollableZoomView(TwixlReaderAndroidActivity activity, Scrollable scrollable) {
		super(activity);
		TMLog.ed(ScrollableZoomView.class, "scrollableZoomView");

		this.s = scrollable;
		this.mActivity = activity;
		mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();

		// Callers add this view without layout params, so it places itself on the page.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(s.getScaledW(), s.getScaledH());
		lp.setMargins(s.getScaledX(), s.getScaledY(), 0, 0);
		setLayoutParams(lp);

		backgroundContainer = new ScrollableBackgroundContainer(activity);
		interactiveContainer = new ScrollableInteractiveContainer(activity);
		interactiveContainer.setTag("default");

		int w = s.getScaledContentW();
		int h = s.getScaledContentH();
		content = new RelativeLayout(activity);
		content.addView(backgroundContainer, new RelativeLayout.LayoutParams(w, h));
		content.addView(interactiveContainer, new RelativeLayout.LayoutParams(w, h));
		// A top-left pivot makes a content point x appear at transX + x * zoom, the relation the
		// zoom and tap math rely on.
		content.setPivotX(0);
		content.setPivotY(0);
		addView(content, new FrameLayout.LayoutParams(w, h));

		addContentToScrollable();
		checkScrollableContent();

		minZoom = s.getFullVisibleScale();
		// With zooming disabled the range is the single value minZoom, so pinches leave the scale
		// unchanged.
		maxZoom = s.isEnableZooming() ? Math.max(MAX_ZOOM, minZoom) : minZoom;
		// Starts at 1 when allowed: with minZoom 0.5 zoom is 1, with minZoom 1.2 it is 1.2.
		zoom = Math.max(minZoom, Math.min(maxZoom, 1f));
		// The content offset is in unscaled units, so it is scaled like the layer and negated to
		// scroll that point to the top left.
		transX = (float) (-s.getContentX() * ReaderApplication.scale * zoom);
		transY = (float) (-s.getContentY() * ReaderApplication.scale * zoom);
		applyTransform();

		scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float newZoom = Math.max(minZoom, Math.min(maxZoom, zoom * detector.getScaleFactor()));
				// The point under the fingers stays in place while zooming.
				float fx = detector.getFocusX();
				float fy = detector.getFocusY();
				// Example: zoom 1 to 2 with the focus at 100 and transX 0 gives transX -100, and
				// content point 100 is still drawn at -100 + 100 * 2 = 100.
				transX = fx - (fx - transX) * newZoom / zoom;
				transY = fy - (fy - transY) * newZoom / zoom;
				zoom = newZoom;
				applyTransform();
				trackAnalytics();
				return true;
			}
		});

		tapDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down keeps the detector receiving the rest of the gesture, which it
				// needs to confirm a single tap.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				TMLog.ed(ScrollableZoomView.class, "onSingleTapConfirmed");
				// The scrollable's hotspots use content coordinates at zoom 1; otherwise the tap goes
				// to the page in page coordinates.
				int cx = (int) ((e.getX() - transX) / zoom);
				int cy = (int) ((e.getY() - transY) / zoom);
				if (!mActivity.tapCheckScrollable(s, interactiveContainer, cx, cy)) {
					// Page coordinates add the page offset and the scrollable's scaled origin to
					// the tap position within this view.
					mActivity.tapCheck(ReaderApplication.offsetX + e.getX() + s.getX() * ReaderApplication.scale,
							ReaderApplication.offsetY + e.getY() + s.getY() * ReaderApplication.scale);
				}
				return true;
			}
		});
	}

	private void applyTransform() {
		float w = s.getScaledContentW() * zoom;
		float h = s.getScaledContentH() * zoom;
		// Content narrower than the view is pinned to 0; wider content keeps its edges outside the
		// view, e.g. view 500 and content 800 at zoom 1 allow transX from -300 to 0.
		transX = w <= s.getScaledW() ? 0 : Math.min(0, Math.max(s.getScaledW() - w, transX));
		transY = h <= s.getScaledH() ? 0 : Math.min(0, Math.max(s.getScaledH() - h, transY));
		content.setScaleX(zoom);
		content.setScaleY(zoom);
		content.setTranslationX(transX);
		content.setTranslationY(transY);
	}

	private void trackAnalytics() {
		// Only scrollables with an analytics name are tracked.
		if (!s.getAnalyticsName().equals("") && !analyticsSend) {
			analyticsSend = true;
			Analytics.trackPageView(false, new String[] { "scrollable", s.getAnalyticsName() });
		}
	}

	/**
	 * Drags and pinches belong to this view; taps go on to the movies and web viewers.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				downY = lastY = ev.getY();
				resetLast = false;
				// The parent may not take the gesture until a drag turns out to be unable to move
				// the content.
				getParent().requestDisallowInterceptTouchEvent(true);
				// Not intercepting the down lets movies and web viewers receive taps.
				return false;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger means a pinch, so the gesture is taken from the children.
				return true;
			case MotionEvent.ACTION_MOVE:
				// A move beyond the touch slop from the down point is a drag and is taken as well.
				return Math.abs(ev.getX() - downX) > mTouchSlop || Math.abs(ev.getY() - downY) > mTouchSlop;
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Both detectors see every event before the pan handling below.
		scaleDetector.onTouchEvent(ev);
		tapDetector.onTouchEvent(ev);

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = ev.getX();
				lastY = ev.getY();
				resetLast = false;
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				// When fingers are added or lifted, getX() may refer to another pointer, so the
				// next move would jump; it is skipped instead.
				resetLast = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (resetLast) {
					resetLast = false;
				} else if (!scaleDetector.isInProgress() && ev.getPointerCount() == 1) {
					float dx = ev.getX() - lastX;
					float dy = ev.getY() - lastY;
					float oldX = transX;
					float oldY = transY;
					transX += dx;
					transY += dy;
					applyTransform();
					// A drag that cannot move the content further is handed back to the pager or
					// the article.
					boolean moved = Math.abs(dx) > Math.abs(dy) ? transX != oldX : transY != oldY;
					if (!moved) {
						getParent().requestDisallowInterceptTouchEvent(false);
					} else {
						trackAnalytics();
					}
				}
				// Updated even on a skipped move, so the next delta starts from the current
				// pointer.
				lastX = ev.getX();
				lastY = ev.getY();
				break;
		}
		return true;
	}

	private void addContentToScrollable() {
		TMLog.ed(ScrollableZoomView.class, "addContentToScrollable");

		// Decoding and PDF rendering run on a background thread; the views are added in
		// onPostExecute() on the main thread.
		asyncBitmapTask = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				String url = s.getFile();
				int width = s.getScaledContentW();
				int height = s.getScaledContentH();
				Bitmap bitmap = null;

				try {
					// Only the first page of the PDF is drawn, into a bitmap of the scaled content
					// size.
					if (url.endsWith(".pdf")) {
						byte[] data = null;
						if (ReaderApplication.appType == Publication.Type.magazine) {
							InputStream stream = ReaderApplication.readeractivity.getResources().getAssets().open("magazine/" + url);
							int size = stream.available();
							if (size > 0) {
								data = new byte[size];
								stream.read(data);
							}
							stream.close();
						} else {
							File imageUrlFile = FileLocator.getPathForUrl(url, ReaderApplication.readeractivity, 0, width, height, false);
							if (imageUrlFile.exists()) {
								data = FileUtils.readFileToByteArray(imageUrlFile);
							}
						}
						if (data != null) {
							TMLog.i(ScrollableZoomView.class, "Rendering PDF file: " + url);
							bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
							PDFDocument doc = new PDFDocument(data, data.length, "");
							doc.drawPage(0, bitmap, width, height, 0, 0, width, height, 0);
							if (!doc.wasReleased()) {
								doc.release();
							}
						}
					} else {
						InputStream fis;
						if (ReaderApplication.appType == Publication.Type.magazine) {
							AssetManager assetManager = ReaderApplication.getAppContext().getAssets();
							fis = assetManager.open("magazine/" + url);
						} else {
							File file = FileLocator.getPathForUrl(url, mActivity, 0, (int) s.getContentW(), (int) s.getContentH(), true);
							fis = new java.io.FileInputStream(file);
						}
						// An undecodable file yields null, and then no background is added.
						Bitmap b = BitmapFactory.decodeStream(fis);
						fis.close();
						if (b != null) {
							// The bitmap must match the scaled content size exactly for the tiling.
							bitmap = Bitmap.createScaledBitmap(b, width, height, true);
						}
					}
				} catch (Exception e) {
					TMLog.e(ScrollableZoomView.class, "Failed to read: " + url, e);
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap b) {
				// A cancelled task or failed read adds nothing.
				if (b == null || isCancelled()) {
					return;
				}
				int w = s.getScaledContentW();
				int h = s.getScaledContentH();
				if (w <= MAX_SINGLE_IMAGE && h <= MAX_SINGLE_IMAGE) {
					addTile(b, 0, 0);
				} else {
					// Larger backgrounds are cut into tiles of at most SPLIT_SIZE pixels.
					for (int x = 0; x < w; x += SPLIT_SIZE) {
						for (int y = 0; y < h; y += SPLIT_SIZE) {
							// Edge tiles are trimmed: a 2500 by 1200 background gives tiles at x
							// 0, 1000, 2000 and y 0, 1000, the last column 500 wide and the last
							// row 200 high.
							addTile(Bitmap.createBitmap(b, x, y, Math.min(SPLIT_SIZE, w - x), Math.min(SPLIT_SIZE, h - y)), x, y);
						}
					}
				}
			}
		}.execute();
	}

	private void addTile(Bitmap b, int x, int y) {
		ImageView iv = new ImageView(mActivity);
		iv.setLayerType(View.LAYER_TYPE_NONE, null);
		iv.setImageBitmap(b);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(b.getWidth(), b.getHeight());
		// Each tile sits at its offset within the content, so the tiles join into the full
		// background.
		lp.setMargins(x, y, 0, 0);
		backgroundContainer.addView(iv, lp);
	}

	/**
	 * Adds a MovieArea for every movie, tagged "movie" + id, and a web viewer for every Webviewer.
	 */
	private void checkScrollableContent() {
		TMLog.ed(ScrollableZoomView.class, "checkScrollableContent");

		for (Movie m : s.getMovies()) {
			MovieArea movieArea = new MovieArea(getContext(), m, MovieArea.MovieLayoutType.SCROLLABLE);
			// The tag lets runAutoPlay() and stopMovieBecauseSoundStarted() find the movie view
			// again.
			movieArea.setTag("movie" + m.getId());
			interactiveContainer.addView(movieArea);
		}

		for (Webviewer wv : s.getWebviewers()) {
			// Web viewer frames are in unscaled units and are converted with the global scale,
			// rounded to whole pixels.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) Math.round(ReaderApplication.scale * wv.getW()),
					(int) Math.round(ReaderApplication.scale * wv.getH()));
			lp.setMargins((int) Math.round(ReaderApplication.scale * wv.getX()), (int) Math.round(ReaderApplication.scale * wv.getY()), 0, 0);
			UIWebview tmwv = new UIWebview(mActivity, wv, interactiveContainer, mActivity.mCustomViewContainer);
			interactiveContainer.addView(tmwv.getLayout(), lp);
			mActivity.sendMessageBack("assetLoad", wv.getUrl());
		}
	}

	/**
	 * Starts at most one item: the first autoplay movie, or if there is none, the first auto sound.
	 */
	public void runAutoPlay() {
		TMLog.ed(ScrollableZoomView.class, "runAutoPlay");

		for (Movie m : s.getMovies()) {
			if (m.isAutoplay()) {
				MovieArea movieArea = (MovieArea) interactiveContainer.findViewWithTag("movie" + m.getId());
				if (movieArea != null) {
					movieArea.startMovie(false);
				}
				// Returns after the first autoplay movie even when its view was not found, so no
				// sound is started then.
				return;
			}
		}
		for (Sound sound : s.getSounds()) {
			if (sound.isAuto()) {
				// The cast drops any fraction of the delay, e.g. 1.7 becomes 1 second.
				UISound.createAudio(mActivity, sound, (int) sound.getDelay());
				return;
			}
		}
	}

	public void stopAutoPlay() {
		TMLog.ed(ScrollableZoomView.class, "stopAutoPlay");
		// Passing -1 stops every movie whose id is not -1.
		stopMovieBecauseSoundStarted(-1);
	}

	/**
	 * Stops every movie whose id differs from mid.
	 */
	public void stopMovieBecauseSoundStarted(int mid) {
		for (Movie m : s.getMovies()) {
			if (m.getId() != mid) {
				MovieArea movieArea = (MovieArea) interactiveContainer.findViewWithTag("movie" + m.getId());
				if (movieArea != null) {
					movieArea.stopMovie();
				}
			}
		}
	}

	public void cleanUp() {
		TMLog.ed(ScrollableZoomView.class, "cleanUp");

		if (asyncBitmapTask != null) {
			// Cancelling also keeps onPostExecute() from running, so no tiles are added to the
			// cleared view.
			asyncBitmapTask.cancel(true);
			asyncBitmapTask = null;
		}
		// Bitmaps are detached from the tiles before the views are removed.
		for (int i = 0; i < backgroundContainer.getChildCount(); i++) {
			View child = backgroundContainer.getChildAt(i);
			if (child instanceof ImageView) {
				((ImageView) child).setImageBitmap(null);
			}
		}
		interactiveContainer.cleanup();
		// Removes the content layer too, so the view is empty afterwards.
		removeAllViews();
	}
}
