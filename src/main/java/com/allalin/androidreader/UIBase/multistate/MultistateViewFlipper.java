/*
 * Shows a sequence of image states in a fixed box on a page by rotating through three reused
 * ImageViews, and layers each state's movies, web views and buttons on top of the shown image.
 * attendMultistate must run first: it stores the model, adds the view to its container and starts
 * an asynchronous load tagged "start". Swipes, actions and a Handler-driven autoplay runnable move
 * through nextMultistateState, previousMultistateState or gotoMultistateState, which rotate the
 * current child, start a load and leave the flip, the indicator update and autoplay rescheduling
 * to postExecute, which branches on the same type strings the loads are started with. The
 * moveAllowed flag lets only one move run at a time. The current slide, current child and
 * fullscreen mode live in view tags, and a double tap switches the same view to a fullscreen
 * overlay and back.
 */
package com.allalin.androidreader.UIBase.multistate;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.CloseableUIView;
import com.allalin.androidreader.UIBase.UIButton;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.longpage.LongpageInteractiveContainer;
import com.allalin.androidreader.UIBase.longpage.LongpageScrollview;
import com.allalin.androidreader.UIBase.movie.MovieArea;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.bitmap.DrawableLoadImageMultistateWorkerTask;
import com.allalin.androidreader.bitmap.DrawableLoadPdfToImageMultistateWorkerTask;
import com.allalin.androidreader.core.PageInteractiveContent;
import com.allalin.androidreader.core.ProgressHUD;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.State;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Webviewer;

import java.util.Locale;

/**
 * The children and layers found by id (zero, one, two and the three interactive layers) are not
 * created in this class, so they must already be in the view when its methods run.
 */
public class MultistateViewFlipper extends ViewFlipper {

  /**
   * Combined with the multistate id, this gives the tag of the fullscreen close button, so
   * goToNormaleModeMultistate can find and remove the one this instance added.
   */
  public static String CLOSE_BUTTON_TAG_PREFIX = "multistateCloseButton";
  
  private TwixlReaderAndroidActivity activity;
  private Multistate ms;
  /**
   * Self-reference set in attendMultistate; the gesture listener and tapCheck read it, so they
   * must not run before that call.
   */
  private MultistateViewFlipper vf;
  /**
   * Posts the autoplay runnable on the looper of the thread that built the view; the fullscreen
   * switches, stopAutoPlay and cleanUp remove pending posts so a stale step cannot fire.
   */
  private Handler refresh = new Handler();
  private Runnable runnable;
  /**
   * Timer from the latest disableViewflipperOnAnimation call, kept so cleanUp can cancel it.
   */
  private CountDownTimer cdt;
  /**
   * Gate for moves: each move method clears it on entry and does nothing while it is false, so
   * only one load and transition runs at a time.
   */
  private boolean moveAllowed;
  /**
   * Copied once from the model in attendMultistate; onFling ignores swipes unless this and
   * moveAllowed are both true.
   */
  private boolean swipeAllowed;
  /**
   * Set by runAutoPlay and cleared by stopAutoPlay; it lets postExecute("start") resume an
   * autoplay that was requested before the first image finished loading.
   */
  private boolean autoplayTriggered;
  /**
   * Set when the first load reports "start"; until then runAutoPlay neither unlocks moves nor
   * schedules steps.
   */
  private boolean preloadingFinished;
  private RelativeLayout interactiveContainer;
  private ScrollView scrollview;
  /**
   * Height of the dot bar in pixels, 36 density-independent pixels; at density 2 this is 72.
   */
  private int indicatorBarHeight;
  /**
   * Four times the platform touch slop; a vertical drag longer than this hands the touch back to
   * the page scroll view.
   */
  private int mTouchSlop;
  /**
   * Y of the last accepted down event, the reference for the vertical drag test in onTouchEvent.
   */
  private float startTouchY;
  private GestureDetector mDetector;

  // values for swiping
  private int minSwipeDistance = 30;

  // values for longpage scrollview
  private int longpageScrollY = 0;

  // values for full screen mode
  private int width = (int) ReaderApplication.width;
  /**
   * Screen size captured when the instance is created; used as the flipper size in fullscreen.
   */
  private int height = (int) ReaderApplication.height;

  public MultistateViewFlipper(Context context, AttributeSet attrs) {
	super(context, attrs);
	// mListener is a field initializer, which Java runs after super() and before this line, so it
	// is already set here.
	mDetector = new GestureDetector(context, mListener);
  }

  public MultistateViewFlipper(Context context) {
	super(context);
	mDetector = new GestureDetector(context, mListener);
  }

  /**
   * Turns gestures into multistate actions; the callbacks read ms and activity, which only
   * attendMultistate sets.
   */
  private GestureDetector.SimpleOnGestureListener mListener = new GestureDetector.SimpleOnGestureListener() {
	@Override
	public boolean onDoubleTap(MotionEvent e) {
	  TMLog.ed(getClass(), "onDoubleTap");
	  // A double tap toggles fullscreen only when the model allows it; the gesture is consumed
	  // either way.
	  if (!ms.isShowFullscreen()) {
		// fullscreen modus niet toegestaan
		TMLog.d(getClass(), "No fullscreen allowed");
	  } else {
		ScrollView scrollview = activity.getScrollView(ReaderApplication.currentArticle);

		// These indices come from view tags that the move methods keep current, so the image shown
		// now is the one that gets the fullscreen picture.
		final int currentIndex = (Integer) vf.getTag(R.id.currentslide);
		final int currentView = (Integer) vf.getTag(R.id.currentview);
		final ImageView ivzero = (ImageView) vf.findViewById(R.id.zero);
		final ImageView ivone = (ImageView) vf.findViewById(R.id.one);
		final ImageView ivtwo = (ImageView) vf.findViewById(R.id.two);

		// The fullscreen flag is a view tag, set false in attendMultistate and toggled here and in
		// goToNormaleModeMultistate.
		if (((Boolean) vf.getTag(R.id.multistatefullscreen)).booleanValue()) {
		  // zit in fullscreen modus, dus normaliseren
		  goToNormaleModeMultistate(activity, interactiveContainer, ivzero, ivone, ivtwo, currentIndex, currentView);
		} else {
		  // normale modus naar fullscreen
		  moveAllowed = false;
		  // Autoplay pauses while switching; the HUD shown next is dismissed by postExecute for
		  // the "goFullOrNormal" type used by the loads below.
		  refresh.removeCallbacks(runnable);
		  ProgressHUD.showMessage(getResources().getString(R.string.loading), getContext());

		  int verticalOffset = 0;
		  // On a long page the overlay must start at the current scroll position to cover what is
		  // on screen; other scroll views add no offset.
		  if (scrollview instanceof LongpageScrollview) {
			LongpageScrollview lpScrollView = (LongpageScrollview) scrollview;
			verticalOffset = verticalOffset + lpScrollView.getScrollY();
		  }

		  // Recording fullscreen on the activity lets onDown keep touches even when the model
		  // disallows user interaction.
		  vf.setTag(R.id.multistatefullscreen, true);
		  activity.isMultistateFullscreen = true;
		  activity.currentFullscreenVF = vf;

		  State current_state = ms.getStates().get(currentIndex);

		  double screenWidth = ReaderApplication.width;
		  double screenHeight = ReaderApplication.height;
		  // Fits the box to the screen while keeping its aspect ratio. Example: screen 1280 by
		  // 800, box 400 by 300 at page scale 2 gives scales 1.6 and 1.333; the smaller wins, so
		  // the full image is 1066 by 800.
		  double horizontalScale = screenWidth / (ms.getW() * ReaderApplication.scale);
		  double verticalScale = screenHeight / (ms.getH() * ReaderApplication.scale);
		  double scale = Math.min(horizontalScale, verticalScale);
		  int fullWidth = (int) (ms.getW() * scale * ReaderApplication.scale);
		  int fullHeight = (int) (ms.getH() * scale * ReaderApplication.scale);

		  // image views take the full screen size
		  RelativeLayout.LayoutParams fullivlp = new RelativeLayout.LayoutParams((int) screenWidth,
			  (int) screenHeight);

		  // FIT_CENTER letterboxes the fitted image inside the screen-sized view, and the
		  // background colour set below shows around it.
		  ivzero.setScaleType(ImageView.ScaleType.FIT_CENTER);
		  ivzero.setLayoutParams(fullivlp);

		  ivone.setScaleType(ImageView.ScaleType.FIT_CENTER);
		  ivone.setLayoutParams(fullivlp);

		  ivtwo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		  ivtwo.setLayoutParams(fullivlp);

		  // Only the currently displayed child gets the state's full file: the PDF branch renders
		  // the page and the other loads an image file, both at the fitted size.
		  if (currentView == 0) {
			if (current_state.getFull().endsWith(".pdf")) {

			  DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(ivzero, 0,
				  fullWidth, fullHeight, true, vf, "goFullOrNormal");
			  task.execute(current_state.getFull());
			} else {
			  DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(ivzero, 0, fullWidth, fullHeight, true,
				  vf, "goFullOrNormal");
			  task.execute(current_state.getFull());
			}
		  } else if (currentView == 1) {
			if (current_state.getFull().endsWith(".pdf")) {
			  DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(ivone, 0, fullWidth,
				  fullHeight, true, vf, "goFullOrNormal");
			  task.execute(current_state.getFull());
			} else {
			  DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(ivone, 0, fullWidth, fullHeight, true,
				  vf, "goFullOrNormal");
			  task.execute(current_state.getFull());
			}
		  } else {

			if (current_state.getFull().endsWith(".pdf")) {

			  DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(ivtwo, 0, fullWidth,
				  fullHeight, true, vf, "goFullOrNormal");
			  task.execute(current_state.getFull());
			} else {

			  DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(ivtwo, 0, fullWidth, fullHeight, true,
				  vf, "goFullOrNormal");
			  task.execute(current_state.getFull());
			}
		  }

		  // Rotation is locked so the fitted sizes stay valid; goToNormaleModeMultistate resets
		  // the orientation sensor.
		  Util.lockRotation(activity);
		  RelativeLayout.LayoutParams fulllp = new RelativeLayout.LayoutParams(width, height);
		  // Sized to the whole screen and shifted down by the long-page scroll offset so it lines
		  // up with the visible area.
		  fulllp.setMargins(0, verticalOffset, 0, 0);
		  vf.setLayoutParams(fulllp);
		  vf.setBackgroundColor(Util.getColorFromStringWithOpacity(ms.getFullScreenBackgroundColor(), 1.0));

		  // Brought to front so the overlay draws above the other content in the container.
		  interactiveContainer.bringChildToFront(vf);

		  // close button toevoegen
		  ImageView closeButton = new CloseableUIView(activity, 0, 0, (int) ReaderApplication.width,
			  (int) ReaderApplication.height, verticalOffset);
		  // Tagged per multistate so goToNormaleModeMultistate removes only this instance's close
		  // button.
		  closeButton.setTag(CLOSE_BUTTON_TAG_PREFIX + String.valueOf(ms.getId()));
		  closeButton.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
		      // Reads the current slide and child from the tags at click time, since the user may
		      // have swiped while in fullscreen.
		      goToNormaleModeMultistate(activity, interactiveContainer, ivzero, ivone, ivtwo, (Integer) vf.getTag(R.id.currentslide),
			  (Integer) vf.getTag(R.id.currentview));
		    }
		  });
		  // Added after the flipper, so it sits above it, sized to the screen and shifted by the
		  // same scroll offset.
		  interactiveContainer.addView(closeButton);

		  if (ms.isShowScrollViewIndicator()) {
			// The bar was tagged with this view id in showMultistateIndicatorBar.
			RelativeLayout indicator = (RelativeLayout) interactiveContainer.findViewWithTag("multistate" + vf.getId());
			RelativeLayout.LayoutParams indicatorlp = new RelativeLayout.LayoutParams(fullWidth, indicatorBarHeight);
			// Pins the indicator bar to the bottom of the screen, shifted by the long-page scroll offset.
			indicatorlp.setMargins(0, height - indicatorBarHeight + verticalOffset, 0, 0);
			indicator.setLayoutParams(indicatorlp);
			interactiveContainer.bringChildToFront(indicator);
		  }

		}
	  }
	  return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
	  TMLog.ed(getClass(), "onSingleTapConfirmed ");
	  // Converts the tap from this view's coordinates to page coordinates: page offset plus the
	  // multistate's scaled position. Example: offset 0, scale 2, box at x 50 and a tap at x 10
	  // give 110.
	  double scale = ReaderApplication.scale;
	  activity.tapCheck(ReaderApplication.offsetX + e.getX() + (ms.getX() * scale), ReaderApplication.offsetY + e.getY()
		  + (ms.getY() * scale));
	  return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {

	  if (activity != null) {

		// Touches are claimed only in fullscreen or when the model allows interaction; returning
		// false here makes onTouchEvent return false for the down event, so Android sends the view
		// no more of that gesture.
		if (activity.isMultistateFullscreen || ms.isUserInteractionAllowed()) {

		  ScrollView scrollview = activity.getScrollView(ReaderApplication.currentArticle);
		  if (scrollview != null) {
			// Keeps the page scroll view from stealing the gesture so horizontal swipes reach the
			// flipper; onTouchEvent undoes this once the drag turns clearly vertical.
			scrollview.requestDisallowInterceptTouchEvent(true);
		  }
		} else {
		  return false;
		}
	  }

	  startTouchY = e.getY();
	  return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	  TMLog.ed(getClass(), "onFling");
	  // Flings count only when swiping is allowed and no move is in progress.
	  if (swipeAllowed && moveAllowed) {

		float horizontalSwipedistance = e2.getX() - e1.getX();
		float verticalSwipeDistance = e2.getY() - e1.getY();

		// A fling is horizontal when its x distance is at least its y distance; vertical flings
		// are left to the scroll view. Example: dx -80 and dy 30 is horizontal.
		boolean verticalMove = Math.abs(horizontalSwipedistance) < Math.abs(verticalSwipeDistance);

		if (!verticalMove) {
		  doHorizontalMove(horizontalSwipedistance);
		}
	  }
	  return true;
	}
  };

  /**
   * Sets up this view flipper for the given multistate and adds it to the container.
   * 
   * @param activity
   *          our activty.
   * @param ms
   *          model containing properties
   * @param interactiveContainer
   *          container the view flipper is added to
   */
  public void attendMultistate(TwixlReaderAndroidActivity activity, Multistate ms, RelativeLayout interactiveContainer) {
	TMLog.ed(MultistateViewFlipper.class, "attendMultistate " + ms.getId());

	this.ms = ms;
	this.interactiveContainer = interactiveContainer;
	this.activity = activity;
	this.vf = this;
	indicatorBarHeight = (int) (36 * ReaderApplication.screenDensity);
	scrollview = activity.getScrollView(ReaderApplication.currentArticle);
	mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop() * 4;

	// The view id is the model id; both the indicator tag and the close button tag are built from
	// it.
	setId(ms.getId());

	if (PlistProperties.showInteractiveElements()) {
	  // Semi-transparent yellow tint while the plist setting for showing interactive elements is
	  // on.
	  setBackgroundColor(Color.argb(125, 255, 255, 0));
	}

	swipeAllowed = ms.isUserInteractionAllowed();
	// Moves stay locked until the first image has loaded.
	moveAllowed = false;
	autoplayTriggered = false;
	preloadingFinished = false;

	// The activity and the model are also stored as tags, where checkForNestedContent and
	// runNestedAutoplay read them.
	setTag(R.id.multistateactivity, activity);

	// bepaal initslide
	int initialslide = 0;
	// Finds the initial state by case-insensitive name; the loop does not stop early, so with
	// duplicate names the last match wins, and with no match the first state is used.
	for (int i = 0; i < ms.getStates().size(); i++) {
	  State s = ms.getStates().get(i);
	  String initialms = ms.getInitialSlide();
	  if (s.getName().equalsIgnoreCase(initialms)) {
		initialslide = i;
	  }
	}

	setTag(R.id.currentslide, initialslide);

	ImageView ivzero = (ImageView) findViewById(R.id.zero);
	ImageView ivone = (ImageView) findViewById(R.id.one);
	ImageView ivtwo = (ImageView) findViewById(R.id.two);

	// Page-to-screen box: position rounded up and clamped at 0, size rounded. Example: scale 1.5
	// and x 10.2 give ceil(15.3) = 16; w 201 gives round(301.5) = 302.
	int x = (int) Math.max(0, Math.ceil(ReaderApplication.scale * ms.getX()));
	int y = (int) Math.max(0, Math.ceil(ReaderApplication.scale * ms.getY()));

	int w = (int) Math.round(ReaderApplication.scale * ms.getW());
	int h = (int) Math.round(ReaderApplication.scale * ms.getH());

	State current_state = ms.getStates().get((Integer) getTag(R.id.currentslide));
	// Index 0 loads into child zero and any other index into child one; the choice is written to
	// the currentview tag, which every later rotation starts from.
	if (initialslide == 0) {

	  // PDF states are rendered at the model's scaled size, other files at the model's raw width
	  // and height; the "start" type is what postExecute uses to unlock moves.
	  if (current_state.getFile().endsWith(".pdf")) {

		DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(ivzero, 0, ms.getScaledW(),
			ms.getScaledH(), true, vf, "start");
		task.execute(current_state.getFile());
	  } else {

		DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(ivzero, 0, ms.getW(), ms.getH(), true, vf,
			"start");
		task.execute(current_state.getFile());
	  }
	  // The image view's tag holds the file path; nested content and taps find the matching state
	  // by comparing it with each state's file and full paths.
	  ivzero.setTag(current_state.getFile());
	  setTag(R.id.currentview, 0);
	  setDisplayedChild(0);
	} else {

	  if (current_state.getFile().endsWith(".pdf")) {

		DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(ivone, 0, ms.getScaledW(),
			ms.getScaledH(), true, vf, "start");
		task.execute(current_state.getFile());
	  } else {

		DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(ivone, 0, ms.getW(), ms.getH(), true, vf,
			"start");
		task.execute(current_state.getFile());
	  }
	  ivone.setTag(current_state.getFile());

	  setDisplayedChild(1);
	  setTag(R.id.currentview, 1);
	}

	// All three children share one size, so any of them can take the next state.
	RelativeLayout.LayoutParams ivslp = new RelativeLayout.LayoutParams(w, h);
	ivzero.setLayoutParams(ivslp);
	ivone.setLayoutParams(ivslp);
	ivtwo.setLayoutParams(ivslp);

	setTag(R.id.multistatefullscreen, false);

	// The container's tag picks the layout rule the activity applies to the flipper's position.
	boolean defaultPage = interactiveContainer.getTag().equals("default");
	RelativeLayout.LayoutParams lpvf = activity.getRelativeParam(x, y, w, h, defaultPage);

	setTag(R.id.multistate, ms);
	setLayoutParams(lpvf);
	interactiveContainer.addView(this);

	// The dot bar is a sibling in the container, not a child, so it is added after the flipper and
	// draws above it.
	if (ms.isShowScrollViewIndicator()) {
	  final RelativeLayout indicator = new RelativeLayout(activity);

	  RelativeLayout.LayoutParams lpindicator = showMultistateIndicatorBar(activity, (int) ReaderApplication.height, initialslide,
		  indicator, defaultPage);
	  interactiveContainer.addView(indicator, lpindicator);
	}

	// Builds the movies, web views and buttons of the initial state right away.
	checkForNestedContent();

	// Each autoplay step advances one state as a timer move; runAutoPlay and postExecute post it,
	// so they depend on this assignment.
	runnable = new Runnable() {
	  @Override
	  public void run() {
		nextMultistateState(null, true, true, true);
	  }
	};
  }

  /**
   * Nested autoplay media start only on the first trigger after a stop; if the first load has not
   * finished, only the trigger is remembered and postExecute("start") calls this again.
   */
  public void runAutoPlay() {
	if (!autoplayTriggered) {
	  runNestedAutoplay();
	}
	autoplayTriggered = true;

	if (ms.isAutoPlay() && preloadingFinished) {
	  moveAllowed = true;
	  // The first step waits for the model delay plus one interval. Example: delay 1000 ms and
	  // interval 3000 ms put the first flip at 4 s.
	  refresh.postDelayed(runnable, ms.getDelay() + ms.getInterval());
	} else {
	  // Without autoplay, finished preloading just unlocks manual moves.
	  if (preloadingFinished) {
		moveAllowed = true;
	  }
	}
  }

  /**
   * Clearing autoplayTriggered lets the next runAutoPlay restart nested media; removeCallbacks
   * drops any step already scheduled.
   */
  public void stopAutoPlay() {
	moveAllowed = false;
	autoplayTriggered = false;
	refresh.removeCallbacks(runnable);
  }

  /**
   * Builds one dot per state inside the given bar and returns layout params that place the bar
   * along the bottom edge of the box; the caller adds the bar to the container.
   */
  private RelativeLayout.LayoutParams showMultistateIndicatorBar(TwixlReaderAndroidActivity activity, final int height,
	  int initialslide, RelativeLayout indicator, boolean defaultPage) {
	TMLog.ed(MultistateViewFlipper.class, "showMultistateIndicatorBar");

	double opacity = ms.getScrollViewIndicatorOpacity();
	String activecolor = ms.getScrollViewIndicatorActiveColor();
	String inactivecolor = ms.getScrollViewIndicatorInactiveColor();
	String backgroundcolor = ms.getScrollViewIndicatorBackgroundColor();
	// Dot diameter of 7 dp; at density 2 a dot is 14 pixels.
	int dotsDiameter = (int) (7 * ReaderApplication.screenDensity);

	indicator.setBackgroundColor(Util.getColorFromStringWithOpacity(backgroundcolor, opacity));
	indicator.setGravity(Gravity.CENTER_HORIZONTAL);
	// moveMultistateIndicator and the fullscreen code find the bar again by this tag.
	indicator.setTag("multistate" + this.getId());

	int x = (int) Math.max(0, Math.ceil(ReaderApplication.scale * ms.getX()));
	int y = (int) Math.max(0, Math.ceil(ReaderApplication.scale * ms.getY()));

	int w = (int) Math.round(ReaderApplication.scale * ms.getW());
	int h = (int) Math.round(ReaderApplication.scale * ms.getH());

	RelativeLayout.LayoutParams lpindicator = new RelativeLayout.LayoutParams(w, indicatorBarHeight);
	// The top margin puts the bar's bottom on the box's bottom edge. Example: y 100, h 400 and a
	// bar of 72 give 428.
	lpindicator.setMargins(x, y + h - indicatorBarHeight, 0, 0);

	for (int i = 0; i < ms.getStates().size(); i++) {

	  ImageView dotiv = new ImageView(activity);
	  dotiv.setLayerType(View.LAYER_TYPE_NONE, null);

	  ShapeDrawable dot = new ShapeDrawable(new OvalShape());
	  if (i == initialslide) {
		dot.getPaint().setColor(Util.getColorFromStringWithOpacity(activecolor, 1.0));
	  } else {
		dot.getPaint().setColor(Util.getColorFromStringWithOpacity(inactivecolor, 1.0));
	  }

	  dot.setIntrinsicHeight(dotsDiameter);
	  dot.setIntrinsicWidth(dotsDiameter);
	  dotiv.setImageDrawable(dot);

	  RelativeLayout.LayoutParams lpiv = new RelativeLayout.LayoutParams(dotsDiameter, dotsDiameter);
	  // Dots sit two diameters apart from the left and are centred vertically. Example at density
	  // 2: diameter 14 in a 72 bar puts the third dot (i 2) at left 56 and top 36 - 7 = 29.
	  lpiv.setMargins(i * (2 * dotsDiameter), (indicatorBarHeight / 2) - (dotsDiameter / 2), 5, 5);
	  indicator.addView(dotiv, lpiv);
	}
	return lpindicator;
  }

  /**
   * Builds the in or out animation for one flip; width is the screen width in fullscreen and the
   * scaled box width otherwise, and it sets both the push distance and the flip pivot.
   */
  public Animation getAnimation(String transitionStyle, boolean isIn, boolean fromLeftToRight, boolean isFullscreen) {
	TMLog.ed(MultistateViewFlipper.class, "getAnimation");

	Animation animation = null;
	int width;

	if (isFullscreen) {
	  width = (int) ReaderApplication.width;
	} else {
	  width = (int) (ReaderApplication.scale * ms.getW());
	}

	if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("crossfade")) {
	  if (isIn) {
		animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setInterpolator(new AccelerateInterpolator());
	  } else {
		animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setInterpolator(new AccelerateInterpolator());
	  }
	} else if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("curl")) {
	  // curl falls back to flip
	  animation = getAnimation("flip", isIn, fromLeftToRight, isFullscreen);
	} else if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("flip")) {
	  if (isIn) {
		// Flip squeezes the outgoing view horizontally to zero around its centre and grows the
		// incoming one back; the incoming half starts after half the duration, so together they
		// fill one transition.
		animation = new ScaleAnimation(0, 1.0f, 1.0f, 1.0f, width / 2, 1.0f);
		animation.setStartOffset(ms.getTransitionDuration() / 2);
	  } else {
		animation = new ScaleAnimation(1.0f, 0, 1.0f, 1.0f, width / 2, 1.0f);
	  }
	} else if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("push")) {
	  if (isIn) {
		if (fromLeftToRight) {
		  // fromLeftToRight true makes the new view enter from the left and the old one leave to
		  // the right; postExecute passes true only for previous.
		  animation = new TranslateAnimation(-width, 0, 0, 0);
		} else {
		  animation = new TranslateAnimation(width, 0, 0, 0);
		}
	  } else {
		if (fromLeftToRight) {
		  animation = new TranslateAnimation(0, width, 0, 0);
		} else {
		  animation = new TranslateAnimation(0, -width, 0, 0);
		}
	  }
	} else if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("none")) {
	  // Both none and unknown styles get an identity alpha so a non-null animation is always
	  // returned; only none also gets duration 0 below.
	  animation = new AlphaAnimation(1.0f, 1.0f);
	} else {
	  animation = new AlphaAnimation(1.0f, 1.0f);
	}

	// Flip halves each part, crossfade keeps the full duration for the fade-out and halves the
	// fade-in, push uses the full duration. Example with 600 ms: flip out runs 0 to 300 and in 300
	// to 600; crossfade out lasts 600 and in 300.
	if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("flip")) {
	  animation.setDuration(ms.getTransitionDuration() / 2);
	} else {
	  animation.setDuration(ms.getTransitionDuration());
	}
	if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("crossfade") && isIn) {
	  animation.setDuration(ms.getTransitionDuration() / 2);
	}
	if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("none")) {
	  animation.setDuration(0);
	}
	return animation;
  }

  /**
   * Finishes a load started with the given type: "start" unlocks the flipper, the move types run
   * the flip and indicator update, and every other type reopens moves, dismisses the progress HUD
   * and reschedules autoplay.
   */
  public void postExecute(String type) {
	TMLog.ed(MultistateViewFlipper.class, "postExecute");

	if (type.equals("start")) {

	  preloadingFinished = true;
	  moveAllowed = true;

	  // Resumes an autoplay that runAutoPlay recorded before loading ended.
	  if (autoplayTriggered) {
		runAutoPlay();
	  }
	} else {
	  if (type.equals("next") || type.equals("goto")) {

		Animation out = null;
		Animation in = null;

		// next and goto both slide the new state in from the right.
		switch (type) {
		case "next":
		  in = this.getAnimation(ms.getTransitionStyle(), true, false, ((Boolean) getTag(R.id.multistatefullscreen)).booleanValue());
		  out = this.getAnimation(ms.getTransitionStyle(), false, false, ((Boolean) getTag(R.id.multistatefullscreen)).booleanValue());
		  break;
		case "goto":
		  in = this.getAnimation(ms.getTransitionStyle(), true, false, ((Boolean) getTag(R.id.multistatefullscreen)).booleanValue());
		  out = this.getAnimation(ms.getTransitionStyle(), false, false, ((Boolean) getTag(R.id.multistatefullscreen)).booleanValue());
		  break;
		}

		setInAnimation(in);
		setOutAnimation(out);
		// showNext advances the displayed child by one, the same zero, one, two, zero rotation
		// already written to the currentview tag.
		showNext();

		// With an animation, nested content is built only when it ends; without one it is built
		// now and its autoplay media started.
		if (!ms.getTransitionStyle().equals("none")) {
		  disableViewflipperOnAnimation();
		} else {
		  checkForNestedContent();
		  runNestedAutoplay();
		}

		if (ms.isShowScrollViewIndicator()) {
		  moveMultistateIndicator((Integer) getTag(R.id.currentslide));
		}
	  } else if (type.equals("previous")) {

		setInAnimation(this.getAnimation(ms.getTransitionStyle(), true, true, ((Boolean) getTag(R.id.multistatefullscreen))
			.booleanValue()));
		setOutAnimation(this.getAnimation(ms.getTransitionStyle(), false, true, ((Boolean) getTag(R.id.multistatefullscreen))
			.booleanValue()));
		// showPrevious steps back, matching the zero, two, one rotation of
		// previousMultistateState.
		showPrevious();

		if (!ms.getTransitionStyle().equals("none")) {
		  disableViewflipperOnAnimation();
		} else {
		  checkForNestedContent();
		  runNestedAutoplay();
		}

		if (ms.isShowScrollViewIndicator()) {
		  moveMultistateIndicator((Integer) getTag(R.id.currentslide));
		}
	  }

	  // Also reached for "goFullOrNormal", which changes only size and so needs no flip or
	  // indicator update.
	  moveAllowed = true;

	  ProgressHUD.dismiss();

	  if (ms.isAutoPlay()) {
		boolean restartHandler = true;

		// Autoplay stops on the last state unless the model loops. Example: 5 states with
		// currentslide 4 and loop off post no step. Otherwise the next step waits interval plus
		// transition duration.
		if (Integer.parseInt(getTag(R.id.currentslide).toString()) == ms.getStates().size() - 1) {
		  if (!ms.isLoop()) {
			restartHandler = false;
		  }
		}

		if (restartHandler) {
		  refresh.postDelayed(runnable, ms.getInterval() + ms.getTransitionDuration());
		}
	  }

	}
  }

  /**
   * Stops the movies of the state in the current child and empties that child's interactive layer;
   * the move methods call it before rotating, so it clears the view being left.
   */
  private void clearNestedInteractivities() {
	TMLog.ed(MultistateViewFlipper.class, "clearNestedInteractivities");

	final int currentView = (Integer) getTag(R.id.currentview);

	RelativeLayout rl;
	String state;
	if (currentView == 0) {
	  rl = (RelativeLayout) findViewById(R.id.llzerointeractive);
	  state = (String) findViewById(R.id.zero).getTag();
	} else if (currentView == 1) {
	  rl = (RelativeLayout) findViewById(R.id.lloneinteractive);
	  state = (String) findViewById(R.id.one).getTag();
	} else {
	  rl = (RelativeLayout) findViewById(R.id.lltwointeractive);
	  state = (String) findViewById(R.id.two).getTag();
	}

	int multistatesize = ms.getStates().size();
	for (int i = 0; i < multistatesize; i++) {

	  State s = ms.getStates().get(i);
	  // A child shows either a state's normal or full file, so both paths are compared.
	  if (s.getFile().equals(state) || s.getFull().equals(state)) {
		for (int j = 0; j < s.getMovies().size(); j++) {
		  Movie m = s.getMovies().get(j);
		  MovieArea movieArea = (MovieArea) rl.findViewWithTag("movie" + m.getId());
		  if (movieArea != null) {
			movieArea.stopMovie();
		  }
		}
	  }
	}
	// Every nested view goes, including web views and buttons, which get no separate stop step
	// here.
	rl.removeAllViews();
  }

  /**
   * Fills the current child's interactive layer with the movies, web views and buttons of the
   * state it shows, each placed at its page position times the scale; it reads the model and
   * activity from tags and does nothing while the model tag is unset.
   */
  public void checkForNestedContent() {
	TMLog.ed(MultistateViewFlipper.class, "checkForNestedContent");

	final int currentView = (Integer) getTag(R.id.currentview);
	final TwixlReaderAndroidActivity activity = (TwixlReaderAndroidActivity) getTag(R.id.multistateactivity);
	final Multistate ms = (Multistate) getTag(R.id.multistate);

	final String state;
	// Here only child two is tested by number and anything else falls back to one, while
	// clearNestedInteractivities falls back to two; for 0, 1 and 2 both pick the same child.
	if (currentView == 0) {
	  state = (String) findViewById(R.id.zero).getTag();
	} else if (currentView == 2) {
	  state = (String) findViewById(R.id.two).getTag();
	} else {
	  state = (String) findViewById(R.id.one).getTag();
	}

	if (ms != null) {

	  int multistatesize = ms.getStates().size();
	  for (int i = 0; i < multistatesize; i++) {

		State s = ms.getStates().get(i);
		if (s.getFile().equals(state) || s.getFull().equals(state)) {

		  RelativeLayout rl;
		  if (currentView == 0) {
			rl = (RelativeLayout) findViewById(R.id.llzerointeractive);
		  } else if (currentView == 1) {
			rl = (RelativeLayout) findViewById(R.id.lloneinteractive);
		  } else {
			rl = (RelativeLayout) findViewById(R.id.lltwointeractive);
		  }

		  for (int j = 0; j < s.getMovies().size(); j++) {
			Movie m = s.getMovies().get(j);
			// Movie areas are tagged with the movie id so clearNestedInteractivities,
			// runNestedAutoplay and tapCheck can find them.
			final MovieArea movieArea = new MovieArea(getContext(), m, MovieArea.MovieLayoutType.MULTISTATE);
			movieArea.setTag("movie" + m.getId());
			rl.addView(movieArea);
		  }

		  for (int j = 0; j < s.getWebviewers().size(); j++) {
			Webviewer w = s.getWebviewers().get(j);

			// Example: scale 1.5 and x 101 give round(151.5) = 152.
			int webviewerx = (int) Math.round(ReaderApplication.scale * w.getX());
			int webviewery = (int) Math.round(ReaderApplication.scale * w.getY());
			int webviewerw = (int) Math.round(ReaderApplication.scale * w.getW());
			int webviewerh = (int) Math.round(ReaderApplication.scale * w.getH());

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(webviewerw, webviewerh);
			lp.setMargins(webviewerx, webviewery, 0, 0);
			rl.addView(new UIWebview(activity, w, rl, activity.mCustomViewContainer).getLayout(), lp);
			// Each web view URL and each button image is reported to the activity as an asset
			// load.
			activity.sendMessageBack("assetLoad", s.getWebviewers().get(j).getUrl());
		  }

		  for (int j = 0; j < s.getButtons().size(); j++) {
			TMButton b = s.getButtons().get(j);
			UIButton btn = new UIButton(activity, b);

			int buttonx = (int) Math.round(ReaderApplication.scale * b.getX());
			int buttony = (int) Math.round(ReaderApplication.scale * b.getY());

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(b.getScaledW(), b.getScaledH());
			layoutParams.setMargins(buttonx, buttony, 0, 0);
			rl.addView(btn, layoutParams);
			activity.sendMessageBack("assetLoad", b.getNormal());
		  }
		}
	  }
	}
  }

  /**
   * Starts at most one automatic item for the shown state: the first autoplay movie, else the
   * first auto sound; the shared flag blocks sounds once a movie has started.
   */
  private void runNestedAutoplay() {
	TMLog.ed(MultistateViewFlipper.class, "checkForNestedContent");

	final int currentView = (Integer) getTag(R.id.currentview);
	final Multistate ms = (Multistate) getTag(R.id.multistate);

	final String state;
	if (currentView == 0) {
	  state = (String) findViewById(R.id.zero).getTag();
	} else if (currentView == 2) {
	  state = (String) findViewById(R.id.two).getTag();
	} else {
	  state = (String) findViewById(R.id.one).getTag();
	}

	if (ms != null) {

	  int multistatesize = ms.getStates().size();
	  for (int i = 0; i < multistatesize; i++) {

		State s = ms.getStates().get(i);
		if (s.getFile().equals(state) || s.getFull().equals(state)) {

		  boolean autoPlay = false;

		  for (int j = 0; j < s.getMovies().size(); j++) {
			if (!autoPlay) {
			  Movie m = ms.getStates().get(i).getMovies().get(j);
			  if (m.isAutoplay()) {
				autoPlay = true;
				// Looked up through the page container, which holds this flipper and so its
				// layers; the area must already exist, so checkForNestedContent has to run first.
				MovieArea movieArea = (MovieArea) interactiveContainer.findViewWithTag("movie" + m.getId());
				movieArea.startMovie(false);
			  }
			}
		  }

		  for (int j = 0; j < s.getSounds().size(); j++) {
			if (!autoPlay) {
			  Sound sound = s.getSounds().get(j);
			  if (sound.isAuto()) {
				autoPlay = true;
				// The sound's own delay is passed, unlike a tapped sound, which starts with delay
				// 0.
				UISound.createAudio(activity, sound, (int) sound.getDelay());
			  }
			}
		  }
		}
	  }
	}
  }

  /**
   * Stops every movie of the shown state except the one whose id is mid.
   */
  public void stopMovieBecauseSoundStarted(int mid) {

	int currentView = (Integer) getTag(R.id.currentview);
	int multistatesize = this.ms.getStates().size();

	final Multistate ms = (Multistate) getTag(R.id.multistate);

	final String state;
	if (currentView == 0) {
	  state = (String) findViewById(R.id.zero).getTag();
	} else if (currentView == 2) {
	  state = (String) findViewById(R.id.two).getTag();
	} else {
	  state = (String) findViewById(R.id.one).getTag();
	}

	for (int i = 0; i < multistatesize; i++) {
	  State s = ms.getStates().get(i);
	  if (s.getFile().equals(state) || s.getFull().equals(state)) {
		for (int j = 0; j < s.getMovies().size(); j++) {
		  Movie m = s.getMovies().get(j);

		  if (m.getId() != mid) {
			MovieArea movieArea = (MovieArea) interactiveContainer.findViewWithTag("movie" + m.getId());
			if (movieArea != null) {
			  movieArea.stopMovie();
			}
		  }
		}
	  }
	}
  }

  /**
   * Jumps to the state whose name matches the action's slide, case-insensitive; with no match it
   * goes to state 0. It always rotates forward and loads the normal file, and the "goto" type
   * makes postExecute slide it in like next.
   */
  public void gotoMultistateState(Action a) {
	TMLog.ed(MultistateViewFlipper.class, "previousMultistateState");

	if (moveAllowed) {

	  moveAllowed = false;

	  String slideName = a.getSlide();
	  int targetSlide = 0;

	  int currentView = (Integer) getTag(R.id.currentview);

	  for (int i = 0; i < ms.getStates().size(); i++) {
		State s = ms.getStates().get(i);
		if (s.getName().equalsIgnoreCase(slideName)) {
		  targetSlide = i;
		  break;
		}
	  }

	  // Must run before the currentview tag changes, since it clears the layer of the child being
	  // left.
	  clearNestedInteractivities();

	  setTag(R.id.currentslide, targetSlide);

	  ImageView iv;
	  if (currentView == 0) {
		currentView = 1;
		iv = (ImageView) findViewById(R.id.one);
	  } else if (currentView == 1) {
		currentView = 2;
		iv = (ImageView) findViewById(R.id.two);
	  } else {
		currentView = 0;
		iv = (ImageView) findViewById(R.id.zero);
	  }

	  // update current view
	  setTag(R.id.currentview, currentView);

	  State newVisibleState = ms.getStates().get(targetSlide);
	  if (newVisibleState.getFile().endsWith(".pdf")) {

		DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(iv, 0, ms.getScaledW(),
			ms.getScaledH(), true, this, "goto");
		task.execute(newVisibleState.getFile());
	  } else {

		DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(iv, 0, ms.getW(), ms.getH(), true, this,
			"goto");
		task.execute(newVisibleState.getFile());
	  }
	  // The tag is set at once, before the load ends, so lookups after the flip find this state.
	  // The page view logged next is "multistate" plus the analytics name, or the id when that is
	  // empty, then a slash and the state name or index.
	  iv.setTag(newVisibleState.getFile());

	  // track
	  Analytics.trackPageView(false, new String[] { "multistate",
		  (ms.getAnalyticsName().equals("") ? ms.getId() : ms.getAnalyticsName()) + "/"
			  + (ms.getStates().get(targetSlide).getName() != null ? ms.getStates().get(targetSlide).getName() : targetSlide) });
	}
  }

  /**
   * Steps back one state, wrapping from the first to the last only when looping, taken from the
   * action if given, else the model; at the first state without looping it just reopens moves.
   */
  public void previousMultistateState(Action action, boolean fromTimer) {
	TMLog.ed(MultistateViewFlipper.class, "previousMultistateState");

	boolean loop;
	if (moveAllowed) {

	  moveAllowed = false;

	  if (action != null) {
		loop = action.isLoop();
	  } else {
		loop = ms.isLoop();
	  }

	  int currentIndex = (Integer) getTag(R.id.currentslide);

	  if (currentIndex == 0 && !loop) {
		moveAllowed = true;
	  } else {

		clearNestedInteractivities();

		int currentView = (Integer) getTag(R.id.currentview);

		// Example: 4 states at index 0 with looping go to index 3.
		if (currentIndex == 0) {
		  currentIndex = ms.getStates().size() - 1;
		} else {
		  currentIndex = currentIndex - 1;
		}

		setTag(R.id.currentslide, currentIndex);

		ImageView iv;
		// Backward rotation zero to two, two to one, one to zero, which is what showPrevious
		// displays.
		if (currentView == 0) {
		  currentView = 2;
		  iv = (ImageView) findViewById(R.id.two);
		} else if (currentView == 2) {
		  currentView = 1;
		  iv = (ImageView) findViewById(R.id.one);
		} else {
		  currentView = 0;
		  iv = (ImageView) findViewById(R.id.zero);
		}

		// update current view
		setTag(R.id.currentview, currentView);

		State current_state = ms.getStates().get(currentIndex);
		// The full file is used only while in fullscreen and allowed by the model.
		if (((Boolean) getTag(R.id.multistatefullscreen)).booleanValue() && ms.isShowFullscreen()) {

		  if (current_state.getFull().endsWith(".pdf")) {
			DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(iv, 0, ms.getScaledW(),
				ms.getScaledH(), true, this, "previous");
			task.execute(current_state.getFull());
		  } else {

			DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(iv, 0, ms.getW(), ms.getH(), true, this,
				"previous");
			task.execute(current_state.getFull());
		  }
		  iv.setTag(current_state.getFull());
		} else {

		  if (current_state.getFile().endsWith(".pdf")) {

			DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(iv, 0, ms.getScaledW(),
				ms.getScaledH(), true, this, "previous");
			task.execute(current_state.getFile());
		  } else {

			DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(iv, 0, ms.getW(), ms.getH(), true, this,
				"previous");
			task.execute(current_state.getFile());
		  }
		  iv.setTag(current_state.getFile());
		}

		// track
		if (!fromTimer) {
		  // Timer-driven steps are not logged as page views; swipes and actions are.
		  Analytics.trackPageView(false, new String[] { "multistate",
			  (ms.getAnalyticsName().equals("") ? ms.getId() : ms.getAnalyticsName()) + "/"
				  + (ms.getStates().get(currentIndex).getName() != null ? ms.getStates().get(currentIndex).getName() : currentIndex) });
		}
	  }
	}
  }

  /**
   * Advances one state, wrapping from the last to the first when looping, taken from the action if
   * given, else the model. firstrun true, as in every call shown, advances the index; false would
   * reload the current index into the next child.
   */
  public void nextMultistateState(Action action, boolean firstrun, boolean fromTimer, boolean showAnimation) {
	boolean loop;

	TMLog.ed(MultistateViewFlipper.class, "nextMultistateState");

	if (moveAllowed) {

	  moveAllowed = false;

	  if (action != null) {
		loop = action.isLoop();
	  } else {
		loop = ms.isLoop();
	  }

	  int currentIndex = (Integer) getTag(R.id.currentslide);

	  // Example: 5 states at index 4 with loop off: nothing moves and the gate reopens; with loop
	  // on, index 4 becomes 0 below.
	  if (ms.getStates().size() - 1 == currentIndex && !loop) {
		moveAllowed = true;
	  } else {

		clearNestedInteractivities();

		int currentView = (Integer) getTag(R.id.currentview);

		if (firstrun) {
		  if (currentIndex == ms.getStates().size() - 1) {
			currentIndex = 0;
		  } else {
			currentIndex = currentIndex + 1;
		  }
		}

		ImageView iv;
		if (currentView == 0) {
		  currentView = 1;
		  iv = (ImageView) findViewById(R.id.one);
		} else if (currentView == 1) {
		  currentView = 2;
		  iv = (ImageView) findViewById(R.id.two);
		} else {
		  currentView = 0;
		  iv = (ImageView) findViewById(R.id.zero);
		}

		// update current view
		setTag(R.id.currentview, currentView);
		setTag(R.id.currentslide, currentIndex);

		State current_state = ms.getStates().get(currentIndex);
		if (((Boolean) getTag(R.id.multistatefullscreen)).booleanValue() && ms.isShowFullscreen()) {

		  if (current_state.getFull().endsWith(".pdf")) {

			DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(iv, 0, ms.getScaledW(),
				ms.getScaledH(), true, this, "next");
			task.execute(current_state.getFull());
		  } else {

			DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(iv, 0, ms.getW(), ms.getH(), true, this,
				"next");
			task.execute(current_state.getFull());
		  }
		  iv.setTag(current_state.getFull());
		} else {

		  if (current_state.getFile().endsWith(".pdf")) {

			DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(iv, 0, ms.getScaledW(),
				ms.getScaledH(), true, this, "next");
			task.execute(current_state.getFile());
		  } else {

			DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(iv, 0, ms.getW(), ms.getH(), true, this,
				"next");
			task.execute(current_state.getFile());
		  }
		  iv.setTag(current_state.getFile());
		}

		// track
		if (!fromTimer) {
		  // Timer-driven steps, marked by fromTimer, are not counted as page views.
		  Analytics.trackPageView(false, new String[] { "multistate",
			  (ms.getAnalyticsName().equals("") ? ms.getId() : ms.getAnalyticsName()) + "/"
				  + (ms.getStates().get(currentIndex).getName() != null ? ms.getStates().get(currentIndex).getName() : currentIndex) });
		}
	  }
	}
  }

  /**
   * Holds back nested content until the flip animation ends: the timer lasts the transition
   * duration plus 50 ms and only its finish matters, its tick interval being the whole duration.
   * Example: a 600 ms transition finishes at 650 ms.
   */
  public void disableViewflipperOnAnimation() {
	TMLog.ed(MultistateViewFlipper.class, "disableViewflipperOnAnimation");

	long tick = ms.getTransitionDuration();
	long finaltick = (long) ms.getTransitionDuration() + 50;

	cdt = new CountDownTimer(finaltick, tick) {
	  @Override
	  public void onTick(long millisUntilFinished) {
	  }

	  @Override
	  public void onFinish() {
		TMLog.ed(getClass(), "onFinish");
		if (ms.isUserInteractionAllowed()) {
		  moveAllowed = true;
		}

		// Clears first so content is not doubled if the layer already holds views, then builds and
		// starts media for the new state.
		clearNestedInteractivities();
		checkForNestedContent();
		runNestedAutoplay();
	  }
	};

	moveAllowed = false;
	cdt.start();
  }

  /**
   * Colours the dot at currentState active and all others inactive; dots are the bar's children in
   * creation order, so child index equals state index. A missing bar or a parent of another type
   * leaves the dots unchanged.
   */
  public void moveMultistateIndicator(final int currentState) {
	TMLog.ed(MultistateViewFlipper.class, "moveMultistateIndicator");

	if (ms.isShowScrollViewIndicator()) {
	  RelativeLayout rl = (RelativeLayout) getParent();
	  RelativeLayout indicator;
	  try {
		indicator = (RelativeLayout) rl.findViewWithTag("multistate" + getId());
		if (indicator == null) {
		  return;
		}

	  } catch (Exception e) {
		return;
	  }

	  for (int i = 0; i < indicator.getChildCount(); i++) {
		ImageView dotView = (ImageView) indicator.getChildAt(i);
		ShapeDrawable dot = (ShapeDrawable) dotView.getDrawable();

		if (i == currentState) {
		  dot.getPaint().setColor(Util.getColorFromStringWithOpacity(ms.getScrollViewIndicatorActiveColor(), 1.0));
		  dot.invalidateSelf();
		} else {
		  dot.getPaint().setColor(Util.getColorFromStringWithOpacity(ms.getScrollViewIndicatorInactiveColor(), 1.0));
		  dot.invalidateSelf();
		}
	  }
	}
  }

  /**
   * Leaves fullscreen: reloads the normal file into the current child, puts the children and the
   * flipper back into the scaled box, moves the dot bar under it, releases the orientation lock
   * and removes this multistate's close button.
   */
  public void goToNormaleModeMultistate(TwixlReaderAndroidActivity activity, RelativeLayout relativeLayoutRoot, ImageView ivzero,
	  ImageView ivone, ImageView ivtwo, int currentIndex, int currentView) {
	TMLog.ed(MultistateViewFlipper.class, "goToNormaleModeMultistate");

	setTag(R.id.multistatefullscreen, false);
	activity.isMultistateFullscreen = false;
	State current_state = ms.getStates().get(currentIndex);

	// Moves and autoplay pause until the reload reports "goFullOrNormal", after which postExecute
	// resumes them.
	moveAllowed = false;
	refresh.removeCallbacks(runnable);
	if (currentView == 0) {
	  if (current_state.getFile().endsWith(".pdf")) {

		DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(ivzero, 0, ms.getScaledW(),
			ms.getScaledH(), true, this, "goFullOrNormal");
		task.execute(current_state.getFile());
	  } else {

		DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(ivzero, 0, ms.getW(), ms.getH(), true, this,
			"goFullOrNormal");
		task.execute(current_state.getFile());
	  }
	} else if (currentView == 1) {
	  if (current_state.getFile().endsWith(".pdf")) {

		DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(ivone, 0, ms.getScaledW(),
			ms.getScaledH(), true, this, "goFullOrNormal");
		task.execute(current_state.getFile());
	  } else {

		DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(ivone, 0, ms.getW(), ms.getH(), true, this,
			"goFullOrNormal");
		task.execute(current_state.getFile());
	  }
	} else {
	  if (current_state.getFile().endsWith(".pdf")) {

		DrawableLoadPdfToImageMultistateWorkerTask task = new DrawableLoadPdfToImageMultistateWorkerTask(ivtwo, 0, ms.getScaledW(),
			ms.getScaledH(), true, this, "goFullOrNormal");
		task.execute(current_state.getFile());
	  } else {

		DrawableLoadImageMultistateWorkerTask task = new DrawableLoadImageMultistateWorkerTask(ivtwo, 0, ms.getW(), ms.getH(), true, this,
			"goFullOrNormal");
		task.execute(current_state.getFile());
	  }
	}

	int x = (int) Math.max(0, Math.ceil(ReaderApplication.scale * ms.getX()));
	int y = (int) Math.max(0, Math.ceil(ReaderApplication.scale * ms.getY()));

	// The cast truncates here. Example: scale 1.5 and w 201 give 301.
	int w = (int) (ReaderApplication.scale * ms.getW());
	int h = (int) (ReaderApplication.scale * ms.getH());

	RelativeLayout.LayoutParams ivslp = new RelativeLayout.LayoutParams(w, h);
	ivzero.setLayoutParams(ivslp);
	// CENTER_CROP fills the box and crops the image, unlike the letterboxing used in fullscreen.
	ivzero.setScaleType(ImageView.ScaleType.CENTER_CROP);

	ivone.setLayoutParams(ivslp);
	ivone.setScaleType(ImageView.ScaleType.CENTER_CROP);

	ivtwo.setLayoutParams(ivslp);
	ivtwo.setScaleType(ImageView.ScaleType.CENTER_CROP);

	RelativeLayout.LayoutParams lpvf = new RelativeLayout.LayoutParams(w, h);
	lpvf.setMargins(x, y, 0, 0);
	// Transparent background replaces the fullscreen colour.
	setBackgroundColor(Color.TRANSPARENT);
	setLayoutParams(lpvf);

	if (ms.isShowScrollViewIndicator()) {
	  RelativeLayout indicator = (RelativeLayout) relativeLayoutRoot.findViewWithTag("multistate" + getId());
	  RelativeLayout.LayoutParams lpindicator = new RelativeLayout.LayoutParams(w, indicatorBarHeight);
	  lpindicator.setMargins(x, y + h - indicatorBarHeight, 0, 0);

	  if (indicator != null) {
		indicator.setLayoutParams(lpindicator);
		relativeLayoutRoot.bringChildToFront(indicator);
	  }
	}

	// Releases the rotation lock taken when entering fullscreen.
	Util.resetSensorToOrientation(activity);

	if (relativeLayoutRoot != null) {
	  View closeButton = relativeLayoutRoot.findViewWithTag(CLOSE_BUTTON_TAG_PREFIX + String.valueOf(ms.getId()));
	  if (closeButton != null) {
		relativeLayoutRoot.removeView(closeButton);
	  }
	}
  }

  /**
   * Scrolls the article's scroll view back to the vertical position stored in longpageScrollY.
   */
  private void resetLongpagePosition(TwixlReaderAndroidActivity activity) {
	TMLog.ed(MultistateViewFlipper.class, "resetLongpagePosition");
	ScrollView scrollview = activity.getScrollView(ReaderApplication.currentArticle);
	scrollview.scrollTo(0, longpageScrollY);
  }

  /**
   * Handles a tap at x, y in the multistate's own pixels, with the origin at its top left: buttons
   * first, then movies, then sounds of the shown state, the first hit consuming the tap; an unhit
   * tap may toggle autoplay. Returns whether the tap was used.
   */
  public boolean tapCheck(int x, int y) {

	boolean tapConsumed = false;

	int currentView = (Integer) vf.getTag(R.id.currentview);

	String stateStringTag;
	if (currentView == 0) {
	  stateStringTag = (String) vf.findViewById(R.id.zero).getTag();
	} else if (currentView == 1) {
	  stateStringTag = (String) vf.findViewById(R.id.one).getTag();
	} else {
	  stateStringTag = (String) vf.findViewById(R.id.two).getTag();
	}

	double scale = ReaderApplication.scale;

	for (State state : ms.getStates()) {

	  // Only process buttons, movies and sounds that pertain to the currently displayed state.
	  if (state.getFile().equals(stateStringTag) || state.getFull().equals(stateStringTag)) {

		for (TMButton button : state.getButtons()) {
		  if (!tapConsumed && Util.tapAreaCheck(x, y, button.getX() * scale, button.getY() * scale, button.getH() * scale,
			  button.getW() * scale)) {
			// A button with a normal image is looked up by that image name as a tag in the current
			// layer and toggled; its actions run whether or not it has an image.
			if (!button.getNormal().equals("")) {
			  UIButton uiButton = null;

			  RelativeLayout rl;
			  if (currentView == 0) {
				rl = (RelativeLayout) findViewById(R.id.llzerointeractive);
			  } else if (currentView == 1) {
				rl = (RelativeLayout) findViewById(R.id.lloneinteractive);
			  } else {
				rl = (RelativeLayout) findViewById(R.id.lltwointeractive);
			  }

			  uiButton = (UIButton) rl.findViewWithTag(button.getNormal());

			  if (uiButton != null) {
				uiButton.toggle();
			  }
			}

			activity.doActions(button, state, ms.getId());
			tapConsumed = true;
		  }
		}

		for (Movie movie : state.getMovies()) {

		  if (!tapConsumed && Util.tapAreaCheck(x, y, movie.getX() * scale, movie.getY() * scale, movie.getH() * scale,
			  movie.getW() * scale)) {
			// Other movies on the page are stopped first through whichever container type the
			// activity holds, then this movie starts in the current layer.
			RelativeLayout rl = activity.getInteractiveContainer();
			if (rl instanceof PageInteractiveContent) {
			  PageInteractiveContent pic = (PageInteractiveContent) rl;
			  pic.stopMovieBecauseSoundStarted(movie.getId());
			} else if (rl instanceof LongpageInteractiveContainer) {
			  LongpageInteractiveContainer pic = (LongpageInteractiveContainer) rl;
			  pic.stopMovieBecauseSoundStarted(movie.getId());
			}

			RelativeLayout rl2;
			if (currentView == 0) {
			  rl2 = (RelativeLayout) findViewById(R.id.llzerointeractive);
			} else if (currentView == 1) {
			  rl2 = (RelativeLayout) findViewById(R.id.lloneinteractive);
			} else {
			  rl2 = (RelativeLayout) findViewById(R.id.lltwointeractive);
			}

			// Mid-transition the new state's movies are not built yet, so there is none to start.
			MovieArea movieArea = (MovieArea) rl2.findViewWithTag("movie" + movie.getId());
			if (movieArea != null) {
			  movieArea.startMovie(false);
			}
			tapConsumed = true;
		  }
		}

		// klik op sound
		for (Sound sound : state.getSounds()) {
		  if (!tapConsumed && Util.tapAreaCheck(x, y, sound.getX() * scale, sound.getY() * scale, sound.getH() * scale,
			  sound.getW() * scale)) {

			// Tapped sounds start with no delay.
			UISound.createAudio(activity, sound, 0);
			tapConsumed = true;
		  }
		}
	  }
	}

	if (!tapConsumed) {
	  // With no hit, a tap inside the box toggles autoplay when tap play-pause is on. Turning it
	  // off lets an already posted step run once, after which postExecute sees autoplay off and
	  // posts nothing; turning it on starts only if no move is in progress.
	  if (ms.isTapPlayPause()) {
		if (Util.tapAreaCheck(x, y, 0, 0, ms.getH() * scale, ms.getW() * scale)) {
		  if (ms.isAutoPlay()) {
			ms.setAutoPlay(false);
		  } else {
			ms.setAutoPlay(true);
			if (moveAllowed) {
			  runAutoPlay();
			}
		  }
		  tapConsumed = true;
		}
	  }
	}

	return tapConsumed;
  }

  /**
   * Left swipes (negative distance) go to the next state and right swipes to the previous one,
   * only beyond 30 pixels. Example: -45 moves next, 20 does nothing.
   */
  private void doHorizontalMove(final float horizontalSwipedistance) {
	TMLog.ed(getClass(), "doHorizontalMove");
	if (horizontalSwipedistance < 0) {
	  if (-horizontalSwipedistance > minSwipeDistance) {
		nextMultistateState(null, true, false, true);
	  }
	} else {
	  if (horizontalSwipedistance > minSwipeDistance) {
		previousMultistateState(null, false);
	  }
	}
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
	TMLog.ed(getClass(), "onTouch");
	// The detector sees the event first, so onDown has set startTouchY before a move is tested.
	boolean touchEvent = mDetector.onTouchEvent(event);
	if (ms != null && ms.isUserInteractionAllowed()) {
	  if (event.getAction() == MotionEvent.ACTION_MOVE) {
		// Once the finger has moved more than four touch slops vertically the page scroll view may
		// intercept again, so vertical drags scroll the page. Example: a slop of 8 px gives 32 px.
		if (Math.abs(event.getY() - startTouchY) > mTouchSlop) {

		  if (scrollview != null) {
			scrollview.requestDisallowInterceptTouchEvent(false);
		  }
		}
	  }
	}
	return touchEvent;
  }

  /**
   * Cleans up references to resources held by the UI element so they can be garbage collected.
   */
  public void cleanUp() {
	TMLog.ed(getClass(), "cleanUp");

	// The gate, the pending autoplay step and the animation timer are stopped before clearing, so
	// none of them can rebuild nested content afterwards.
	moveAllowed = false;
	refresh.removeCallbacks(runnable);
	if (cdt != null) {
	  cdt.cancel();
	}
	clearNestedInteractivities();

	ImageView ivzero = (ImageView) vf.findViewById(R.id.zero);
	// Dropping the bitmaps from all three children lets them be reclaimed.
	ivzero.setImageBitmap(null);
	ImageView ivone = (ImageView) vf.findViewById(R.id.one);
	ivone.setImageBitmap(null);
	ImageView ivtwo = (ImageView) vf.findViewById(R.id.two);
	ivtwo.setImageBitmap(null);
  }
}
