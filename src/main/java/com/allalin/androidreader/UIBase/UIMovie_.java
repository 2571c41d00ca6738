/*
 * Places a movie described by a Movie model into a page, fits the video inside its scaled frame,
 * and plays it on a TextureView through one shared MediaPlayer. It can add overlay controls and a
 * close button, and can hand playback to the full-screen activity. Most state is static, so only
 * one inline movie is tracked at a time. createMovie builds the container and records
 * currentMovie; the TextureView's surface callback then sets up, prepares and starts the player,
 * and onPrepared starts the countdown timer that refreshes and auto-hides the controls. stopMovie
 * pauses the player, resets currentMovie and the flags, and tells background music that the
 * movie's audio stopped; the public stop methods then detach the container from the article
 * layout.
 */
package com.allalin.androidreader.UIBase;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.MovieFullScreen;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;

/**
 * Listens to its own TextureView surface, the player's prepared and completion events, touches on
 * the video and clicks on the close button; the SurfaceHolder callbacks are empty.
 */
@Deprecated
public class UIMovie_ implements TextureView.SurfaceTextureListener, SurfaceHolder.Callback, View.OnTouchListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, View.OnClickListener {
	private TwixlReaderAndroidActivity mActivity;
	/**
	 * Static, so every stop and remove method works on the view from the latest createMovie call,
	 * whichever instance calls it.
	 */
	protected static TextureView videoview;
	private ImageView closeview;
	/**
	 * Runs 5 s with 300 ms ticks; each tick refreshes the time labels and seek bar, and onFinish
	 * hides the controls and restarts the timer, so it keeps cycling until cancelled.
	 */
	public static CountDownTimer timer;
	public static boolean isMovieFullscreen = false;
	private long previous;
	/**
	 * Identifies the movie on screen. createMovie refuses a movie with the same id; stopMovie and
	 * the error toast replace it with an empty Movie so that the same movie can be created again.
	 */
	public static Movie currentMovie = new Movie();
	public static boolean isMoviePlaying;
	public static MediaPlayer mMediaPlayer;
	public static RelativeLayout videocontrols;
	public static RelativeLayout globalmoviecontainer;
	public static MediaController ctlr;
	private Movie mMovie;
	/**
	 * Raw metadata string; startMovie only checks it for null, and it is only set for local files
	 * whose metadata read succeeds.
	 */
	private String hasAudio;
	/**
	 * Start delay in seconds, applied only to the first start in onSurfaceTextureAvailable; the
	 * play button passes 0.
	 */
	private int mDelay;
	/**
	 * Layout type of the last created movie, matched by handleMultistateMovies together with the
	 * static identifier.
	 */
	private static MovieLayoutType parentType;
	/**
	 * Translucent grey: alpha 60 of 255 over RGB 163.
	 */
	private int MOVIE_CONTROLS_BACKGROUND_COLOR = Color.argb(60, 163, 163, 163);
	private static int identifier;

	/**
	 * VANILLA uses the movie's own scaled coordinates; MULTISTATE and SCROLLABLE add the
	 * nestedX/nestedY offset passed to createMovie.
	 */
	public static enum MovieLayoutType {
		VANILLA, MULTISTATE, SCROLLABLE
	}

	/**
	 * Returns the new container after adding it to interactiveContainter, or returns null and
	 * changes nothing when a movie with this id is already current. Playback starts later, once
	 * the TextureView gets its surface.
	 */
	public RelativeLayout createMovie(TwixlReaderAndroidActivity activity, Movie m, MovieLayoutType layouttype, int nestedX, int nestedY, RelativeLayout interactiveContainter, int delay, int identifier) {
		TMLog.ed(getClass(), "createMovie");
		mActivity = activity;
		mMovie = m;
		parentType = layouttype;
		mDelay = delay;
		UIMovie_.identifier = identifier;
		// 40 dp in pixels, e.g. 80 px at density 2.0.
		int MOVIE_CONTROLS_HEIGHT = (int) (40 * ReaderApplication.screenDensity);
		UISound.stopSound();
		// Must run before initMovieControls, whose view lookups use these ids.
		setIds();

		if (currentMovie.getId() != m.getId()) {
			ScrollView scrollview = activity.getScrollView(ReaderApplication.currentArticle);
			if (scrollview != null) {
				RelativeLayout mRl = (RelativeLayout) scrollview.getChildAt(0);

				// Detaches the previous movie's container from the article's scroll content before
				// the static references are replaced below.
				if (videoview != null && globalmoviecontainer != null) {
					try {
						mRl.removeView(globalmoviecontainer);
					} catch (Exception e) {
						TMLog.e(getClass(), "Failed to remove view", e);
					}

				}
			}

			boolean isNested = MovieLayoutType.MULTISTATE == layouttype || MovieLayoutType.SCROLLABLE == layouttype;
			int movieX, movieY;
			if (isNested) {
				// this contains a scale corrected position so we need to
				// compensate for that
				movieX = (int) Math.round(m.getX() * ReaderApplication.scale + nestedX);
				movieY = (int) Math.round(m.getY() * ReaderApplication.scale + nestedY);
			} else {
				movieX = Math.round(m.getScaledX());
				movieY = Math.round(m.getScaledY());
			}
			// Frame size in pixels; the container gets exactly this size and the video is fitted
			// inside it.
			int moview = (int) Math.round(m.getW() * ReaderApplication.scale);
			int movieh = (int) Math.round(m.getH() * ReaderApplication.scale);

			double movieWScale = m.getW() * ReaderApplication.scale;
			double movieHScale = m.getH() * ReaderApplication.scale;

			// Defaults to the frame size, so when metadata isn't read (remote URL or an exception)
			// the fit below yields the whole frame.
			double movieRealWidth = movieWScale;
			double movieRealHeight = movieHScale;

			if (!(mMovie.getUrl().startsWith("http://") || mMovie.getUrl().startsWith("https://"))) {
				try {
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();

					// Magazine apps read the bundled asset under magazine/, others resolve the
					// file through FileLocator, the same choice onSurfaceTextureAvailable makes
					// for the player.
					if (ReaderApplication.appType == Publication.Type.magazine) {
						AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets().openFd("magazine/" + mMovie.getUrl());
						retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

					} else {
						retriever.setDataSource(FileLocator.getPathForUrl(mMovie.getUrl(), mActivity, 0, 0, 0, false).toString());
					}
					movieRealWidth = Double.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
					movieRealHeight = Double.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
					hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
					retriever.release();
				} catch (Exception e) {
					TMLog.e(getClass(), e);
				}
			}

			double movieWidth;
			double movieHeight;

			// Aspect fit: frame 400x300 with a 1920x1080 video takes the landscape branch, giving
			// height 300 and width 300*1920/1080 = 533.3.
			if (moview > movieh) {
				// Height is limited
				if (movieRealWidth > movieRealHeight) { // Landscape
					movieHeight = movieh;
					movieWidth = movieHeight * movieRealWidth / movieRealHeight;
				} else { // Portrait
					movieWidth = moview;
					movieHeight = movieWidth * movieRealHeight / movieRealWidth;
				}
			} else {
				// Width is limited
				if (movieRealWidth > movieRealHeight) { // Landscape
					movieWidth = moview;
					movieHeight = movieWidth * movieRealHeight / movieRealWidth;
				} else { // Portrait
					movieHeight = movieh;
					movieWidth = movieHeight * movieRealWidth / movieRealHeight;
				}
			}
			// Clamps any overshoot: the 533.3 width above becomes 400 and height 400*1080/1920 =
			// 225, so the video fits inside the frame.
			if (movieWidth > moview) {
				movieWidth = moview;
				movieHeight = movieWidth * movieRealHeight / movieRealWidth;
			} else if (movieHeight > movieh) {
				movieHeight = movieh;
				movieWidth = movieHeight * movieRealWidth / movieRealHeight;
			}

			// Recorded before the views are built, so a repeat call for this movie returns null
			// from here on.
			currentMovie = m;

			globalmoviecontainer = new RelativeLayout(activity);
			globalmoviecontainer.setTag(m);

			RelativeLayout.LayoutParams containerparams = new RelativeLayout.LayoutParams(moview, movieh);

			containerparams.setMargins(movieX, movieY, 0, 0);

			if (MovieLayoutType.MULTISTATE == layouttype || MovieLayoutType.SCROLLABLE == layouttype) {
				isMovieFullscreen = false;
			}

			// The video view is tagged with the movie id, while the container is tagged with the
			// Movie itself.
			videoview = new TextureView(activity);
			videoview.setTag(m.getId());
			// Set before the surface exists, so the flag is true during the start delay too;
			// onSurfaceTextureAvailable clears it if setup fails.
			isMoviePlaying = true;
			// An empty analytics name is tracked by movie id; otherwise the name is tracked under
			// "movie".
			if ("".equals(m.getAnalyticsName())) {
				Analytics.trackPageView(false, new String[] { String.valueOf(m.getId()) });
			} else {
				Analytics.trackPageView(false, new String[] { "movie", m.getAnalyticsName() });
			}

			// The player is set up in onSurfaceTextureAvailable once this view has a surface.
			videoview.setSurfaceTextureListener(this);
			// The video is centred in the frame; the bands around it are black only when controls
			// are shown, since only that branch sets the background.
			RelativeLayout.LayoutParams centerlp = new RelativeLayout.LayoutParams((int) movieWidth, (int) movieHeight);
			centerlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			centerlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			globalmoviecontainer.addView(videoview, centerlp);

			if (m.isShowControls()) {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				videocontrols = (RelativeLayout) inflater.inflate(R.layout.video, null);
				videocontrols.setBackgroundColor(MOVIE_CONTROLS_BACKGROUND_COLOR);
				videocontrols.setTag("videocontrols");
				videocontrols.setVisibility(View.VISIBLE);

				RelativeLayout.LayoutParams lpcontrols = new RelativeLayout.LayoutParams(moview, MOVIE_CONTROLS_HEIGHT);

				// The bar spans the frame width and sits on its bottom edge: top margin is frame
				// height minus the 40 dp bar height.
				lpcontrols.setMargins(0, movieh - MOVIE_CONTROLS_HEIGHT, 0, 0);
				// Starts the touch debounce window, so a touch within 200 ms is ignored.
				previous = System.currentTimeMillis();

				videoview.setOnTouchListener(this);

				globalmoviecontainer.addView(videocontrols, lpcontrols);

				globalmoviecontainer.setBackgroundColor(Color.BLACK);

				if (!m.isReturnToPosterFrame()) {
					addCloseButton();
				}

				// Wired here before any player is prepared; onSurfaceTextureAvailable calls it
				// again after prepare so the seek bar and a new timer use the prepared player.
				initMovieControls(videocontrols, (int) ReaderApplication.width, (int) ReaderApplication.height, mMovie);
			}

			globalmoviecontainer.setLayoutParams(containerparams);

			// Every branch adds the container on top of the existing children of
			// interactiveContainter.
			if (MovieLayoutType.VANILLA == layouttype) {
				// plain insert
				activity.getCurrentArticle().getPagescount();
				if (interactiveContainter.getChildCount() == 0) {
					interactiveContainter.addView(globalmoviecontainer);
				} else {
					interactiveContainter.addView(globalmoviecontainer);
				}
			} else {// we are in a scrollable or multistate article
				interactiveContainter.addView(globalmoviecontainer);
			}
			return globalmoviecontainer;
		} else {
			return null;
		}
	}

	/**
	 * Stops and detaches any inline movie, then opens MovieFullScreen for the given movie at
	 * position 0.
	 */
	public void createFullscreenMovie(TwixlReaderAndroidActivity activity, Movie m) {
		UISound.stopSound();

		if (isMoviePlaying) {
			stopMovie();
			ScrollView scrollview = activity.getScrollView(ReaderApplication.currentArticle);
			RelativeLayout mRl = (RelativeLayout) scrollview.getChildAt(0);

			if (videoview != null && globalmoviecontainer != null) {
				try {
					mRl.removeView(globalmoviecontainer);
				} catch (Exception e) {
					TMLog.e(UIMovie_.class, "Failed to remove view", e);
				}
			}
		}

		Intent intent = new Intent(activity, MovieFullScreen.class);
		intent.putExtra("Movie", m);
		intent.putExtra("position", 0);
		activity.startActivity(intent);
	}

	/**
	 * Acts only when a movie is playing, came from a MULTISTATE layout and has the given
	 * identifier; its container is removed from the activity's interactive container, not from the
	 * scroll view.
	 */
	public void handleMultistateMovies(TwixlReaderAndroidActivity activity, int identifier) {
		if (isMoviePlaying && parentType != null && (parentType.equals(MovieLayoutType.MULTISTATE)) && UIMovie_.identifier == identifier) {
			stopMovie();
			RelativeLayout mRl = activity.getInteractiveContainer();

			if (mRl != null && videoview != null && globalmoviecontainer != null) {
				try {
					mRl.removeView(globalmoviecontainer);
				} catch (Exception e) {
					TMLog.e(UIMovie_.class, "Failed to remove view", e);
				}
			}
		}
	}

	/**
	 * Stops the movie and detaches its container from the article's scroll content when one
	 * exists.
	 */
	public void stopMovieBecauseSoundStarted(TwixlReaderAndroidActivity activity) {

		stopMovie();
		ScrollView scrollview = activity.getScrollView(ReaderApplication.currentArticle);
		if (scrollview != null) {

			RelativeLayout mRl = (RelativeLayout) scrollview.getChildAt(0);
			if (videoview != null && globalmoviecontainer != null) {
				try {
					mRl.removeView(globalmoviecontainer);
				} catch (Exception e) {
					TMLog.e(UIMovie_.class, "Failed to remove view", e);
				}

			}
		}
	}

	private void showUnableToPlayDialog(final TwixlReaderAndroidActivity activity) {
		TMLog.ed(getClass(), "showUnableToPlayDialog");
		Resources res = activity.getResources();
		Toast.makeText(activity, res.getString(R.string.UnablePlayVideo), Toast.LENGTH_SHORT).show();
		// Resetting currentMovie lets createMovie try the same movie again.
		currentMovie = new Movie();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		TMLog.ed(getClass(), "onSurfaceTextureAvailable");
		// Wraps the texture in a Surface for the player; an existing static player is reset to
		// idle so that a new data source can be set.
		Surface s = new Surface(surface);
		try {
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			} else {
				mMediaPlayer.reset();
			}

			// prepare the media player using the passed url
			if (mMovie.getUrl().startsWith("http://") || mMovie.getUrl().startsWith("https://")) {
				mMediaPlayer.setDataSource(mMovie.getUrl());
			} else { // it is not an external URL so we expect to find the video
				// in the assets
				if (ReaderApplication.appType == Publication.Type.magazine) {

					AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets().openFd("magazine/" + mMovie.getUrl());

					mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

				} else {
					mMediaPlayer.setDataSource(FileLocator.getPathForUrl(mMovie.getUrl(), mActivity, 0, 0, 0, false).toString());
				}
			}
			mMediaPlayer.setSurface(s);

			// prepare() is synchronous; its prepared event still reaches the listener registered
			// just after it, through the looper, and onPrepared starts the playback timer.
			mMediaPlayer.prepare();
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Looping follows currentMovie, which createMovie set to this movie; onPrepared sets
			// it again from mMovie.
			mMediaPlayer.setLooping(currentMovie.isLoop());

			// mDelay applies only to this first start.
			startMovie(mDelay);

			// Rebinds the controls now that the player is prepared, so the seek bar maximum is the
			// real duration.
			if (mMovie.isShowControls()) {
				initMovieControls(videocontrols, (int) ReaderApplication.width, (int) ReaderApplication.height, mMovie);
			}

			mMediaPlayer.setOnCompletionListener(this);
			/**
			 * Listener for any error that occurs during the movie's playback
			 */
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					return false;
				}
			});

		} catch (Exception e) {
			// Any failure in setting the source or preparing lands here: the playing flag is
			// cleared and a short toast is shown.
			TMLog.e(getClass(), e);
			isMoviePlaying = false;
			showUnableToPlayDialog(mActivity);
		}

	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		TMLog.ed(getClass(), "onSurfaceTextureSizeChanged");
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		TMLog.ed(getClass(), "onSurfaceTextureDestroyed");
		stopMovie();
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		TMLog.ed(getClass(), "onSurfaceTextureUpdated");
	}

	/**
	 * The SurfaceHolder callbacks do nothing; video goes through the TextureView listener only.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * Finds the controls by the ids from setIds, wires play/pause, the seek bar and the fullscreen
	 * button, and builds a new timer that replaces the static one. width and height are only
	 * passed on to clickFullscreen.
	 */
	private void initMovieControls(RelativeLayout videocontrols, final int width, final int height, Movie m) {
		TMLog.ed(getClass(), "initMovieControls");
		final TextView tvProgressCurrent = (TextView) videocontrols.findViewById(rtvProgressCurrent);
		final TextView tvProgressLeft = (TextView) videocontrols.findViewById(rtvProgressLeft);

		final ImageButton ibPlayPause = (ImageButton) videocontrols.findViewById(ribPlayPause);

		ibPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles on the player's real state; pausing also cancels the timer so the
				// controls stop auto-hiding, and playing restarts it.
				if (mMediaPlayer.isPlaying()) {
					ibPlayPause.setImageResource(R.drawable.media_play);
					pauseMovie(false);
					timer.cancel();
				} else {
					ibPlayPause.setImageResource(R.drawable.media_pause);
					startMovie(0);
					timer.start();
				}
			}
		});

		final SeekBar seekbar = (SeekBar) videocontrols.findViewById(rsbSeekbar);

		if (mMediaPlayer != null) {
			// Seek bar units are milliseconds, matching seekTo and getCurrentPosition.
			seekbar.setMax(mMediaPlayer.getDuration());
		}

		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				TMLog.ed(getClass(), "onStopTrackingToucb");
				// The timer resumes only if the player is playing; after a drag while paused it
				// stays cancelled.
				if (mMediaPlayer.isPlaying()) {
					timer.start();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				TMLog.ed(getClass(), "onProgressChanged");
				// The timer's own setProgress calls arrive with fromUser false and are skipped, so
				// only drags seek.
				if (fromUser) {
					timer.cancel();
					mMediaPlayer.seekTo(progress);

					// Integer millisecond division truncates: 75400 ms gives 75 s and shows
					// "1:15".
					double currentSeconds = (mMediaPlayer.getCurrentPosition() / 1000);
					int currentMinutes = (int) (currentSeconds / 60);
					int currentRemainder = (int) (currentSeconds % 60);
					tvProgressCurrent.setText(currentMinutes + (currentRemainder < 10 ? ":0" : ":") + currentRemainder);

					// With a 200000 ms duration and 75 s played, 125 s remain and show "-2:05".
					double leftSeconds = (mMediaPlayer.getDuration() / 1000) - currentSeconds;
					int leftMinutes = (int) (leftSeconds / 60);
					int leftRemainder = (int) (leftSeconds % 60);
					tvProgressLeft.setText("-" + leftMinutes + (leftRemainder < 10 ? ":0" : ":") + leftRemainder);
				}
			}
		});

		final ImageButton ibFullscreen = (ImageButton) videocontrols.findViewById(ribFullscreen);
		ibFullscreen.setEnabled(true);
		ibFullscreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickFullscreen(width, height, v);
			}
		});

		timer = new CountDownTimer(5000, 300) {
			@Override
			public void onTick(long millisUntilFinished) {

				// Every tick reads the static player, so this timer must only run while
				// mMediaPlayer is set.
				double currentSeconds = (mMediaPlayer.getCurrentPosition() / 1000);
				int currentMinutes = (int) (currentSeconds / 60);
				int currentRemainder = (int) (currentSeconds % 60);
				tvProgressCurrent.setText(currentMinutes + (currentRemainder < 10 ? ":0" : ":") + currentRemainder);

				double leftSeconds = (mMediaPlayer.getDuration() / 1000) - currentSeconds;
				int leftMinutes = (int) (leftSeconds / 60);
				int leftRemainder = (int) (leftSeconds % 60);
				tvProgressLeft.setText("-" + leftMinutes + (leftRemainder < 10 ? ":0" : ":") + leftRemainder);

				// A maximum below 1 means the duration wasn't known yet; that tick sets it instead
				// of moving the thumb.
				if (seekbar.getMax() < 1) {
					seekbar.setMax(mMediaPlayer.getDuration());
				} else {
					seekbar.setProgress(mMediaPlayer.getCurrentPosition());
				}

				if (videocontrols.getVisibility() == View.VISIBLE) {
					if (mMediaPlayer.isPlaying())
						ibPlayPause.setImageResource(R.drawable.media_pause);
					else
						ibPlayPause.setImageResource(R.drawable.media_play);
				}
			}

			@Override
			public void onFinish() {
				// After 5 s without a restart the controls hide; the timer restarts so the labels
				// keep updating.
				if (videocontrols.getVisibility() == View.VISIBLE) {
					videocontrols.setVisibility(View.INVISIBLE);
				}
				timer.cancel();
				timer.start();
			}
		};
	}

	private void startMovie(int delay) {
		TMLog.ed(getClass(), "startMovie");
		// Background music is told another audio source started only when the file reported audio
		// metadata.
		if (hasAudio != null) {
			UIBackgroundMusic.otherAudioStarted();
		}

		// The delay is in seconds. The delayed start is posted to the UI thread.
		if (delay > 0) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					// Reads the static player when the runnable fires, and raises the controls
					// above the video.
					if (mMediaPlayer != null) {
						mMediaPlayer.start();
					}

					if (videocontrols != null) {
						videocontrols.bringToFront();
					}

				}
			}, delay * 1000);
		} else {
			if (mMediaPlayer != null)
				mMediaPlayer.start();
		}
	}

	private void clickFullscreen(final int width, final int height, View v) {
		TMLog.ed(getClass(), "clickFullscreen");
		// The flag is set here and cleared again by stopMovie at the end of goToFullscreenMovie.
		if (!isMovieFullscreen) {
			isMovieFullscreen = true;
			RelativeLayout parent = (RelativeLayout) videoview.getParent();
			RelativeLayout controls = (RelativeLayout) parent.findViewWithTag("videocontrols");
			goToFullscreenMovie(width, height, parent, controls);
		}
	}

	private void goToFullscreenMovie(int width, int height, RelativeLayout parent, RelativeLayout controls) {
		TMLog.ed(getClass(), "goToFullscreenMovie");
		Intent intent = new Intent(mActivity, MovieFullScreen.class);
		// currentMovie and the position are read before stopMovie, which replaces currentMovie
		// with an empty Movie and pauses the player.
		intent.putExtra("Movie", currentMovie);

		intent.putExtra("position", mMediaPlayer.getCurrentPosition());
		mActivity.startActivity(intent);
		stopMovie();
	}

	/**
	 * Static and null-safe, so it works without an instance; true skips telling UIBackgroundMusic
	 * that other audio stopped.
	 */
	public static void pauseMovie(boolean fromBackgroundMusicUtil) {
		TMLog.ed(UIMovie_.class, "pauseMovie");

		if (mMediaPlayer != null)
			mMediaPlayer.pause();

		if (!fromBackgroundMusicUtil) {
			UIBackgroundMusic.otherAudioStopped();
		}

	}

	/**
	 * Resource ids copied by setIds; zero until it runs.
	 */
	private int rsbSeekbar;
	private int rtvProgressCurrent;
	private int rtvProgressLeft;
	private int ribPlayPause;
	private int ribFullscreen;

	private void setIds() {
		TMLog.ed(getClass(), "setIds");
		rsbSeekbar = R.id.sbSeekbar;
		rtvProgressCurrent = R.id.tvProgressCurrent;
		rtvProgressLeft = R.id.tvProgressLeft;
		ribPlayPause = R.id.ibPlayPause;
		ribFullscreen = R.id.ibFullscreen;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		TMLog.ed(getClass(), "onTouch");
		// Touches closer than 200 ms to the last handled one are ignored; returning false leaves
		// the event unconsumed.
		if (System.currentTimeMillis() - previous > 200) {
			previous = System.currentTimeMillis();
			if (videocontrols != null) {
				if (videocontrols.getVisibility() == View.VISIBLE) {
					videocontrols.setVisibility(View.INVISIBLE);
				} else {
					videocontrols.setVisibility(View.VISIBLE);
				}
			}
			// Restarting gives another full 5 s before the controls hide.
			if (timer != null) {
				timer.cancel();
				timer.start();
			}
		}
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		TMLog.ed(getClass(), "onCompletion");
		// A returnToPosterFrame movie is stopped and removed; non-looping movies also tell
		// background music their audio ended.
		if (mMovie != null && mMovie.isReturnToPosterFrame()) {
			stopMovie();
		}
		if (mMovie != null && !mMovie.isLoop()) {
			UIBackgroundMusic.otherAudioStopped();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		TMLog.ed(getClass(), "onPrepared");
		// Looping is set again from mMovie on preparation.
		mp.setLooping(mMovie.isLoop());

		// The timer exists only after initMovieControls ran, which happens only when controls are
		// shown.
		if (mMovie.isShowControls() && timer != null) {
			timer.start();
		}
	}

	private void addCloseButton() {
		TMLog.ed(getClass(), "addCloseButton");
		// A 30 dp square at the top-left with 5 px margins; globalmoviecontainer must already
		// exist.
		Drawable drawable = mActivity.getResources().getDrawable(R.drawable.webpopupclose);
		closeview = new ImageView(mActivity);
		closeview.setImageDrawable(drawable);
		closeview.setTag("closeview");
		RelativeLayout.LayoutParams closeview_lp = new RelativeLayout.LayoutParams((int) (30.0 * ReaderApplication.screenDensity),
				(int) (30.0 * ReaderApplication.screenDensity));
		closeview_lp.setMargins(5, 5, 0, 0);
		closeview.setOnClickListener(this);
		globalmoviecontainer.addView(closeview, closeview_lp);
	}

	@Override
	public void onClick(View v) {
		TMLog.ed(getClass(), "onClick");
		// only the close button is handled here
		if (v.getTag() != null && v.getTag().equals("closeview")) {
			stopMovie();
			removeFromView();
		}
	}

	private void removeFromView() {
		// Hides both views before removing the container from the first child of the article's
		// scroll view.
		RelativeLayout mRl = (RelativeLayout) mActivity.getScrollView(ReaderApplication.currentArticle).getChildAt(0);

		if (videoview != null && globalmoviecontainer != null) {
			try {
				videoview.setVisibility(View.INVISIBLE);
				globalmoviecontainer.setVisibility(View.INVISIBLE);

				mRl.removeView(globalmoviecontainer);
			} catch (Exception e) {
				TMLog.e(UIMovie_.class, "Failed to remove view", e);
			}
		}
	}

	/**
	 * Pauses (which notifies background music), resets the shared state and cancels the timer;
	 * only returnToPosterFrame movies are removed from the view here, and other callers detach the
	 * container themselves.
	 */
	private void stopMovie() {
		TMLog.ed(getClass(), "stopMovie");
		pauseMovie(false);

		currentMovie = new Movie();
		if (timer != null)
			timer.cancel();
		isMoviePlaying = false;
		isMovieFullscreen = false;
		UIBackgroundMusic.otherAudioStopped();
		if (mMovie != null && mMovie.isReturnToPosterFrame()) {
			removeFromView();
		}
	}

	/**
	 * Only hides the static controls; the player and the container are left as they are.
	 */
	public static void movieCleanup() {
		TMLog.ed(UIMovie_.class, "movieCleanup");
		if (UIMovie_.videocontrols != null) UIMovie_.videocontrols.setVisibility(View.INVISIBLE);
	}
}
