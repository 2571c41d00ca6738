/*
 * Builds and drives the interactive overlay for one page. render() adds child views for the page's
 * movies, sound placeholders, web viewers, image sequences, scrollables, multistates and buttons,
 * places them at their scaled coordinates, and reports each asset through sendMessageBack. The
 * other methods act on those children afterwards, finding them by tag (movies use "movie"+id) or
 * by type, so render() must run before runAutoPlay() or checkForMovieActions(). cleanUp() stops or
 * releases the children, removes them all and clears contentLoaded, so the next render() rebuilds
 * everything from the page model.
 */
package com.allalin.androidreader.core;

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

public class PageInteractiveContent extends RelativeLayout {

	/**
	 * Guards render() against adding the same children twice; it is set at the start of render()
	 * and cleared only by cleanUp().
	 */
	public boolean contentLoaded;
	private int articleIndex;
	private int pageIndex;
	private TwixlReaderAndroidActivity activity;
	private Page page;

	public PageInteractiveContent(Context context, Page page, int articleIndex, int pageIndex) {
		super(context);
		TMLog.ed(getClass(), "PageInteractiveContent ");


		// The context must be a TwixlReaderAndroidActivity, otherwise this cast throws a
		// ClassCastException.
		activity = (TwixlReaderAndroidActivity) context;
		this.page = page;
		this.articleIndex = articleIndex;
		this.pageIndex = pageIndex;
	}

	public void render() {
		TMLog.ed(getClass(), "render ");
		if (!contentLoaded) {
			contentLoaded = true;

			int i = 0;

			// add in the movies
			for (i = 0; i < page.getMovies().size(); i++) {

				// Create video player
				Movie m = page.getMovies().get(i);
				MovieArea movieArea = new MovieArea(getContext(), m, MovieArea.MovieLayoutType.VANILLA);
				// runAutoPlay, checkForMovieActions and stopMovieBecauseSoundStarted all find this
				// view by this tag.
				movieArea.setTag("movie"+m.getId());
				addView(movieArea);

				// This is a debug overlay that draws a half-transparent cyan box inside the movie
				// area; negative positions are clamped to 0, so an x of -12.4 casts to -12 and
				// becomes a margin of 0.
				if ( PlistProperties.showInteractiveElements())
				{
					double moviex = m.getScaledX();
					double moviey = m.getScaledY();
					double moview = m.getScaledW();
					double movieh = m.getScaledH();
					View stub = new View(activity);

					stub.setBackgroundColor(Color.CYAN);
					stub.setAlpha(0.5f);

					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) moview, (int) movieh);
					layoutParams.setMargins(Math.max(0, (int) moviex), Math.max(0, (int) moviey), 0, 0);
					stub.setLayoutParams(layoutParams);
					movieArea.addView(stub);
				}
			}

			// add placeholder views for the sounds
			for (i = 0; i < page.getSounds().size(); i++) {

				Sound sound = page.getSounds().get(i);

				// Sounds only get an empty positioned view, which is coloured green just for the
				// debug overlay; playback is started in runAutoPlay through UISound.
				View stub = new View(activity);

				if ( PlistProperties.showInteractiveElements())
				{
					stub.setBackgroundColor(Color.GREEN);
					stub.setAlpha(0.5f);
				}

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(sound.getScaledW(), sound.getScaledH());
				layoutParams.setMargins(sound.getScaledX(), sound.getScaledY(), 0, 0);
				stub.setLayoutParams(layoutParams);
				addView(stub);

			}

			// add in the webviewers
			for (i = 0; i < page.getWebviewers().size(); i++) {

				Webviewer w = page.getWebviewers().get(i);
				// Web viewers are scaled here from raw coordinates with rounding, unlike the other
				// elements, which use the getScaled values; at scale 1.5 an x of 101 gives 151.5
				// and rounds to 152.
				int x = (int) Math.round(ReaderApplication.scale * w.getX());
				int y = (int) Math.round(ReaderApplication.scale * w.getY());
				int width = (int) Math.round(ReaderApplication.scale * w.getW());
				int height = (int) Math.round(ReaderApplication.scale * w.getH());
				RelativeLayout.LayoutParams lp = activity.getRelativeParam(x, y, width, height, true);
				// The layout returned by getLayout() is added rather than the UIWebview itself,
				// which is why cleanUp() searches nested layouts to find and unload UIWebview
				// instances.
				addView(new UIWebview(activity, w, this, activity.mCustomViewContainer).getLayout(), lp);
				ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getWebviewers().get(i).getUrl() );
			}

			// Image sequences
			for (i = 0; i < page.getImagessequences().size(); i++) {
				UIImageSequence is = new UIImageSequence(ReaderApplication.readeractivity, page.getImagessequences().get(i) );
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(page.getImagessequences().get(i).getScaledW(), page.getImagessequences().get(i).getScaledH());
				layoutParams.setMargins(page.getImagessequences().get(i).getScaledX(), page.getImagessequences().get(i).getScaledY(), 0, 0);
				addView(is, layoutParams);
				ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getImagessequences().get(i).getBasepath() );
			}

			// Scrollables
			for (i = 0; i < page.getScrollables().size(); i++) {
				final Scrollable s = page.getScrollables().get(i);
				// The plain scrollers are used when zooming is off and the frame is not below 95%
				// of the content in both directions. For example, w 1000, contentW 1000, h 400 and
				// contentH 1200 give a width ratio of 1.0, so the content is not smaller in both
				// directions and a plain scroller is built; content much larger both ways gets the
				// zoom view even with zooming disabled.
				if (!s.isEnableZooming() && !(((s.getW() / s.getContentW()) < 0.95) && ((s.getH() / s.getContentH()) < 0.95))) {

					// if width of the file is longer, make it a horizontal scrolling thingy
					if (s.getContentW() - s.getW() > s.getContentH() - s.getH()) {
						final ScrollableHorizontalView scrollableView = new ScrollableHorizontalView(activity, s);
						ViewTreeObserver vto = scrollableView.getViewTreeObserver();
						// The initial content offset is applied once the view has been laid out,
						// and the listener then removes itself so later layout passes do not reset
						// the user's scroll position.
						vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

							@Override
							public void onGlobalLayout() {
								scrollableView.scrollTo((int) (s.getContentX() * ReaderApplication.scale), (int) (s.getContentY() * ReaderApplication.scale));
								try {
									scrollableView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								} catch (Exception e) {
									TMLog.e(getClass(), e);
								}
							}
						});
						
						// The tag is keyed by file name, so two scrollables with the same file
						// share a tag.
						scrollableView.setTag("scrollable"+s.getFile());
						

						LayoutParams layoutParams = new RelativeLayout.LayoutParams(s.getScaledW(), s.getScaledH());
						layoutParams.setMargins(s.getScaledX(), s.getScaledY(), 0, 0);
						addView(scrollableView, layoutParams);

					}

					// its a vertical scrolling thingy
					else {
						final ScrollableView scrollableView = new ScrollableView(activity, s);
						ViewTreeObserver vto = scrollableView.getViewTreeObserver();
						vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

							@Override
							public void onGlobalLayout() {
								scrollableView.scrollTo((int) (s.getContentX() * ReaderApplication.scale), (int) (s.getContentY() * ReaderApplication.scale));
								try {
									scrollableView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								} catch (Exception e) {
									TMLog.e(getClass(), e);
								}
							}
						});
						
						scrollableView.setTag("scrollable"+s.getFile());

						LayoutParams layoutParams = new RelativeLayout.LayoutParams(s.getScaledW(), s.getScaledH());
						layoutParams.setMargins(s.getScaledX(), s.getScaledY(), 0, 0);
						addView(scrollableView, layoutParams);
					}
				} else { // allow zooming
					// The zoom view is added without layout params, so RelativeLayout's default
					// wrap_content params apply.
					ScrollableZoomView advancedScrollable = new ScrollableZoomView(activity, s);
					advancedScrollable.setTag("scrollable"+s.getFile());
					
					addView(advancedScrollable);
				}
				ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getScrollables().get(i).getFile() );
			}

			// add in the multistates
			for (i = 0; i < page.getMultistates().size(); i++) {

				// The flipper is inflated without a parent and not added here; it is handed this
				// layout through attendMultistate.
				MultistateViewFlipper vf = (MultistateViewFlipper) LayoutInflater.from(activity).inflate(R.layout.multistate, null);
				vf.attendMultistate(ReaderApplication.readeractivity, page.getMultistates().get(i), this);
				ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getMultistates().get(i).getId() + "" );
			}

			// add in the buttons
			for (i = 0; i < page.getButtons().size(); i++) {

				TMButton b = page.getButtons().get(i);
				UIButton btn = new UIButton(ReaderApplication.readeractivity, b);

				// Buttons are added last, so they are drawn above every earlier child in this
				// layout.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(b.getScaledW(), b.getScaledH());
				layoutParams.setMargins(b.getScaledX(), b.getScaledY(), 0, 0);

				addView(btn, layoutParams);

				ReaderApplication.readeractivity.sendMessageBack("assetLoad", b.getNormal() );
			}
		}
	}

	public void runAutoPlay(boolean fromFullScreen) {
		// media is shared by the movie and sound loops, so at most one movie or sound starts, and
		// a sound starts only if no movie did; with two autoplay movies and one auto sound, only
		// the first movie plays.
		boolean media = false;
		int i = 0;

		// Run the autoplay of the video first -->
		// That way when you have a stack of movies
		// only the first one with autoplay will run
		for (i = 0; i < page.getMovies().size(); i++) {
			Movie m = page.getMovies().get(i);
			if (m.isAutoplay()) {
				if (!media) {
					media = true;
					// This relies on render() having added the tagged MovieArea; the cast assumes
					// that tag belongs to a MovieArea.
					MovieArea movieArea = (MovieArea) findViewWithTag("movie"+m.getId());
					movieArea.startMovie(fromFullScreen);
					ReaderApplication.readeractivity.sendMessageBack("assetLoad", m.getUrl() );
				}
			}
		}

		for (i = 0; i < page.getSounds().size(); i++) {
			Sound sound = page.getSounds().get(i);
			if (sound.isAuto()) {
				if (!media) {
					media = true;
					// The sound's delay is truncated to an int before it is passed to UISound.
					UISound.createAudio(ReaderApplication.readeractivity, page.getSounds().get(i), (int) page.getSounds().get(i).getDelay() );
					ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getSounds().get(i).getUrl() );
				}
			}
		}

		// Container children run their own autoplay regardless of whether a movie or sound was
		// started above.
		for (i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);

			if (childView instanceof ScrollableView) {
				((ScrollableView) childView).runAutoPlay();
			} else if (childView instanceof ScrollableHorizontalView) {
				((ScrollableHorizontalView) childView).runAutoPlay();
			} else if (childView instanceof ScrollableZoomView) {
				((ScrollableZoomView) childView).runAutoPlay();
			} else if (childView instanceof MultistateViewFlipper) {
				((MultistateViewFlipper) childView).runAutoPlay();
			}
		}
	}

	public void stopAutoPlay() {
		int i = 0;
		for (i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);

			if (childView instanceof ScrollableView) {
				((ScrollableView) childView).stopAutoPlay();
			} else if (childView instanceof ScrollableHorizontalView) {
				((ScrollableHorizontalView) childView).stopAutoPlay();
			} else if (childView instanceof ScrollableZoomView) {
				((ScrollableZoomView) childView).stopAutoPlay();
			} else if (childView instanceof MultistateViewFlipper) {
				((MultistateViewFlipper) childView).stopAutoPlay();
			}

		}
	}

	public void checkForMovieActions(Action a) {

		// Matches the "movie"+id tag set in render().
		String movieid = "movie" + a.getMovie();
		// The lookup returns null when no such movie exists, for example before render() or after
		// cleanUp(), and the action is then ignored.
		MovieArea movieArea = (MovieArea) findViewWithTag(movieid);

		if ( movieArea != null )
		{
			// START and PLAY both start from the beginning path with fromFullScreen false; any
			// unrecognised option does nothing.
			if (a.getOption().equals(Movie.START) || a.getOption().equals(Movie.PLAY)) {
				movieArea.startMovie(false);
			} else if (a.getOption().equals(Movie.PAUSE)) {
				movieArea.pauseMovie();
			} else if (a.getOption().equals(Movie.STOP)) {
				movieArea.stopMovie();
			} else if (a.getOption().equals(Movie.RESUME)) {
				movieArea.resumeMovie();
			}
		}
	}

	public void stopMovieBecauseSoundStarted(int mid) {

		for (int i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);

			if (childView != null) {

				if (childView instanceof MovieArea) {
					
					MovieArea movieArea = (MovieArea)childView;
					
					// Every directly held movie except the one tagged "movie"+mid is stopped;
					// containers receive mid and handle their own movies.
					if ( !movieArea.getTag().equals("movie"+mid))
					{
						movieArea.stopMovie();
					}
				} 
				else if (childView instanceof MultistateViewFlipper) {
					((MultistateViewFlipper) childView).stopMovieBecauseSoundStarted(mid);
				} else if (childView instanceof ScrollableView) {
					((ScrollableView) childView).stopMovieBecauseSoundStarted(mid);
				} else if (childView instanceof ScrollableHorizontalView) {
					((ScrollableHorizontalView) childView).stopMovieBecauseSoundStarted(mid);
				} else if (childView instanceof ScrollableZoomView) {
					((ScrollableZoomView) childView).stopMovieBecauseSoundStarted(mid);
				}
			}
		}
	}

	// cleanup all the content we used in our page
	public void cleanUp() {
		TMLog.ed(getClass(), "cleanup ");
		for (int i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);

			// PageImageView children are left untouched here, although removeAllViews() below
			// still detaches them.
			if (childView != null && !(childView instanceof PageImageView)) {

				if (childView instanceof MovieArea) {
					((MovieArea) childView).stopMovie();
				} else if (childView instanceof MultistateViewFlipper) {
					((MultistateViewFlipper) childView).cleanUp();
				} else if (childView instanceof ScrollableView) {
					((ScrollableView) childView).cleanUp();
				} else if (childView instanceof ScrollableHorizontalView) {
					((ScrollableHorizontalView) childView).cleanUp();
				} else if (childView instanceof ScrollableZoomView) {
					((ScrollableZoomView) childView).cleanUp();
				} else if (childView instanceof ImageView) {
					((ImageView) childView).setImageBitmap(null);
				} else if (childView instanceof FrameLayout) {
					// The search goes exactly four levels deep (FrameLayout, FrameLayout,
					// LinearLayout, FrameLayout) to reach UIWebview instances, so webviews at any
					// other depth are not unloaded.
					FrameLayout rl = (FrameLayout) childView;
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
		}

		// All children are removed and the flag is reset, so the next render() rebuilds the
		// overlay from the page model.
		removeAllViews();
		contentLoaded = false;

	}
}
