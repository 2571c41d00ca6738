/*
 * Shows one tall scrollable page, either a PDF or a bitmap, as a stack of horizontal slices inside
 * a ScrollView, with movies and web viewers laid over it. The constructor starts a background task
 * that reads the source; its completion handler sizes the slices, renders the first three and the
 * remainder, and onScrollChanged then renders further slices as a three-slice window moves with
 * the scroll offset. A touch listener decides when an enclosing ancestor may take over the
 * gesture, snaps to pages when paging is enabled, and forwards taps to the activity. runAutoPlay
 * and stopMovieBecauseSoundStarted find movie views by the tags the constructor assigns, and
 * cleanUp releases the bitmaps and the decoder.
 */
package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.movie.MovieArea;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.bitmap.BitmapDecoderWorkerTask;
import com.allalin.androidreader.bitmap.BitmapPdfWorkerTask;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.Webviewer;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ScrollableView extends ScrollView {

	/**
	 * Full-height slice views in top-to-bottom order; index i is placed at top margin SPLIT_HEIGHT
	 * * i. The remainder slice is kept in imageviewlatest and is not in this list.
	 */
	private List<ImageView> images = new ArrayList<ImageView>();
	/**
	 * Parallel to images: set to true once a render task has been started for that slice, so a
	 * slice is queued at most once however often the window passes over it.
	 */
	private List<Boolean> imagesRendered = new ArrayList<Boolean>();
	/**
	 * lowImage and highImage label the top and bottom of the three-slice window with values 1 to 3
	 * that rotate as the window moves; they only choose which branch of onScrollChanged runs and
	 * how the labels rotate next.
	 */
	private int lowImage = 1;
	private int highImage = 1;
	/**
	 * 1-based slice numbers of the window's top and bottom slice; slice number n is images index n
	 * - 1. After loading, highImagePosition is 3 with at least three full slices, otherwise the
	 * count of full slices, or 1 when there are none.
	 */
	private int lowImagePosition = 1;
	private int highImagePosition = 1;
	private BitmapRegionDecoder bitmapDecoder;
	private byte[] data;
	private int totalItems;
	/**
	 * Screen-pixel height of each slice, two thirds of ReaderApplication.height; a height of 1200
	 * gives slices 800 pixels tall.
	 */
	private int SPLIT_HEIGHT = (int) (ReaderApplication.height * 2.0d / 3.0d);
	/**
	 * The same slice height measured in source-image pixels, set once loading finishes.
	 */
	private int IMAGE_SPLIT_HEIGHT;
	private int pageWidth;
	private int pageHeight;
	private int imageWidth;
	private int imageHeight;
	/**
	 * Height of the remainder below the last full slice in screen pixels;
	 * latestVerticalImageHeight is the same remainder in source pixels.
	 */
	private double latestVerticalHeight;
	private double latestVerticalImageHeight;
	/**
	 * Number of full slices; the window stops moving down once highImagePosition reaches it, so
	 * the remainder slice never enters the window.
	 */
	private int maxImagePosition;
	/**
	 * Scroll offsets that move the window: scrolling above lowImageY shifts it up one slice,
	 * scrolling below highImageY shifts it down, and both change by SPLIT_HEIGHT together.
	 */
	private int lowImageY;
	private int highImageY;
	private PointF pdfPageSize;
	private ImageView imageviewlatest;
	private BitmapFactory.Options bitmapOptions;
	/**
	 * Created on the constructing thread; scrollSmooth posts through it.
	 */
	private Handler mHandler = new Handler();

	private double opacity = 0d;
	private boolean pdfBased = false;

	private Scrollable s;
	/**
	 * Set after the first wide horizontal drag, so the page view is tracked once per view
	 * instance.
	 */
	private boolean analyticsSend;
	private TwixlReaderAndroidActivity mActivity;

	/**
	 * Scroll offset of the current page when paging is enabled, changed by one view height per
	 * paging swipe.
	 */
	private int pagingPosition;
	/**
	 * Threshold for counting a vertical move as a drag, taken from the overfling distance of the
	 * view configuration.
	 */
	private int mTouchSlop;

	/**
	 * Lower layer holding the slice views; interactiveContainer lies on top with the same size and
	 * holds movies and web viewers.
	 */
	private ScrollableBackgroundContainer backgroundContainer;
	public ScrollableInteractiveContainer interactiveContainer;

	/**
	 * Reads the source off the UI thread, then builds the slices and starts rendering them in
	 * onPostExecute.
	 */
	private AsyncTask<Void, Void, String> asyncBitmapTask;

	/**
	 * Start point of the current drag; onScrollChanged also overwrites the Y value whenever an
	 * edge is reached.
	 */
	private float mLastTouchX;
	private float mLastTouchY;
	/**
	 * Whether the scroll offset is at the top or bottom edge; the touch listener uses them to let
	 * the ancestor take over a drag that would go past that edge.
	 */
	private boolean hitBorderTop;
	private boolean hitBorderBottom;

	/**
	 * Creates a new scrollable view
	 * 
	 * @param context
	 * @param s
	 */
	public ScrollableView(Context context, final Scrollable s) {
		super(context);

		TMLog.ed(ScrollableView.class, "scrollableView");

		this.s = s;

		// A file name ending in .pdf switches all rendering to the PDF path; anything else goes
		// through BitmapRegionDecoder.
		if (s.getFile().endsWith(".pdf")) {
			pdfBased = true;
		}

		analyticsSend = false;

		// The context must be the reader activity, or this cast throws a ClassCastException.
		mActivity = (TwixlReaderAndroidActivity) context;

		pagingPosition = 0;
		mTouchSlop = ViewConfiguration.get(context).getScaledOverflingDistance();

		hitBorderTop = true;
		hitBorderBottom = false;

		backgroundContainer = new ScrollableBackgroundContainer(mActivity);
		interactiveContainer = new ScrollableInteractiveContainer(mActivity);
		interactiveContainer.setTag("default");

		asyncBitmapTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPostExecute(String result) {
				// Runs on the UI thread after doInBackground. If loading left no page size or no
				// decoder, it returns before creating any slice, so the view keeps empty
				// containers.
				pageWidth = s.getScaledContentW();
				pageHeight = s.getScaledContentH();

				if (pdfBased) {
					if (pdfPageSize == null) {
						return;
					}

					imageWidth = (int) pdfPageSize.x;
					imageHeight = (int) pdfPageSize.y;
				} else {
					if (bitmapDecoder == null) {
						return;
					}

					imageWidth = bitmapDecoder.getWidth();
					imageHeight = bitmapDecoder.getHeight();
				}

				// Slice height scaled into source pixels: with an image 4000 pixels tall shown
				// 2000 pixels tall and SPLIT_HEIGHT 800, IMAGE_SPLIT_HEIGHT is 4000 * 800 / 2000 =
				// 1600.
				IMAGE_SPLIT_HEIGHT = imageHeight * SPLIT_HEIGHT / pageHeight;

				bitmapOptions = new BitmapFactory.Options();

				// calculate how many chunks are needed
				totalItems = pageHeight / SPLIT_HEIGHT;

				// add the image views
				for (int i = 0; i < totalItems; i++) {
					// Each slice view is stretched with FIT_XY to pageWidth by SPLIT_HEIGHT and
					// placed by its top margin, so the stack covers the page without gaps.
					ImageView sliceView = new ImageView(mActivity);
					sliceView.setLayerType(ImageView.LAYER_TYPE_NONE, null);
					sliceView.setScaleType(ImageView.ScaleType.FIT_XY);
					RelativeLayout.LayoutParams relativeparams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
					relativeparams.setMargins(0, SPLIT_HEIGHT * i, 0, 0);
					sliceView.setLayoutParams(relativeparams);
					backgroundContainer.addView(sliceView);
					images.add(sliceView);
					imagesRendered.add(false);
				}

				// calculate the remaining part for the last view
				latestVerticalHeight = pageHeight % SPLIT_HEIGHT;
				// Continuing the example, a 2000-pixel page gives 2 full slices and a 400-pixel
				// remainder, whose source height is 4000 - 2 * 1600 = 800 rows.
				latestVerticalImageHeight = imageHeight - totalItems * IMAGE_SPLIT_HEIGHT;
				// Set before totalItems is raised for the remainder, so only full slices take part
				// in the window.
				maxImagePosition = totalItems;

				// The window starts on the first slices; the first downward threshold is the
				// bottom of the first slice.
				lowImageY = 0;
				highImageY = SPLIT_HEIGHT;

				if (totalItems > 0) {
					// The first three slices are rendered at once. PDF tasks get the page size
					// followed by the slice's x, y, width and height in page pixels; decoder tasks
					// get left, top, right and bottom in source pixels, with right and bottom one
					// less than the end.
					imagesRendered.set(0, true);
					if (pdfBased) {
						BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(images.get(0), data, opacity);
						task.execute(pageWidth, pageHeight, 0, 0, pageWidth, SPLIT_HEIGHT);
					} else {
						BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(images.get(0), bitmapDecoder, bitmapOptions);
						// With the example this is source rows 0 to 1599.
						task.execute(0, 0, imageWidth - 1, IMAGE_SPLIT_HEIGHT - 1);
					}
				}

				if (totalItems > 1) {
					imagesRendered.set(1, true);
					if (pdfBased) {
						BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(images.get(1), data, opacity);
						task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT, pageWidth, SPLIT_HEIGHT);
					} else {
						BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(images.get(1), bitmapDecoder, bitmapOptions);
						task.execute(0, IMAGE_SPLIT_HEIGHT, imageWidth - 1, IMAGE_SPLIT_HEIGHT * 2 - 1);
					}
					// highImage and highImagePosition follow the number of slices started, so the
					// window's bottom matches the last slice rendered here.
					highImage = 2;
					highImagePosition = 2;
				}

				if (totalItems > 2) {
					imagesRendered.set(2, true);
					if (pdfBased) {
						BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(images.get(2), data, opacity);
						task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * 2, pageWidth, SPLIT_HEIGHT);
					} else {
						BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(images.get(2), bitmapDecoder, bitmapOptions);
						task.execute(0, IMAGE_SPLIT_HEIGHT * 2, imageWidth - 1, IMAGE_SPLIT_HEIGHT * 3 - 1);
					}
					highImage = 3;
					highImagePosition = 3;
				}

				// add latest view
				if (latestVerticalHeight > 0) {
					// The remainder view is rendered right away and added to the container but not
					// to images, so the scroll window never handles it.
					imageviewlatest = new ImageView(mActivity);

					if (pdfBased) {
						BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageviewlatest, data, opacity);
						task.execute(pageWidth, pageHeight, 0, totalItems * SPLIT_HEIGHT, pageWidth, (int) latestVerticalHeight);
					} else {
						BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageviewlatest, bitmapDecoder, bitmapOptions);
						// With the example this covers source rows 3200 to 3999.
						task.execute(0, totalItems * IMAGE_SPLIT_HEIGHT, imageWidth - 1, (int) (totalItems * IMAGE_SPLIT_HEIGHT + latestVerticalImageHeight) - 1);
					}
					imageviewlatest.setScaleType(ImageView.ScaleType.FIT_XY);
					RelativeLayout.LayoutParams lastFrameParams = new RelativeLayout.LayoutParams(pageWidth, (int) latestVerticalHeight);
					lastFrameParams.setMargins(0, totalItems * SPLIT_HEIGHT, 0, 0);
					imageviewlatest.setLayoutParams(lastFrameParams);
					backgroundContainer.addView(imageviewlatest);
					// From here totalItems also counts the remainder view.
					totalItems++;
				}
			}

			@Override
			protected String doInBackground(Void... voids) {
				String fileUrl = s.getFile();
				int resizeWidth = s.getScaledContentW();
				int resizeHeight = s.getScaledContentH();
				// imageFile is only read on the PDF path outside magazine mode.
				File imageFile = FileLocator.getPathForUrl(fileUrl, ReaderApplication.readeractivity, 0, resizeWidth, resizeHeight, true);

				try {
					if (pdfBased) {
						// In magazine mode the source is read from the app assets under magazine/,
						// otherwise from the local file resolved by FileLocator.
						if (ReaderApplication.appType == Publication.Type.magazine) {
							String asset = "magazine/" + fileUrl;
							AssetManager am = ReaderApplication.readeractivity.getResources().getAssets();
							InputStream is = am.open(asset);
							// available() is used as the whole asset size. An empty asset leaves
							// data and pdfPageSize unset, and the view then stays without tiles.
							int size = is.available();
							if (size > 0) {
								data = new byte[size];
								is.read(data);
								is.close();
								TMLog.i(ScrollableView.class, "Rendering PDF file: <assets>/" + asset);
								// Only page 0's size is kept; the document is opened to measure it
								// and released again, while the raw bytes stay in data for the
								// render tasks.
								PDFDocument doc = new PDFDocument(data, data.length, "");
								pdfPageSize = doc.getPageSize(0);
								if (doc != null && !doc.wasReleased()) {
									TMLog.i(ScrollableView.class, "Releasing PDF file:");
									doc.release();
								}
							}
						} else {
							if (imageFile.exists()) {
								data = FileUtils.readFileToByteArray(imageFile);
								TMLog.i(ScrollableView.class, "Rendering PDF file: " + imageFile.toString());
								PDFDocument doc = new PDFDocument(data, data.length, "");
								pdfPageSize = doc.getPageSize(0);
								if (doc != null && !doc.wasReleased()) {
									TMLog.i(ScrollableView.class, "Releasing PDF file:");
									doc.release();
								}
							}
						}
					} else {
						if (ReaderApplication.appType == Publication.Type.magazine) {
							AssetManager assetManager = ReaderApplication.getAppContext().getAssets();
							InputStream in = assetManager.open("magazine/" + s.getFile());
							// The decoder is kept in bitmapDecoder for every later slice and is
							// recycled in cleanUp.
							bitmapDecoder = BitmapRegionDecoder.newInstance(in, true);
							in.close();
						} else {
							// This path asks FileLocator with the unscaled content size, while
							// imageFile above used the scaled size.
							File file = FileLocator.getPathForUrl(s.getFile(), ReaderApplication.readeractivity, 0, (int) s.getContentW(), (int) s.getContentH(), true);
							bitmapDecoder = BitmapRegionDecoder.newInstance(file.toString(), true);
						}
					}
					// onPostExecute does not read this string; success is judged by whether
					// pdfPageSize or bitmapDecoder got set.
					return "OK";
				} catch (Exception e) {
					TMLog.e(ScrollableView.class, "Failed to read: <assets>/" + fileUrl, e);
					return "NOK";
				}
			}
		};
		// Started before the containers are attached; slices appear only once onPostExecute has
		// run.
		asyncBitmapTask.execute();

		setVerticalScrollBarEnabled(s.isShowScrollbars());
		setHorizontalScrollBarEnabled(s.isShowScrollbars());

		RelativeLayout container = new RelativeLayout(mActivity);
		// Both layers and the scroll content get the full scaled content size, which gives the
		// ScrollView the page's whole height to scroll over.
		RelativeLayout.LayoutParams fullPageParams = new RelativeLayout.LayoutParams(s.getScaledContentW(), s.getScaledContentH());
		container.addView(backgroundContainer, fullPageParams);
		container.addView(interactiveContainer, fullPageParams);

		addView(container, fullPageParams);
		setLayoutParams(fullPageParams);

		float defaultScale = s.getFullVisibleScale();

		scrollview = mActivity.getScrollView(ReaderApplication.currentArticle);

		// Movies and web viewers are added here; the movie tags set now are what runAutoPlay and
		// stopMovieBecauseSoundStarted look up later.
		checkScrollableContent(mActivity, s, interactiveContainer, defaultScale);

		class GestureListener extends GestureDetector.SimpleOnGestureListener {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				TMLog.ed(getClass(), "onSingleTapConfirmed");

				// The scrollable gets the tap first in content coordinates, with the scroll offset
				// added to Y; only if it does not handle it is the tap passed on in page
				// coordinates, built from the global offset, the tap point and the scrollable's
				// scaled position.
				if (!mActivity.tapCheckScrollable(s, interactiveContainer, (int) e.getX(), (int) e.getY() + getScrollY())) {
					mActivity.tapCheck(ReaderApplication.offsetX + e.getX() + s.getX() * ReaderApplication.scale, ReaderApplication.offsetY + e.getY() + s.getY() * ReaderApplication.scale);
				}

				return super.onSingleTapConfirmed(e);
			}

			@Override
			public boolean onDown(MotionEvent event) {
				TMLog.ed(getClass(), "onDown");

				// Every touch starts by stopping the ancestor three levels up from intercepting,
				// so this view keeps the gesture until the move handling releases it.
				getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);

				return true;
			}
		}

		final GestureDetector gestureDetector = new GestureDetector(mActivity, new GestureListener());
		View.OnTouchListener gestureTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				float x = event.getX();
				float y = event.getY();
				// Distances from the drag's start point; computed for every action but used only
				// on MOVE and UP.
				int yDiff = (int) Math.abs(y - mLastTouchY);
				int xDiff = (int) Math.abs(x - mLastTouchX);

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Only DOWN updates the start point, so MOVE and UP distances are measured
						// from where the touch began, not from the previous move.
						mLastTouchX = event.getX();
						mLastTouchY = event.getY();
						break;

					case MotionEvent.ACTION_MOVE:

						// A horizontal drag over a third of the scaled width hands the gesture
						// back to the ancestor; on a 900-pixel-wide scrollable that takes more
						// than 300 pixels.
						if (xDiff > s.getScaledW() / 3) {

							getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);

							// The scrollable page view is tracked once per instance, and only when
							// it has a non-empty analytics name.
							if (!s.getAnalyticsName().equals("") && !analyticsSend) {
								analyticsSend = true;
								Analytics.trackPageView(false, new String[] { "scrollable", s.getAnalyticsName() });
							}

						}

						// Vertical drags are given away only past an edge: dragging down at the
						// top or up at the bottom lets the ancestor intercept.
						if (yDiff > mTouchSlop) {

							if (hitBorderTop && y - mLastTouchY > 0) {

								getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);

							} else if (hitBorderBottom && y - mLastTouchY < 0) {

								getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);

							}
						}
						break;

					case MotionEvent.ACTION_UP:
						// With paging on, a release snaps to the nearest page: a drag under half
						// the view height returns to pagingPosition, a longer one moves it by one view
						// height.
						if (s.isEnablePaging() && yDiff > mTouchSlop) {

							// Example with a view height of 1000 and pagingPosition 0: an upward
							// release after 600 pixels moves to 1000, one after 300 scrolls back
							// to 0.
							if (y - mLastTouchY < 0) {
								// swipe up
								if (yDiff < s.getScaledH() / 2) {
									scrollSmooth(0, pagingPosition);
								} else {
									pagingPosition = pagingPosition + s.getScaledH();
									scrollSmooth(0, pagingPosition);
								}
							} else if (y - mLastTouchY > 0) {
								// swipe down
								if (yDiff < s.getScaledH() / 2) {
									scrollSmooth(0, pagingPosition);
								} else {
									pagingPosition = pagingPosition - s.getScaledH();
									scrollSmooth(0, pagingPosition);
								}
							}

						}
						break;
				}

				// The detector's result decides whether the event counts as consumed here; when it
				// returns false, the ScrollView's own touch handling still runs.
				return gestureDetector.onTouchEvent(event);

			}
		};

		setOnTouchListener(gestureTouchListener);
	}

	/**
	 * Starts autoplay media using the movie views tagged in the constructor.
	 */
	public void runAutoPlay() {

		float defaultScale = s.getFullVisibleScale();
		runScrollableAutoPlay(mActivity, s, interactiveContainer, defaultScale);

	}

	/**
	 * Posts the scroll through mHandler, so smoothScrollTo runs after the current touch event has
	 * been handled rather than inside it.
	 */
	private void scrollSmooth(final int distanceX, final int distanceY) {
		TMLog.ed(getClass(), "scrollBy");
		mHandler.post(new Runnable() {
			public void run() {
				smoothScrollTo(distanceX, distanceY);
			}
		});
	}

	/**
	 * Adds one MovieArea per movie, tagged "movie" plus its id, and one web viewer per entry, all
	 * to the given interactive layer.
	 */
	private void checkScrollableContent(TwixlReaderAndroidActivity activity, Scrollable s, RelativeLayout childContainer, float defaultScale) {

		TMLog.ed(ScrollableView.class, "checkScrollableAutoplay");

		// add the movie areas
		for (int j = 0; j < s.getMovies().size(); j++) {
			Movie m = s.getMovies().get(j);
			MovieArea movieArea = new MovieArea(getContext(), m, MovieArea.MovieLayoutType.SCROLLABLE);
			movieArea.setTag("movie" + m.getId());
			childContainer.addView(movieArea);
		}

		// add the web viewers
		for (int j = 0; j < s.getWebviewers().size(); j++) {
			Webviewer wv = s.getWebviewers().get(j);
			addWebViewer(activity, childContainer, wv);
		}
	}

	/**
	 * At most one item autostarts: the first movie marked autoplay, or, when no movie is, the
	 * first sound marked auto, started with its delay.
	 */
	private void runScrollableAutoPlay(TwixlReaderAndroidActivity activity, Scrollable s, RelativeLayout childContainer, float defaultScale) {

		TMLog.ed(ScrollableView.class, "checkScrollableAutoplay");

		boolean autoPlay = false;

		// start the first autoplay movie
		for (int j = 0; j < s.getMovies().size(); j++) {
			if (!autoPlay) {
				Movie m = s.getMovies().get(j);
				if (m.isAutoplay()) {
					autoPlay = true;
					((MovieArea) childContainer.findViewWithTag("movie" + m.getId())).startMovie(false);
				}
			}
		}

		// otherwise start the first autoplay sound
		for (int j = 0; j < s.getSounds().size(); j++) {
			if (!autoPlay) {
				Sound sound = s.getSounds().get(j);
				if (sound.isAuto()) {
					autoPlay = true;
					UISound.createAudio(activity, sound, (int) sound.getDelay());
				}
			}
		}

	}

	/**
	 * Stops every movie of this scrollable except the one with id mid, finding each by its movie
	 * tag.
	 */
	public void stopMovieBecauseSoundStarted(int mid) {

		// stop all other movies
		for (int j = 0; j < s.getMovies().size(); j++) {
			Movie m = s.getMovies().get(j);
			if (m.getId() != mid) {
				((MovieArea) interactiveContainer.findViewWithTag("movie" + m.getId())).stopMovie();
			}

		}

	}

	public void stopAutoPlay() {
	}

	/**
	 * Web viewer bounds are in unscaled page units, multiplied by ReaderApplication.scale and
	 * rounded; x 100 at scale 1.5 gives a left margin of 150.
	 */
	private void addWebViewer(TwixlReaderAndroidActivity activity, RelativeLayout childContainer, Webviewer wv) {
		TMLog.ed(ScrollableView.class, "addWebViewer");

		// calculate bounds
		int webviewerx = (int) Math.round(ReaderApplication.scale * wv.getX());
		int webviewery = (int) Math.round(ReaderApplication.scale * wv.getY());
		int webviewerw = (int) Math.round(ReaderApplication.scale * wv.getW());
		int webviewerh = (int) Math.round(ReaderApplication.scale * wv.getH());

		// define layout
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(webviewerw, webviewerh);
		lp.setMargins(webviewerx, webviewery, 0, 0);

		// add UI panel to screen
		UIWebview tmwv = new UIWebview(activity, wv, childContainer, activity.mCustomViewContainer);

		childContainer.addView(tmwv.getLayout(), lp);

		// The viewer's URL is reported to the activity as an assetLoad message once its view is
		// added.
		activity.sendMessageBack("assetLoad", wv.getUrl());
	}

	private ScrollView scrollview;

	/**
	 * Keeps the edge flags for the touch listener and moves the three-slice window, rendering the
	 * slice that comes into range.
	 */
	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);

		if (y <= 0) {
			hitBorderTop = true;
			mLastTouchY = y;
		} else if (y >= s.getScaledContentH() - s.getScaledH()) {
			hitBorderBottom = true;
			mLastTouchY = y;
		} else {
			hitBorderTop = false;
			hitBorderBottom = false;
		}

		// Any change that is not upward, including no vertical change, goes to the scroll-down
		// branch.
		if (y - oldY < 0) {
			// scroll up
			if (lowImagePosition > 1) {
				// Moving above the window's top threshold renders the slice just before the
				// window, images index lowImagePosition - 2, and shifts both positions and
				// thresholds up by one slice; the three label branches differ only in how they
				// rotate lowImage and highImage.
				if (y < lowImageY) {
					if (highImage == 1) {

						// render first if needed
						if (!imagesRendered.get(lowImagePosition - 2)) {
							imagesRendered.set(lowImagePosition - 2, true);
							ImageView imageview1 = images.get(lowImagePosition - 2);
							if (pdfBased) {
								BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview1, data, opacity);
								task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * (lowImagePosition - 2), pageWidth, SPLIT_HEIGHT);
							} else {
								BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview1, bitmapDecoder, bitmapOptions);
								task.execute(0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth - 1, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 1) - 1);
							}
						}
						// combo change 1 2 3 --> 3 1 2
						// highImage = 1 --> 3
						// lowImage = 3 --> 1
						highImage = 3;
						lowImage = 1;
						lowImagePosition--;
						highImagePosition--;
						lowImageY -= SPLIT_HEIGHT;
						highImageY -= SPLIT_HEIGHT;
					} else if (highImage == 2) {

						// render first if needed
						if (!imagesRendered.get(lowImagePosition - 2)) {
							imagesRendered.set(lowImagePosition - 2, true);
							ImageView imageview2 = images.get(lowImagePosition - 2);
							if (pdfBased) {
								BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview2, data, opacity);
								task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * (lowImagePosition - 2), pageWidth, SPLIT_HEIGHT);
							} else {
								BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview2, bitmapDecoder, bitmapOptions);
								task.execute(0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth - 1, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 1) - 1);
							}
						}

						// combo change 1 2 3 --> 2 3 1
						// highImage = 2 --> 1
						// lowImage = 1 --> 2
						highImage = 1;
						lowImage = 2;
						lowImagePosition--;
						highImagePosition--;
						lowImageY -= SPLIT_HEIGHT;
						highImageY -= SPLIT_HEIGHT;
					} else if (highImage == 3) {

						// render first if needed
						if (!imagesRendered.get(lowImagePosition - 2)) {
							imagesRendered.set(lowImagePosition - 2, true);
							ImageView imageview3 = images.get(lowImagePosition - 2);
							if (pdfBased) {
								BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview3, data, opacity);
								task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * (lowImagePosition - 2), pageWidth, SPLIT_HEIGHT);
							} else {
								BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview3, bitmapDecoder, bitmapOptions);
								task.execute(0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth - 1, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 1) - 1);
							}
						}

						// combo change 1 2 3 --> 1 2 3
						// highImage = 3 --> 2
						// lowImage = 2 --> 3
						highImage = 2;
						lowImage = 3;
						lowImagePosition--;
						highImagePosition--;
						lowImageY -= SPLIT_HEIGHT;
						highImageY -= SPLIT_HEIGHT;
					}

				}
			}
		} else {
			// scroll down
			if (maxImagePosition > highImagePosition) {
				// Moving past highImageY renders the slice just after the window, images index
				// highImagePosition. With SPLIT_HEIGHT 800 and five full slices, scrolling to 801
				// starts slice index 3, the window becomes 2 to 4 and the thresholds become 800
				// and 1600.
				if (y > highImageY) {
					if (lowImage == 1) {

						// render first if needed
						if (!imagesRendered.get(highImagePosition)) {
							imagesRendered.set(highImagePosition, true);
							ImageView imageview1 = images.get(highImagePosition);
							if (pdfBased) {
								BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview1, data, opacity);
								task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * highImagePosition, pageWidth, SPLIT_HEIGHT);
							} else {
								BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview1, bitmapDecoder, bitmapOptions);
								task.execute(0, IMAGE_SPLIT_HEIGHT * highImagePosition, imageWidth - 1, IMAGE_SPLIT_HEIGHT * (highImagePosition + 1) - 1);
							}
						}

						// highImage = 3 --> 1
						// lowImage = 1 --> 2
						highImage = 1;
						lowImage = 2;
						lowImagePosition++;
						highImagePosition++;
						lowImageY += SPLIT_HEIGHT;
						highImageY += SPLIT_HEIGHT;
					} else if (lowImage == 2) {

						// render first if needed
						if (!imagesRendered.get(highImagePosition)) {
							imagesRendered.set(highImagePosition, true);
							ImageView imageview2 = images.get(highImagePosition);

							if (pdfBased) {
								BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview2, data, opacity);
								task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * highImagePosition, pageWidth, SPLIT_HEIGHT);
							} else {
								BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview2, bitmapDecoder, bitmapOptions);
								task.execute(0, IMAGE_SPLIT_HEIGHT * highImagePosition, imageWidth - 1, IMAGE_SPLIT_HEIGHT * (highImagePosition + 1) - 1);
							}

						}

						// highImage = 1 --> 2
						// lowImage = 2 --> 3
						highImage = 2;
						lowImage = 3;
						lowImagePosition++;
						highImagePosition++;
						lowImageY += SPLIT_HEIGHT;
						highImageY += SPLIT_HEIGHT;
					} else if (lowImage == 3) {

						// render first if needed
						if (!imagesRendered.get(highImagePosition)) {
							imagesRendered.set(highImagePosition, true);
							ImageView imageview3 = images.get(highImagePosition);
							if (pdfBased) {
								BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview3, data, opacity);
								task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * highImagePosition, pageWidth, SPLIT_HEIGHT);
							} else {
								BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview3, bitmapDecoder, bitmapOptions);
								task.execute(0, IMAGE_SPLIT_HEIGHT * highImagePosition, imageWidth - 1, IMAGE_SPLIT_HEIGHT * (highImagePosition + 1) - 1);
							}
						}

						// highImage = 2 --> 3
						// lowImage = 3 --> 1
						highImage = 3;
						lowImage = 1;
						lowImagePosition++;
						highImagePosition++;
						lowImageY += SPLIT_HEIGHT;
						highImageY += SPLIT_HEIGHT;
					}

				}
			}
		}
	}

	public void scrollToTop() {
		TMLog.ed(getClass(), "scrollToTop");
		// Posted to run later on the UI thread rather than during the current call.
		post(new Runnable() {
			@Override
			public void run() {
				fullScroll(View.FOCUS_UP);
			}
		});
	}

	public void scrollToBottom() {
		TMLog.ed(getClass(), "scrollToBottom");
		post(new Runnable() {
			@Override
			public void run() {
				fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Drops every slice bitmap, including the remainder, recycles the decoder and clears the
	 * interactive layer.
	 */
	public void cleanUp() {
		TMLog.ed(getClass(), "cleanup");

		for (int i = 0; i < images.size(); i++) {
			if (images.get(i) != null) {
				images.get(i).setImageBitmap(null);
			}
		}

		if (imageviewlatest != null) {
			imageviewlatest.setImageBitmap(null);
		}
		if (bitmapDecoder != null) {
			bitmapDecoder.recycle();
		}

		if (interactiveContainer != null) {
			interactiveContainer.cleanup();
		}

		// Removing the listener stops tap forwarding, gesture handover and paging for this view.
		setOnTouchListener(null);

		System.gc();
	}
}
