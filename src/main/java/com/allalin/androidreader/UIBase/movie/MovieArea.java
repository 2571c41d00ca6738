/*
 * Shows one movie from a publication page inside a layout. startMovie measures the video, then
 * builds a container that holds a TextureView, an optional bottom control bar and an optional
 * close button, and adds it at the movie's scaled position. When the TextureView's surface becomes
 * available, a MediaPlayer is created on that surface from an http(s) URL, a bundled magazine
 * asset or a file path; it is prepared and started after the movie's delay. A CountDownTimer built
 * with the controls refreshes the time labels, seek bar and play icon, and hides the bar every
 * five seconds. stopMovie releases the player and removes the container; going fullscreen hands
 * the movie and its position to a separate activity and then stops playback here.
 */
package com.allalin.androidreader.UIBase.movie;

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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.MovieFullScreen;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.UIBase.UIBackgroundMusic;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;

/**
 * Acts as its own listener for the texture surface, touches on the video, player preparation and
 * completion, and close-button clicks, so all these callbacks share the fields below.
 */
public class MovieArea extends RelativeLayout implements TextureView.SurfaceTextureListener, SurfaceHolder.Callback, View.OnTouchListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, View.OnClickListener {
    private TextureView videoview;
    private RelativeLayout videocontrols;
    /**
     * Resource ids of the control bar's widgets. setIds fills them before initMovieControls looks
     * them up in the inflated bar.
     */
    private int rsbSeekbar, rtvProgressCurrent, rtvProgressLeft, ribPlayPause, ribFullscreen;
    private Movie movie;
    private MovieLayoutType parentType;
    private MediaPlayer mMediaPlayer;
    /**
     * Created only by initMovieControls, so it stays null when the movie shows no controls. The
     * null checks in onTouch and onPrepared rely on that.
     */
    private CountDownTimer timer;
    /**
     * Set from the video metadata only for local sources, so for an http(s) movie it keeps its
     * earlier value. playMovie reports other audio only when it is non-null.
     */
    private String hasAudio;
    private RelativeLayout globalmoviecontainer;
    private ImageView closeview;
    /**
     * Time of the last handled touch, used by onTouch to ignore touches that come within 200 ms of
     * it.
     */
    private long previous;
    /**
     * isMoviePlaying is true from the moment startMovie builds the views until stopMovie runs.
     * While it is true, later startMovie calls toggle pause and resume instead of building again.
     */
    private boolean isMovieFullscreen, isMoviePlaying = false;
    private int MOVIE_CONTROLS_BACKGROUND_COLOR = Color.argb(60, 163, 163, 163);
    /**
     * Forty density-independent pixels. With a screen density of 2.0 the bar is 80 px tall.
     */
    private int MOVIE_CONTROLS_HEIGHT = (int) (40.0 * ReaderApplication.screenDensity);

    public MovieArea(Context context, Movie m, MovieLayoutType layoutType) {
        super(context);
        this.movie = m;
        parentType = layoutType;
    }

    /**
     * fromFullScreen lets the fullscreen path call this without being sent back to fullscreen
     * again.
     */
    public void startMovie(boolean fromFullScreen) {

        UISound.stopSound();

        // A movie marked to play fullscreen opens the fullscreen activity instead of building
        // inline views.
        if (movie.isPlayFullscreen() && !fromFullScreen) {
            clickFullscreen();
        } else {
            if (!isMoviePlaying) {
                isMoviePlaying = true;
                this.setIds();

                // The box on the page: its position is already scaled, and its size is the movie's
                // width and height times the app scale, rounded to pixels.
                int movieX = Math.round(movie.getScaledX());
                int movieY = Math.round(movie.getScaledY());
                int moview = (int) Math.round(ReaderApplication.scale * movie.getW());
                int movieh = (int) Math.round(ReaderApplication.scale * movie.getH());

                // Used as the aspect-ratio fallback. If reading metadata fails or the source is
                // remote, the video is assumed to have the box's own proportions and fills it.
                double movieRealWidth = movie.getW() * ReaderApplication.scale;
                double movieRealHeight = movie.getH() * ReaderApplication.scale;

                // Remote URLs are not probed here. Only bundled or local files are opened to read
                // the real video size.
                if (!movie.getUrl().startsWith("http://") && !movie.getUrl().startsWith("https://")) {

                    try {
                        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                        // Magazine builds read the movie from the assets folder under "magazine/",
                        // through a descriptor with the asset's offset and length. The same rule
                        // is repeated when the player is given its source.
                        if (ReaderApplication.appType == Publication.Type.magazine) {
                            String source = "magazine/" + movie.getUrl();
                            AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets().openFd(source);
                            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        } else {
                            retriever.setDataSource(FileLocator.getPathForUrl(movie.getUrl(), this.getContext(), 0, 0, 0, false).toString());
                        }

                        movieRealWidth = Double.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        movieRealHeight = Double.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);

                        retriever.release();
                    } catch (Exception e) {
                        TMLog.e(this.getClass(), e);
                    }
                }

                // Fits the video into the box while keeping its aspect ratio. Example: a 400x300
                // box and 1920x1080 video give height 300 and width 533.3; the check below then
                // shrinks this to 400x225.
                double movieWidth, movieHeight;

                if (moview > movieh) {

                    if (movieRealWidth > movieRealHeight) {
                        movieHeight = movieh;
                        movieWidth = movieh * movieRealWidth / movieRealHeight;
                    } else {
                        movieWidth = moview;
                        movieHeight = moview * movieRealHeight / movieRealWidth;
                    }
                } else {
                    if (movieRealWidth > movieRealHeight) {
                        movieWidth = moview;
                        movieHeight = moview * movieRealHeight / movieRealWidth;
                    } else {
                        movieHeight = movieh;
                        movieWidth = movieh * movieRealWidth / movieRealHeight;
                    }
                }

                // Caps whichever side still overflows the box. The result is centred inside the
                // box, and the black background shows around it.
                if (movieWidth > moview) {
                    movieWidth = moview;
                    movieHeight = moview * movieRealHeight / movieRealWidth;
                } else if (movieHeight > movieh) {
                    movieHeight = movieh;
                    movieWidth = movieh * movieRealWidth / movieRealHeight;
                }

                // The outer container always takes the full box size and position. Only the
                // TextureView inside it is sized to the fitted video.
                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(moview, movieh);
                globalmoviecontainer = new RelativeLayout(this.getContext());
                lp.setMargins(movieX, movieY, 0, 0);

                // Embedded layouts reset the fullscreen flag so the fullscreen button works again.
                // Other layouts keep the flag's current value.
                if (parentType == MovieLayoutType.MULTISTATE || parentType == MovieLayoutType.SCROLLABLE)
                    isMovieFullscreen = false;

                videoview = new TextureView(this.getContext());
                videoview.setTag(movie.getId());
                isMoviePlaying = true;

                // Reports the view under the movie's analytics name, or under its numeric id when
                // no name is set.
                if (TextUtils.isEmpty(movie.getAnalyticsName())) {
                    Analytics.trackPageView(false, new String[]{"movie", String.valueOf(movie.getId())});
                } else {
                    Analytics.trackPageView(false, new String[]{"movie", movie.getAnalyticsName()});
                }

                // Setting this listener is what starts playback later: onSurfaceTextureAvailable
                // creates the player once the view is attached and drawn.
                videoview.setSurfaceTextureListener(this);

                RelativeLayout.LayoutParams centerlp = new RelativeLayout.LayoutParams((int) movieWidth, (int) movieHeight);
                centerlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                centerlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                globalmoviecontainer.addView(videoview, centerlp);

                if (movie.isShowControls()) {
                    LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    videocontrols = (RelativeLayout) inflater.inflate(R.layout.video, null);
                    videocontrols.setBackgroundColor(MOVIE_CONTROLS_BACKGROUND_COLOR);

                    videocontrols.setTag("videocontrols");
                    videocontrols.setVisibility(View.VISIBLE);
                    // The bar spans the box width and is pushed to the bottom edge. For example, a
                    // 300 px box with an 80 px bar gets a top margin of 220.
                    RelativeLayout.LayoutParams lpcontrols = new RelativeLayout.LayoutParams(moview, MOVIE_CONTROLS_HEIGHT);
                    lpcontrols.setMargins(0, movieh - MOVIE_CONTROLS_HEIGHT, 0, 0);

                    // Starts the touch debounce clock, so a touch in the first 200 ms is ignored.
                    previous = System.currentTimeMillis();

                    videoview.setOnTouchListener(this);

                    globalmoviecontainer.addView(videocontrols, lpcontrols);
                    globalmoviecontainer.setBackgroundColor(Color.BLACK);

                    // The close button is shown only when controls are shown and the movie does
                    // not return to its poster frame.
                    if (!movie.isReturnToPosterFrame()) {
                        addCloseButton();
                    }
                }

                globalmoviecontainer.setLayoutParams(lp);

                this.addView(globalmoviecontainer);
            } else {
                // A repeated start acts as a play/pause toggle, but only when the movie shows
                // controls.
                if (movie.isShowControls()) {
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        pauseMovie();
                    } else {
                        resumeMovie();
                    }
                }
            }
        }
    }

    public void pauseMovie() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Releasing the player, hiding and removing the container, and clearing the flags lets a later
     * startMovie build everything again from scratch. The released player reference is cleared.
     */
    public void stopMovie() {
        if (timer != null) {
            timer.cancel();
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        isMoviePlaying = false;
        isMovieFullscreen = false;

        UIBackgroundMusic.otherAudioStopped();

        if (videoview != null && globalmoviecontainer != null) {
            try {
                videoview.setVisibility(View.INVISIBLE);
                globalmoviecontainer.setVisibility(View.INVISIBLE);
                removeView(globalmoviecontainer);
            } catch (Exception e) {
                TMLog.e(MovieArea.class, "Failed to remove view", e);
            }
        }
    }

    public void resumeMovie() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    /**
     * delay is in seconds and becomes milliseconds for postDelayed. A delay of zero or less starts
     * at once, without bringing the controls to the front.
     */
    public void playMovie(int delay) {
        TMLog.ed(this.getClass(), "startMovie");

        if (hasAudio != null) {
            UIBackgroundMusic.otherAudioStarted();
        }
        // The delayed start is posted to the UI thread. stopMovie clears the player it releases,
        // so a start that comes after a stop does nothing.
        if (delay > 0) {
            postDelayed(new Runnable() {
                public void run() {

                    if (mMediaPlayer != null) {
                        mMediaPlayer.start();
                    }

                    if (videocontrols != null) {
                        ReaderApplication.readeractivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Explicitly bring the movie controls to the top
                                videocontrols.bringToFront();
                            }
                        });
                    }

                }
            }, delay * 1000);
        } else {
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        TMLog.ed(this.getClass(), "onSurfaceTextureAvailable");

        Surface s = new Surface(surface);

        try {
            // create a media player
            mMediaPlayer = new MediaPlayer();

            if (movie.getUrl().startsWith("http://") || movie.getUrl().startsWith("https://")) {
                mMediaPlayer.setDataSource(movie.getUrl());
            } else if (ReaderApplication.appType == Publication.Type.magazine) {
                String source = "magazine/" + movie.getUrl();
                AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets().openFd(source);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                mMediaPlayer.setDataSource(FileLocator.getPathForUrl(movie.getUrl(), this.getContext(), 0, 0, 0, false).toString());
            }

            mMediaPlayer.setSurface(s);
            // prepare() is synchronous; its prepared event still reaches the listener set just after
            // it, through the looper, and onPrepared starts the controls timer.
            mMediaPlayer.prepare();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setLooping(movie.isLoop());
            // Playback starts before initMovieControls runs, so the timer and the seek bar's
            // maximum are set up while the player is already prepared.
            playMovie((int) movie.getDelay());

            if (movie.isShowControls()) {
                initMovieControls();
            }

            mMediaPlayer.setOnCompletionListener(this);
            // Returning false tells MediaPlayer the error was not handled, so it goes on to call
            // the completion listener.
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
        } catch (Exception e) {
            TMLog.e(this.getClass(), e);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        TMLog.ed(this.getClass(), "onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        TMLog.ed(this.getClass(), "onSurfaceTextureDestroyed");
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        TMLog.ed(this.getClass(), "onSurfaceTextureUpdated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public enum MovieLayoutType {VANILLA, MULTISTATE, SCROLLABLE}

    /**
     * Must run before initMovieControls. startMovie calls it before the TextureView is attached,
     * and so before the surface callback.
     */
    private void setIds() {
        TMLog.ed(this.getClass(), "setIds");
        rsbSeekbar = R.id.sbSeekbar;
        rtvProgressCurrent = R.id.tvProgressCurrent;
        rtvProgressLeft = R.id.tvProgressLeft;
        ribPlayPause = R.id.ibPlayPause;
        ribFullscreen = R.id.ibFullscreen;
    }


    private void startControlsTimer() {

    }

    private void addMovieControlsToContainer(RelativeLayout movieControls, RelativeLayout childContainer, Movie movie, RelativeLayout.LayoutParams lpnested) {

    }

    /**
     * Returning false leaves the touch for other handlers after the bar has been toggled.
     */
    public boolean onTouch(View v, MotionEvent event) {
        TMLog.ed(this.getClass(), "onTouch");

        // Touches within 200 ms of the last handled one are dropped, so one gesture's stream of
        // events toggles the bar only once.
        if (System.currentTimeMillis() - previous > 200) {
            previous = System.currentTimeMillis();
            if (videocontrols != null) {
                if (videocontrols.getVisibility() == VISIBLE) {
                    videocontrols.setVisibility(INVISIBLE);
                } else {
                    videocontrols.setVisibility(VISIBLE);
                }
            }
            // Restarting the countdown gives the bar a fresh five seconds before the timer hides
            // it again.
            if (timer != null) {
                timer.cancel();
                timer.start();
            }
        }
        return false;
    }

    public void onCompletion(MediaPlayer mp) {
        TMLog.ed(this.getClass(), "onCompletion");
        // When returning to the poster frame, the whole player and container are torn down as soon
        // as the movie ends.
        if (movie != null && movie.isReturnToPosterFrame()) {
            stopMovie();
        }

        if (movie != null && !movie.isLoop()) {
            // A non-looping movie has ended, so report that its audio stopped
            UIBackgroundMusic.otherAudioStopped();
        }
    }

    public void onPrepared(MediaPlayer mp) {
        TMLog.ed(this.getClass(), "onPrepared");
        mp.setLooping(movie.isLoop());

        if (movie.isShowControls()) {
            // Starts the refresh and auto-hide cycle only when controls exist and the timer has
            // been built.
            if (timer != null) timer.start();
        }
    }

    private void addCloseButton() {
        TMLog.ed(this.getClass(), "addCloseButton");
        Drawable drawable = this.getContext().getResources().getDrawable(R.drawable.webpopupclose);
        closeview = new ImageView(this.getContext());
        closeview.setImageDrawable(drawable);
        closeview.setTag("closeview");
        // A 30 dp square close icon, inset 5 px from the container's top-left corner.
        RelativeLayout.LayoutParams closeview_lp = new RelativeLayout.LayoutParams((int) (30.0 * ReaderApplication.screenDensity), (int) (30.0 * ReaderApplication.screenDensity));
        closeview_lp.setMargins(5, 5, 0, 0);
        closeview.setOnClickListener(this);
        globalmoviecontainer.addView(closeview, closeview_lp);
    }

    public void onClick(View v) {
        TMLog.ed(this.getClass(), "onClick");
        // Only the close button carries this tag, so other clicks routed here do nothing.
        if (v.getTag() != null) {
            if (v.getTag().equals("closeview")) {
                stopMovie();
            }
        }
    }

    /**
     * Needs videocontrols from startMovie, the ids from setIds and, for the seek bar's maximum, a
     * player.
     */
    private void initMovieControls() {
        TMLog.ed(this.getClass(), "initMovieControls");

        final TextView tvProgressCurrent = (TextView) videocontrols.findViewById(rtvProgressCurrent);
        final TextView tvProgressLeft = (TextView) videocontrols.findViewById(rtvProgressLeft);

        final ImageButton ibPlayPause = (ImageButton) videocontrols.findViewById(ribPlayPause);

        ibPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing cancels the timer so the bar stays visible. Playing restarts it, so the
                // bar auto-hides again.
                if (mMediaPlayer.isPlaying()) {
                    ibPlayPause.setImageResource(R.drawable.media_play);
                    pauseMovie();
                    timer.cancel();
                } else {
                    ibPlayPause.setImageResource(R.drawable.media_pause);
                    playMovie(0);
                    timer.start();
                }
            }
        });

        final SeekBar seekbar = (SeekBar) videocontrols.findViewById(rsbSeekbar);
        // The duration is in milliseconds, so seek bar positions map directly to seekTo positions.
        if (mMediaPlayer != null) {
            seekbar.setMax(mMediaPlayer.getDuration());
        }

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                TMLog.ed(this.getClass(), "onStopTrackingToucb");
                if (mMediaPlayer.isPlaying()) {
                    timer.start();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Only user drags seek. Progress set by the timer's ticks has fromUser false and is
            // ignored here.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TMLog.ed(this.getClass(), "onProgressChanged");
                if (fromUser) {
                    // The countdown is cancelled while dragging so the bar is not hidden mid-seek;
                    // onStopTrackingTouch restarts it if the movie is playing.
                    timer.cancel();
                    mMediaPlayer.seekTo(progress);

                    // The integer division drops milliseconds before minutes and seconds are
                    // split. For example, 75,500 ms gives 75 s, shown as "1:15", and a duration of
                    // 200 s gives "-2:05".
                    double current = mMediaPlayer.getCurrentPosition() / 1000;
                    int minutes = (int) (current / 60);
                    int seconds = (int) (current % 60);
                    tvProgressCurrent.setText("" + minutes + ((seconds < 10) ? ":0" : ":") + seconds);

                    double left = mMediaPlayer.getDuration() / 1000 - current;
                    minutes = (int) (left / 60);
                    seconds = (int) (left % 60);
                    tvProgressLeft.setText("-" + minutes + ((seconds < 10) ? ":0" : ":") + seconds);
                }
            }
        });
        ImageButton ibFullscreen = (ImageButton) videocontrols.findViewById(ribFullscreen);
        ibFullscreen.setEnabled(true);

        ibFullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickFullscreen();
            }
        });

        // Ticks every 300 ms over five seconds. onFinish hides the bar and restarts the timer, so
        // the labels keep refreshing while the bar is hidden.
        timer = new CountDownTimer(5000, 300) {
            public void onTick(long millisUntilFinished) {
                double current = mMediaPlayer.getCurrentPosition() / 1000;
                int minutes = (int) (current / 60);
                int seconds = (int) (current % 60);
                tvProgressCurrent.setText("" + minutes + ((seconds < 10) ? ":0" : ":") + seconds);

                double left = mMediaPlayer.getDuration() / 1000 - current;
                minutes = (int) (left / 60);
                seconds = (int) (left % 60);
                tvProgressLeft.setText("-" + minutes + ((seconds < 10) ? ":0" : ":") + seconds);

                // A maximum below 1 means the duration was not known when the bar was set up, so
                // it is retried on each tick before progress is shown.
                if (seekbar.getMax() < 1) {
                    seekbar.setMax(mMediaPlayer.getDuration());
                } else {
                    seekbar.setProgress(mMediaPlayer.getCurrentPosition());
                }
                // The play/pause icon follows the player's real state, but only while the bar can
                // be seen.
                if (videocontrols.getVisibility() == VISIBLE) {
                    if (mMediaPlayer.isPlaying()) {
                        ibPlayPause.setImageResource(R.drawable.media_pause);
                    }
                    else {
                        ibPlayPause.setImageResource(R.drawable.media_play);
                    }
                }
            }

            public void onFinish() {
                if (videocontrols.getVisibility() == VISIBLE) {
                    videocontrols.setVisibility(INVISIBLE);
                }
                timer.cancel();
                timer.start();
            }
        };
    }

    /**
     * The flag blocks a second launch until stopMovie or an embedded startMovie clears it.
     */
    private void clickFullscreen() {
        TMLog.ed(this.getClass(), "clickFullscreen");
        if (!isMovieFullscreen) {

            isMovieFullscreen = true;
            goToFullscreenMovie();
        }
    }

    private void goToFullscreenMovie() {
        TMLog.ed(this.getClass(), "goToFullscreenMovie");
        Intent intent = new Intent(this.getContext(), MovieFullScreen.class);
        intent.putExtra("Movie", movie);
        try {
            // If no player exists yet, this call throws and the activity starts from position 0.
            intent.putExtra("position", mMediaPlayer.getCurrentPosition());
        } catch (Exception e) {
            intent.putExtra("position", 0);
        }
        // The inline player is released right after the activity is launched, so only the
        // fullscreen copy keeps playing.
        this.getContext().startActivity(intent);
        stopMovie();
    }
}
