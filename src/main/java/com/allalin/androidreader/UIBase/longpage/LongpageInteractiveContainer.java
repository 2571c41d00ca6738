/*
 * Builds and drives the interactive overlay for one long page, placing a child view for each
 * movie, sound, web viewer, image sequence, scrollable, multistate and button the page model
 * lists. render() creates these children once and reports an "assetLoad" message for most of them,
 * while runAutoPlay, stopAutoPlay, stopMovieBecauseSoundStarted and checkForMovieActions later
 * find them again among the direct children or by their tags. Movie areas are tagged "movie" plus
 * the movie id, and those tags are the only link between the model and the live views. cleanup()
 * stops or unloads the children, removes them and clears the loaded flag, so a later render()
 * builds everything again.
 */
package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIButton;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.imagesequence.UIImageSequence;
import com.allalin.androidreader.UIBase.movie.MovieArea;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.scrollable.ScrollableHorizontalView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableZoomView;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.ImageSequence;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Webviewer;

public class LongpageInteractiveContainer extends RelativeLayout {

	/**
	 * Guards render() so a second call adds no duplicate children; only cleanup() sets it back to
	 * false.
	 */
	private boolean	contentLoaded;
	private Page page;
	private TwixlReaderAndroidActivity activity;

	public LongpageInteractiveContainer(Context context, Page page) {
		super(context);
		this.page = page;
		// The context must be the reader activity, otherwise this cast throws ClassCastException
		// when the container is built.
		this.activity = (TwixlReaderAndroidActivity) context;
	}

	public void render() {
		TMLog.ed(getClass(),"render ");

		// Everything below runs only on the first render after construction or after cleanup(), so
		// repeated calls cost nothing and leave the existing views in place.
		if (!contentLoaded) {

			contentLoaded = true;

			int i = 0;

			for (i = 0; i < page.getMovies().size(); i++) {

				final Movie m = page.getMovies().get(i);

				MovieArea movieArea = new MovieArea(getContext(), m, MovieArea.MovieLayoutType.VANILLA);
				// This tag is how runAutoPlay, checkForMovieActions and
				// stopMovieBecauseSoundStarted find the movie later, so it must stay in step with
				// the "movie" + id strings they build.
				movieArea.setTag("movie" + m.getId());
				addView(movieArea);

				if (PlistProperties.showInteractiveElements()) {

					int moviex = m.getScaledX();
					int moviey = m.getScaledY();
					int moview = m.getScaledW();
					int movieh = m.getScaledH();

					View stub = new View(activity);
					stub.setBackgroundColor(Color.CYAN);
					stub.setAlpha(0.5f);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(moview, movieh);
					// Negative positions are clamped to 0 so the debug overlay stays inside the
					// movie area, e.g. a scaled x of -20 gives a left margin of 0.
					layoutParams.setMargins(Math.max(0, moviex), Math.max(0, moviey), 0, 0);
					stub.setLayoutParams(layoutParams);
					// The overlay is a child of the movie area, not of this container, so it
					// scrolls and is removed together with the movie.
					movieArea.addView(stub);
				}
			}

			for (i = 0; i < page.getSounds().size(); i++) {

				Sound sound = page.getSounds().get(i);

				// A plain View is added for every sound whether or not debug display is on; only
				// its colour depends on the setting, and its margins are not clamped like the
				// movie overlay's.
				View stub = new View(activity);

				if (PlistProperties.showInteractiveElements()) {
					stub.setBackgroundColor(Color.GREEN);
					stub.setAlpha(0.5f);
				}

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(sound.getScaledW(), sound.getScaledH());

				layoutParams.setMargins(sound.getScaledX(), sound.getScaledY(), 0, 0);

				stub.setLayoutParams(layoutParams);
				addView(stub);
			}

			for (i = 0; i < page.getWebviewers().size(); i++) {

				Webviewer w = page.getWebviewers().get(i);

				// Web viewer bounds come unscaled from the model and are scaled and rounded here,
				// e.g. scale 1.5 and x 101 give 151.5, which rounds to 152.
				final int webviewerx = (int) Math.round(ReaderApplication.scale * w.getX());
				final int webviewery = (int) Math.round(ReaderApplication.scale * w.getY());
				final int webviewerw = (int) Math.round(ReaderApplication.scale * w.getW());
				final int webviewerh = (int) Math.round(ReaderApplication.scale * w.getH());


				final  RelativeLayout.LayoutParams lp  = activity.getRelativeParam(webviewerx, webviewery, webviewerw, webviewerh, false);

				addView(new UIWebview(activity, w, this, activity.mCustomViewContainer).getLayout(), lp);

				ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getWebviewers().get(i).getUrl());
			}

			for (i = 0; i < page.getImagessequences().size(); i++) {
				final UIImageSequence is = new UIImageSequence(ReaderApplication.readeractivity, page.getImagessequences().get(i));

				final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(page.getImagessequences().get(i).getScaledW(), page.getImagessequences().get(i).getScaledH());

				layoutParams.setMargins(page.getImagessequences().get(i).getScaledX(), page.getImagessequences().get(i).getScaledY(), 0, 0);

				addView(is, layoutParams);
				ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getImagessequences().get(i).getBasepath());
			}


			for (i = 0; i < page.getScrollables().size(); i++) {

				final Scrollable            s = page.getScrollables().get(i);

				// A plain scroll view is used when zooming is off and, on at least one axis, the
				// viewport is at least 95% of the content, e.g. w 400 with contentW 400 gives a
				// ratio of 1; every other case falls through to the zoom view.
				if (!s.isEnableZooming() && (!(s.getW() / s.getContentW() < 0.95) || !(s.getH() / s.getContentH() < 0.95))) {

					// The axis with the larger overflow decides the direction, e.g. contentW 1000
					// minus w 400 is 600 against contentH minus h of 0, so a horizontal view is
					// built.
					if (s.getContentW() - s.getW() > s.getContentH() - s.getH()) {

						final ScrollableHorizontalView scrollableView = new ScrollableHorizontalView(activity, s);

						ViewTreeObserver vto = scrollableView.getViewTreeObserver();

						// The starting scroll offset can only be applied once the view has been
						// laid out, so it is deferred to the first global layout pass.
						vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {

								scrollableView.scrollTo((int) (s.getContentX() * ReaderApplication.scale), (int) (s.getContentY() * ReaderApplication.scale));

								try {
									// The listener removes itself so later layout passes do not
									// jump back to the starting offset after the reader has
									// scrolled; a failure here is only logged.
									scrollableView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								}
								catch (Exception e) {
									TMLog.e(getClass(), e);
								}
							}
						});

						scrollableView.setTag("scrollable" + s.getFile());
						final RelativeLayout.LayoutParams scrollableParams = new RelativeLayout.LayoutParams(s.getScaledW(), s.getScaledH());
						scrollableParams.setMargins(s.getScaledX(), s.getScaledY(), 0, 0);

						addView(scrollableView, scrollableParams);
					}
					else {

						final ScrollableView scrollableView = new ScrollableView(activity, s);

						ViewTreeObserver vto = scrollableView.getViewTreeObserver();

						vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {

								scrollableView.scrollTo((int) (s.getContentX() * ReaderApplication.scale), (int) (s.getContentY() * ReaderApplication.scale));

								try {
									scrollableView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								}
								catch (Exception e) {
									TMLog.e(getClass(), e);
								}
							}
						});

						scrollableView.setTag("scrollable" + s.getFile());
						final RelativeLayout.LayoutParams scrollableParams = new RelativeLayout.LayoutParams(s.getScaledW(), s.getScaledH());
						scrollableParams.setMargins(s.getScaledX(), s.getScaledY(), 0, 0);

						addView(scrollableView, scrollableParams);
					}
				}
				else {

					// The zoom view is added without layout parameters, so any placement comes
					// from the view itself.
					final ScrollableZoomView advancedScrollable = new ScrollableZoomView(activity, s);

					advancedScrollable.setTag("scrollable" + s.getFile());

					addView(advancedScrollable);
				}

				ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getScrollables().get(i).getFile());
			}

			for (i = 0; i < page.getMultistates().size(); i++) {

				MultistateViewFlipper vf = (MultistateViewFlipper) LayoutInflater.from(activity).inflate(R.layout.multistate, null);
				// The flipper is inflated with no parent and this container is handed to
				// attendMultistate; this loop itself does not add it to the container.
				vf.attendMultistate(ReaderApplication.readeractivity, page.getMultistates().get(i), this);
				ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getMultistates().get(i).getId() + "");
			}

			for (i = 0; i < page.getButtons().size(); i++) {
				TMButton b = page.getButtons().get(i);
				UIButton btn = new UIButton(ReaderApplication.readeractivity, b);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(b.getScaledW(), b.getScaledH());
				layoutParams.setMargins(b.getScaledX(), b.getScaledY(), 0, 0);
				addView(btn, layoutParams);
				// The button reports the asset of its normal state, not any other state image.
				ReaderApplication.readeractivity.sendMessageBack("assetLoad", b.getNormal());
			}
		}
	}

	/**
	 * Relies on render() having run, because each autoplay movie is looked up by its tag and then
	 * used without a null check.
	 */
	public void runAutoPlay(boolean fromFullScreen) {

		// Movies are scanned before sounds, so an autoplay movie anywhere on the page prevents
		// every autoplay sound from starting.
		boolean media = false; // only the first auto-playing movie or sound on the page is started

		int i = 0;

		// movies
		for (i = 0; i < page.getMovies().size(); i++) {
			Movie m = page.getMovies().get(i);
			if (m.isAutoplay() && !media) {
				media = true;
				MovieArea movieArea = (MovieArea) findViewWithTag("movie" + m.getId());
				movieArea.startMovie(fromFullScreen);
				ReaderApplication.readeractivity.sendMessageBack("assetLoad", m.getUrl());
			}
		}

		// sounds
		for (i = 0; i < page.getSounds().size(); i++) {
			Sound sound = page.getSounds().get(i);
			if (sound.isAuto() && !media) {
				media = true;
				UISound.createAudio(ReaderApplication.readeractivity, page.getSounds().get(i), (int) page.getSounds().get(i).getDelay());
				ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getSounds().get(i).getUrl());
			}
		}

		// loop through views
		for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {

			View childView = getChildAt(childIndex);

			if (childView instanceof ScrollableView) {
				((ScrollableView) childView).runAutoPlay();
			}
			else if (childView instanceof ScrollableHorizontalView) {
				((ScrollableHorizontalView) childView).runAutoPlay();
			}
			else if (childView instanceof ScrollableZoomView) {
				((ScrollableZoomView) childView).runAutoPlay();
			}
			else if (childView instanceof MultistateViewFlipper) {
				((MultistateViewFlipper) childView).runAutoPlay();
			}
		}
	}

	/**
	 * An action whose movie has no tagged view on this page, or whose option matches none of the
	 * four branches, does nothing.
	 */
	public void checkForMovieActions(Action a) {

		String movieid = "movie" + a.getMovie();
		MovieArea movieArea = (MovieArea) findViewWithTag(movieid);

		if (movieArea != null) {

			// START and PLAY are handled the same way and always start in non-full-screen mode.
			if (a.getOption().equals(Movie.START) || a.getOption().equals(Movie.PLAY)) {
				movieArea.startMovie(false);
			}
			else if (a.getOption().equals(Movie.PAUSE)) {
				movieArea.pauseMovie();
			}
			else if (a.getOption().equals(Movie.STOP)) {
				movieArea.stopMovie();
			}
			else if (a.getOption().equals(Movie.RESUME)) {
				movieArea.resumeMovie();
			}
		}
	}

	/**
	 * Stops every movie on the page except the one whose id is mid, then forwards the same id to
	 * each container type that can hold movies of its own.
	 */
	public void stopMovieBecauseSoundStarted(int mid) {

		// loop through subviews
		for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {

			View childView = getChildAt(childIndex);

			if (childView != null) {

				if (childView instanceof MovieArea) {
					MovieArea movieArea = (MovieArea) childView;
					// MovieArea children are tagged in render(), so the tag is present whenever
					// this is reached after rendering.
					if (!movieArea.getTag().equals("movie" + mid)) {
						movieArea.stopMovie();
					}
				}
				else if (childView instanceof MultistateViewFlipper) {
					((MultistateViewFlipper) childView).stopMovieBecauseSoundStarted(mid);
				}
				else if (childView instanceof ScrollableView) {
					((ScrollableView) childView).stopMovieBecauseSoundStarted(mid);
				}
				else if (childView instanceof ScrollableHorizontalView) {
					((ScrollableHorizontalView) childView).stopMovieBecauseSoundStarted(mid);
				}
				else if (childView instanceof ScrollableZoomView) {
					((ScrollableZoomView) childView).stopMovieBecauseSoundStarted(mid);
				}
			}
		}
	}

	/**
	 * Unlike runAutoPlay, this also stops directly placed movies, not only the scrollables and
	 * flippers.
	 */
	public void stopAutoPlay() {

		// loop through subviews
		for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {

			View childView = getChildAt(childIndex);

			if (childView instanceof ScrollableView) {
				((ScrollableView) childView).stopAutoPlay();
			}
			else if (childView instanceof ScrollableHorizontalView) {
				((ScrollableHorizontalView) childView).stopAutoPlay();
			}
			else if (childView instanceof ScrollableZoomView) {
				((ScrollableZoomView) childView).stopAutoPlay();
			}
			else if (childView instanceof MultistateViewFlipper) {
				((MultistateViewFlipper) childView).stopAutoPlay();
			}
			else if (childView instanceof MovieArea) {
				((MovieArea) childView).stopMovie();
			}
		}
	}

	public void cleanup() {

		TMLog.ed(getClass(), "cleanUp");

		for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {

			View childView = getChildAt(childIndex);

			// Only the first matching branch runs, so the more specific view types must stay above
			// the general ImageView and FrameLayout checks.
			if (childView instanceof MovieArea) {
				((MovieArea) childView).stopMovie();
			}
			else if (childView instanceof ScrollableView) {
				((ScrollableView) childView).cleanUp();
			}
			else if (childView instanceof ScrollableHorizontalView) {
				((ScrollableHorizontalView) childView).cleanUp();
			}
			else if (childView instanceof ScrollableZoomView) {
				((ScrollableZoomView) childView).cleanUp();
			}
			else if (childView instanceof ImageView) {
				((ImageView) childView).setImageBitmap(null);
			}
			else if (childView instanceof MultistateViewFlipper) {
				((MultistateViewFlipper) childView).cleanUp();
			}
			else if (childView instanceof FrameLayout) {

				// unload webviews nested inside the webviewer layouts
				FrameLayout rl = (FrameLayout) childView;

				// Web views are found only at this fixed nesting of FrameLayout, FrameLayout,
				// LinearLayout and FrameLayout below a direct child; a UIWebview at any other
				// depth is not unloaded here.
				for (int j = 0; j < rl.getChildCount(); j++) {
					View child = rl.getChildAt(j);
					if (child instanceof FrameLayout) {
						FrameLayout fl = (FrameLayout) child;
						for (int k = 0; k < fl.getChildCount(); k++) {
							View child2 = fl.getChildAt(k);
							if (child2 instanceof LinearLayout) {
								LinearLayout ll = (LinearLayout) child2;
								for (int l = 0; l < ll.getChildCount(); l++) {
									View child3 = ll.getChildAt(l);
									if (child3 instanceof FrameLayout) {
										FrameLayout fl2 = (FrameLayout) child3;
										for (int m = 0; m < fl2.getChildCount(); m++) {
											View child4 = fl2.getChildAt(m);
											if (child4 instanceof UIWebview) {
												((UIWebview) child4).unloadWebview();
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Children are detached only after each has been stopped or unloaded, since the loop above
		// needs them still in place to reach them.
		removeAllViews();

		// Resetting the flag lets the next render() rebuild every child from the page model.
		contentLoaded = false;
	}
}
