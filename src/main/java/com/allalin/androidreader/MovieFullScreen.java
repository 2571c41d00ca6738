/*
 * Plays one movie full screen with a tap-to-toggle control bar overlaid at the bottom. onCreate
 * reads the Movie from the launching intent, sizes a TextureView so the video fits the screen at
 * its own aspect ratio, and centers it. Playback only begins in onSurfaceTextureAvailable, where
 * the MediaPlayer is created or reset, fed from a web URL, an app asset or a local file, prepared
 * and started at startPos. A repeating CountDownTimer refreshes the time labels and seekbar,
 * records startPos for state saving, and hides the controls each time its five seconds run out.
 * cleanupActivity cancels that timer and releases the player on every exit path.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;

/**
 * Activity that also acts as the TextureView listener, so it learns when the video surface can
 * receive frames.
 */
public class MovieFullScreen extends Activity implements TextureView.SurfaceTextureListener {
    private Activity mActivity;
    private Movie mMovie;
    private RelativeLayout videocontrols;
    /**
     * Set in onCreate to 40 density-scaled pixels; initMovieControls uses it for the bar height
     * and to push the bar to the bottom edge.
     */
    public int MOVIE_CONTROLS_HEIGHT;
    /**
     * Translucent grey (alpha 60 of 255) painted behind the control bar.
     */
    private int MOVIE_CONTROLS_BACKGROUND_COLOR = Color.argb(60, 163, 163, 163);

    private int screenWidth, screenHeight;

    public MediaPlayer mMediaPlayer;

    /**
     * Playback position in milliseconds: seeded from the intent or saved state, overwritten on
     * every timer tick, and passed to seekTo once the player starts.
     */
    private int startPos = 0;
    /**
     * View ids filled in by setIds, which must run before initMovieControls looks the views up.
     */
    private int rsbSeekbar, rtvProgressCurrent, rtvProgressLeft, ribPlayPause, ribFullscreen;
    private SeekBar seekbar;
    protected CountDownTimer timer;

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TMLog.ed(this.getClass(), "onCreate");

        setContentView(R.layout.movie_fullscreen);

        screenWidth = ReaderApplication.getScreenWidth();
        screenHeight = ReaderApplication.getScreenHeight();
        MOVIE_CONTROLS_HEIGHT = (int) (40 * ReaderApplication.screenDensity);

        // resolve the resource ids of the movie controls
        setIds();

        mActivity = this;
        RelativeLayout relLayout = (RelativeLayout) findViewById(R.id.relLayout);
        RelativeLayout movieRelLayout = (RelativeLayout) findViewById(R.id.videoRelLayout);

        final Intent intent = getIntent();
        mMovie = (Movie) intent.getSerializableExtra("Movie");

        // A null bundle means a fresh launch, so the position comes from the caller; after
        // recreation the last ticked position is used instead.
        if (savedInstanceState == null) {
            startPos = intent.getIntExtra("position", 0);
        } else {
            startPos = savedInstanceState.getInt("startPos");
        }

        // The video container covers the whole screen; the TextureView inside it is sized and
        // centered below.
        LayoutParams videolp = new LayoutParams(screenWidth, screenHeight);
        videolp.setMargins(0, 0, 0, 0);
        movieRelLayout.setLayoutParams(videolp);

        TextureView textureView = new TextureView(this);

        // Get width of Movie based on MetaData
        double movieRealWidth = mMovie.getW();
        double movieRealHeight = mMovie.getH();
        double movieWidth = 0, movieHeight = 0;

        // Only local sources are probed for their real pixel size; remote URLs keep the width and
        // height stored in the Movie.
        if (!mMovie.getUrl().startsWith("http://") && !mMovie.getUrl().startsWith("https://")) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                if (ReaderApplication.appType == Publication.Type.magazine) {
                
                	String movieUri = mMovie.getUrl().replace(".mp4", "");
                	movieUri = movieUri.replace("MediaResources", "android.resource://" + mActivity.getPackageName() + "/raw");
                	retriever.setDataSource(movieUri);
                
                } else {
                
                	retriever.setDataSource(FileLocator.getPathForUrl(mMovie.getUrl(), mActivity, 0, 0, 0, false).toString());
                }

                // A missing or non-numeric metadata value throws here; the catch logs it and keeps
                // whatever dimensions were set so far.
                movieRealWidth = Double.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                movieRealHeight = Double.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                retriever.release();
            } catch (Exception e) {
                TMLog.e(this.getClass(), e);
            }
        }

        // Calculate the width and height of the surfaceView
        if (screenWidth > screenHeight) {
            if (movieRealWidth > movieRealHeight) {
                movieHeight = screenHeight;
                movieWidth = (screenHeight * movieRealWidth) / movieRealHeight;
            } else {
                movieWidth = screenWidth;
                movieHeight = (screenWidth * movieRealHeight) / movieRealWidth;
            }
        } else {
            if (movieRealWidth > movieRealHeight) {
                movieWidth = screenWidth;
                movieHeight = (screenWidth * movieRealHeight) / movieRealWidth;
            } else {
                movieHeight = screenHeight;
                movieWidth = (screenHeight * movieRealWidth) / movieRealHeight;
            }
        }

        // Second pass clamps any overflow while keeping the ratio. Continuing the example, 1422 >
        // 1280, so width 1280 and height 1280*1080/1920 = 720.
        if (movieWidth > screenWidth) {
            movieWidth = screenWidth;
            movieHeight = (screenWidth * movieRealHeight) / movieRealWidth;
        } else if (movieHeight > screenHeight) {
            movieHeight = screenHeight;
            movieWidth = (screenHeight * movieRealWidth) / movieRealHeight;
        }
        LayoutParams texturelp = new LayoutParams((int) movieWidth, (int) movieHeight);
        // Equal margins on both sides center the view; in the example that gives 0 horizontally
        // and (800-720)/2 = 40 vertically.
        texturelp.setMargins((screenWidth - (int) movieWidth) / 2, (screenHeight - (int) movieHeight) / 2, (screenWidth - (int) movieWidth) / 2, (screenHeight - (int) movieHeight) / 2);
        textureView.setLayoutParams(texturelp);

        // The player is built in onSurfaceTextureAvailable once this view has a surface, not here.
        textureView.setSurfaceTextureListener(this);
        movieRelLayout.addView(textureView);

        // init the movie controls
        initMovieControls(relLayout);

        // Falls back to the numeric movie id when no analytics name is set.
        if (TextUtils.isEmpty(mMovie.getAnalyticsName())) {
            Analytics.trackPageView(false, new String[]{"movie", String.valueOf(mMovie.getId())});
        } else {
            Analytics.trackPageView(false, new String[]{"movie", mMovie.getAnalyticsName()});
        }

        // Movies that return to their poster frame close themselves on completion, so they get no
        // close button.
        if (!mMovie.isReturnToPosterFrame()) {
            addCloseButton(relLayout);
        }

        // Tapping anywhere on the video shows or hides the control bar.
        movieRelLayout.setOnClickListener((new OnClickListener() {

            public void onClick(View v) {
            	toggleMovieControls();
            }
        }));
    }

    @SuppressWarnings("deprecation")
	private void addCloseButton(RelativeLayout relLayout) {
        TMLog.ed(this.getClass(), "addCloseButton");

        Resources res = mActivity.getResources();
        Drawable drawable = res.getDrawable(R.drawable.webpopupclose);
        final ImageView closeview = new ImageView(mActivity);
        closeview.setImageDrawable(drawable);
        closeview.setTag("closeview");
        LayoutParams closeview_lp = new LayoutParams((int) (30 * ReaderApplication.screenDensity), (int) (30 * ReaderApplication.screenDensity));
        closeview_lp.setMargins(5, 5, 0, 0);
        closeview.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                cleanupActivity();
                finish();
            }
        });
        relLayout.addView(closeview, closeview_lp);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        TMLog.ed(this.getClass(), "onSaveInstanceState");

        // Saves the last position the timer recorded, so a recreated activity resumes within about
        // 300 ms of where it was.
        savedInstanceState.putInt("startPos", startPos);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        TMLog.ed(this.getClass(), "onBackPressed");
        cleanupActivity();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        TMLog.ed(this.getClass(), "onDestroy");
        cleanupActivity();
        super.onDestroy();
    }

    /**
     * Can run more than once, for example from a close button and again from onDestroy; the null
     * checks make later calls skip work already done.
     */
    private void cleanupActivity() {
        TMLog.ed(this.getClass(), "cleanupActivity");

        // Sets the fromFullScreen flag on the reader activity on every exit path.
        ReaderApplication.readeractivity.fromFullScreen = true;

        // Stop the timer
        if (timer != null) {
            timer.cancel();
        }

        // release the video
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            // Clearing the field lets the listeners and null checks elsewhere see that no player
            // remains.
            mMediaPlayer = null;
        }
    }

    /**
     * Inflates the bar, wires play/pause, seek and exit, and creates the refresh timer; onCreate
     * calls it before the player exists.
     */
    public void initMovieControls(RelativeLayout relLayout) {
        TMLog.ed(this.getClass(), "initMovieControls");

        videocontrols = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.video, null);

        LayoutParams videocontrolslp = new LayoutParams(screenWidth, MOVIE_CONTROLS_HEIGHT);
        // A top margin of screen height minus bar height pins the bar to the bottom edge.
        videocontrolslp.setMargins(0, screenHeight - MOVIE_CONTROLS_HEIGHT, 0, 0);
        videocontrols.setLayoutParams(videocontrolslp);
        videocontrols.setBackgroundColor(MOVIE_CONTROLS_BACKGROUND_COLOR);
        videocontrols.setTag("videocontrols");

        final TextView tvProgressCurrent = (TextView) videocontrols.findViewById(rtvProgressCurrent);
        final TextView tvProgressLeft = (TextView) videocontrols.findViewById(rtvProgressLeft);

        final ImageButton ibPlayPause = (ImageButton) videocontrols.findViewById(ribPlayPause);

        ibPlayPause.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Icon, player and timer change together; pausing cancels the timer, so the labels
                // freeze and the bar no longer hides itself.
                if (mMediaPlayer != null) {
                    if (!mMediaPlayer.isPlaying()) {
                        ibPlayPause.setImageResource(R.drawable.media_pause);
                        mMediaPlayer.start();
                        timer.start();
                    } else {
                        ibPlayPause.setImageResource(R.drawable.media_play);
                        mMediaPlayer.pause();
                        timer.cancel();
                    }
                }
            }
        });

        seekbar = (SeekBar) videocontrols.findViewById(rsbSeekbar);

        // In onCreate this is normally still null, so the maximum is set later by
        // onSurfaceTextureAvailable or the first tick.
        if (mMediaPlayer != null) {
            seekbar.setMax(mMediaPlayer.getDuration());
        }

        seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
                TMLog.ed(this.getClass(), "onStopTrackingTouch");

                // Restarts the refresh cycle after a drag, but only while the movie is playing.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    timer.start();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; setProgress calls from the timer arrive with fromUser
                // false. Cancelling the timer stops ticks from moving the thumb mid-drag.
                if (fromUser) {
                    timer.cancel();
                    if (mMediaPlayer != null) {
                        mMediaPlayer.seekTo(progress);

                        // Integer division drops the milliseconds before widening: 65400 ms gives
                        // 65 s, shown as "1:05".
                        double seconds = mMediaPlayer.getCurrentPosition() / 1000;
                        int minutes = (int) (seconds / 60);
                        int remainder = (int) (seconds % 60);
                        tvProgressCurrent.setText(minutes + (remainder < 10 ? ":0" : ":") + remainder);
                    }
                }
            }
        });

        // Runs 5000 ms with a tick every 300 ms. onFinish restarts it, so it repeats until
        // cancelled, and each restart gives the bar another five seconds before it hides.
        timer = new CountDownTimer(5000, 300) {

            public void onTick(long millisUntilFinished) {

                // Keeps startPos current for onSaveInstanceState.
                startPos = mMediaPlayer.getCurrentPosition();

                double currentSeconds = mMediaPlayer.getCurrentPosition() / 1000;
                int currentMinutes = (int) (currentSeconds / 60);
                int currentRemainder = (int) (currentSeconds % 60);
                tvProgressCurrent.setText(currentMinutes + (currentRemainder < 10 ? ":0" : ":") + currentRemainder);

                // Remaining time is whole seconds of duration minus elapsed: a 125000 ms movie at
                // 65400 ms gives 125 - 65 = 60, shown as "-1:00".
                double leftSeconds = (mMediaPlayer.getDuration() / 1000) - currentSeconds;
                int leftMinutes = (int) (leftSeconds / 60);
                int leftRemainder = (int) (leftSeconds % 60);
                tvProgressLeft.setText("-" + leftMinutes + (leftRemainder < 10 ? ":0" : ":") + leftRemainder);

                // A maximum below 1 means the seekbar was created before the duration was known;
                // that tick sets the range, and later ticks move the thumb.
                if (seekbar.getMax() < 1) {
                    seekbar.setMax(mMediaPlayer.getDuration());
                } else {
                    seekbar.setProgress(mMediaPlayer.getCurrentPosition());
                }
                
                // keep the play/pause icon in sync while the controls are shown
                if(videocontrols.getVisibility() == View.VISIBLE){
                    if (mMediaPlayer.isPlaying()) {
                        ibPlayPause.setImageResource(R.drawable.media_pause);
                    } else {
                        ibPlayPause.setImageResource(R.drawable.media_play);
                    }
                }
            }

            // Hides the bar when the countdown ends, then cancels and restarts the timer so the
            // label refresh goes on.
            public void onFinish() {
                TMLog.ed(this.getClass(), "onFinish");

                if(videocontrols.getVisibility() == View.VISIBLE){
                    videocontrols.setVisibility(View.INVISIBLE);
                }
                
                timer.cancel();
                timer.start();
            }
        };

        final ImageButton ibFullscreen = (ImageButton) videocontrols.findViewById(ribFullscreen);
        // In this screen the fullscreen button shows a back icon and simply leaves the activity.
        ibFullscreen.setTag("fullscreen");
        ibFullscreen.setImageResource(R.drawable.media_fullscreen_back);
        ibFullscreen.setEnabled(true);
        ibFullscreen.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                cleanupActivity();
                finish();
            }
        });

        relLayout.addView(videocontrols);
    }

    /**
     * Only flips visibility; the timer's next onFinish hides the bar again if it is visible.
     */
    private void toggleMovieControls() {
        TMLog.ed(this.getClass(), "toggleMovieControls");

        if (videocontrols.getVisibility() == View.VISIBLE) {
            videocontrols.setVisibility(View.INVISIBLE);
        } else {
            videocontrols.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the control view ids into fields used by initMovieControls.
     */
    private void setIds() {
        TMLog.ed(this.getClass(), "setIds");

        rsbSeekbar = R.id.sbSeekbar;
        rtvProgressCurrent = R.id.tvProgressCurrent;
        rtvProgressLeft = R.id.tvProgressLeft;
        ribPlayPause = R.id.ibPlayPause;
        ribFullscreen = R.id.ibFullscreen;
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * Returning false tells TextureView not to release the SurfaceTexture itself.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Can run again if a new texture is supplied; an existing player is reset and reused instead
     * of being replaced.
     */
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        TMLog.ed(this.getClass(), "onSurfaceTextureAvailable");

        Surface s = new Surface(surface);

        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            } else {
                mMediaPlayer.reset();
            }

            // Web URLs are streamed directly, magazine movies open from assets under "magazine/",
            // and anything else resolves to a file path through FileLocator.
            if (mMovie.getUrl().startsWith("http://") || mMovie.getUrl().startsWith("https://")) {
                    mMediaPlayer.setDataSource(mMovie.getUrl());
            } else {
                if (ReaderApplication.appType == Publication.Type.magazine) {
        			AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets()
        					.openFd("magazine/" + mMovie.getUrl());
        			mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
        					afd.getLength());
            } else {
            	 mMediaPlayer.setDataSource(FileLocator.getPathForUrl(mMovie.getUrl(), mActivity, 0, 0, 0, false)
                         .toString());
            }
            }
            mMediaPlayer.setSurface(s);
            // Synchronous prepare, so duration and seeking are usable on the lines that follow.
            mMediaPlayer.prepare();

            // Starts the countdown that refreshes the labels and later hides the controls.
            mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {

                public void onPrepared(MediaPlayer mp) {
                    if (timer != null) {
                        timer.start();
                    }

                }
            });

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setLooping(mMovie.isLoop());
            // Resumes at the saved or requested position, which is 0 on a fresh launch without a
            // "position" extra.
            mMediaPlayer.seekTo(startPos);
            mMediaPlayer.start();

            mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

                // Closes the screen when the movie should return to its poster frame; otherwise
                // the last frame stays up.
                public void onCompletion(MediaPlayer mp) {
                    mp.setLooping(mMovie.isLoop());

                    if (mMovie.isReturnToPosterFrame()) {
                        cleanupActivity();
                        finish();
                    }
                }
            });

            mMediaPlayer.setOnErrorListener(new OnErrorListener() {

                // Returning false means the error is not handled here, so MediaPlayer goes on to
                // call the completion listener.
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });

            // The duration is known after prepare, so the seekbar range can now match it.
            if (seekbar != null && mMediaPlayer != null) {
                seekbar.setMax(mMediaPlayer.getDuration());
            }
        } catch (Exception e) {
            TMLog.e(this.getClass(), e);
        }
    }
}
