/*
 * Exercises the reader's media widgets on the media test publication: image sequences scrubbed by
 * dragging, movies that autoplay inline and hand over to MovieFullScreen, delayed movies, sound
 * buttons and per-article background music. Native graphics mode gives real bitmap pixels, so
 * tests tell frames apart by the colour at pixel (0, 0). setUp installs a create listener that
 * records every MediaPlayer in players. playerOf() later finds a player by comparing its data
 * source with source(). surfaceReady() fires a texture view's surface callback by hand before a
 * movie player is checked.
 */
package com.allalin;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.allalin.androidreader.MovieFullScreen;
import com.allalin.androidreader.R;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.imagesequence.ImageSequenceView;
import com.allalin.androidreader.UIBase.movie.MovieArea;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.allalin.TestSupport.find;
import static com.allalin.TestSupport.openReader;
import static com.allalin.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Image sequences, movies (inline, fullscreen, autoplay), sounds and background music. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderMediaTest {

	/**
	 * Filled in creation order by the create listener, so the last element is the newest player.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() {
		app = TestSupport.device();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@Test
	public void imageSequenceDragScrubsFrames() throws Exception {
		TwixlReaderAndroidActivity reader = openReader(app, "publications/media");
		ImageSequenceView seq = find(reader.getInteractiveContainer(), ImageSequenceView.class);
		assertEquals(0xFFFF0000, pixel(seq));
		// count 3 over w 300: one frame per 100 units of drag
		drag(seq, 150);
		// 150 units is one and a half frames and shows frame 1.
		assertEquals("frame 1", 0xFF00FF00, pixel(seq));
		// 400 units is four frames, past the last index 2, so the sequence holds frame 2.
		drag(seq, 400);
		assertEquals("clamped at the last frame", 0xFF0000FF, pixel(seq));

		ViewGroup page = reader.getInteractiveContainer();
		// The looping, reversed sequence sits in the sibling right after the first sequence's
		// parent in the page container.
		ImageSequenceView looped = find(page.getChildAt(page.indexOfChild((View) seq.getParent()) + 1), ImageSequenceView.class);
		drag(looped, 150);
		assertEquals("reversed: a right drag goes back, looping to the last frame", 0xFF0000FF, pixel(looped));
		// From the last frame, another 150-unit right drag steps back one more, to frame 1's
		// colour.
		drag(looped, 150);
		assertEquals(0xFF00FF00, pixel(looped));
	}

	@Test
	public void movieAutoplaysInlineThenGoesFullScreenAtItsPosition() throws Exception {
		TwixlReaderAndroidActivity reader = openReader(app, "publications/media");
		// Autoplay should already have put a TextureView into the area tagged movie2.
		MovieArea area = (MovieArea) reader.getInteractiveContainer().findViewWithTag("movie2");
		TextureView video = find(area, TextureView.class);
		assertNotNull("autoplay built the inline player", video);
		surfaceReady(video);
		MediaPlayer inline = playerOf("clip.mp4");
		assertTrue(inline.isPlaying());
		// Advancing the main looper by 1.5 s moves the shadow player to 1500 ms, the position the
		// fullscreen intent must carry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		area.findViewById(R.id.ibFullscreen).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(MovieFullScreen.class.getName(), intent.getComponent().getClassName());
		assertEquals(1500, intent.getIntExtra("position", -1));
		// Handing over to fullscreen releases the inline player, which the shadow reports as state
		// END.
		assertEquals("inline player released", ShadowMediaPlayer.State.END, shadowOf(inline).getState());

		MovieFullScreen full = Robolectric.buildActivity(MovieFullScreen.class, intent).setup().get();
		surfaceReady(find(full.findViewById(R.id.videoRelLayout), TextureView.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(full.mMediaPlayer.isPlaying());
		assertEquals(1500, full.mMediaPlayer.getCurrentPosition());
		// The flag is cleared first, so the assertion after closing proves that the close button
		// sets it.
		TwixlReaderAndroidActivity.fromFullScreen = false;
		full.getWindow().getDecorView().findViewWithTag("closeview").performClick();
		assertTrue(full.isFinishing());
		assertTrue("reader told to resume autoplay from fullscreen", TwixlReaderAndroidActivity.fromFullScreen);
	}

	@Test
	public void soundTapsToggleAndPauseBackgroundMusic() throws Exception {
		TwixlReaderAndroidActivity reader = openReader(app, "publications/media");
		// The playlist player is recognised by the file URI of its first song.
		MediaPlayer music = playerOf("MediaResources/BackgroundMusic/tunes/a.mp3");
		assertTrue("article playlist plays its first song", music.isPlaying());

		// The tap at (100, 700) hits the sound widget; a second tap on the same spot toggles it.
		tap(reader, 100, 700);
		Screens.settle(200);
		assertTrue(UISound.audiostream.isPlaying());
		assertFalse("music pauses while a sound plays", music.isPlaying());
		tap(reader, 100, 700);
		assertFalse("second tap pauses the sound", UISound.audiostream.isPlaying());
		assertTrue("music resumes", music.isPlaying());
		reader.doWeblink("tp-background-music://pause");
		assertFalse(music.isPlaying());
		reader.doWeblink("tp-background-music://resume");
		assertTrue(music.isPlaying());
		assertFalse("the links open no browser", reader.EmbeddedWebviewerShown);

		// When the current song completes, the same player loads the next playlist entry.
		shadowOf(music).invokeCompletionListener();
		assertEquals("next song", source("MediaResources/BackgroundMusic/tunes/b.mp3"), shadowOf(music).getDataSource());
		// Page 1 belongs to an article with no playlist, so selecting it stops the music.
		reader.onPageSelected(1);
		assertFalse("an article without playlist stops the music", music.isPlaying());
	}

	private DataSource source(String file) {
		String path = new File(app.getExternalFilesDir(null), file).getPath();
		return DataSource.toDataSource(file.endsWith(".mp4") || file.equals("click.mp3") ? path : "file://" + path);
	}

	/**
	 * Returns the first recorded player on that file, or fails with an AssertionError that names
	 * it.
	 */
	private MediaPlayer playerOf(String file) {
		for (MediaPlayer p : players) {
			if (source(file).equals(shadowOf(p).getDataSource())) {
				return p;
			}
		}
		throw new AssertionError("no player for " + file);
	}

	/**
	 * Calls the view's SurfaceTextureListener with a new 100 x 100 surface, so the view's
	 * surface-ready code runs.
	 */
	private static void surfaceReady(TextureView view) {
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 100, 100);
	}

	/**
	 * Reads the top-left pixel of the current frame, which requires the drawable to be a
	 * BitmapDrawable.
	 */
	private static int pixel(ImageSequenceView seq) {
		return ((BitmapDrawable) seq.getDrawable()).getBitmap().getPixel(0, 0);
	}

	/**
	 * Sends down, move and up events 20 ms apart at a fixed y; only x moves, from 10 to 10 + dx.
	 */
	private static void drag(View v, float dx) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
	}

	/** The media publication, each pair of texts replaced in its XML, in the reader. */
	private TwixlReaderAndroidActivity openMedia(String... fromTo) throws Exception {
		// The XML is rewritten after the files are placed and before launch, so the reader parses
		// the edited text.
		TestSupport.placePublication(app, "publications/media");
		TestSupport.rewriteXml(app, fromTo);
		return TestSupport.launchReader(app);
	}

	@Test
	public void soundStoppedByAnActionResumesAndMusicWithoutPlaylistShowsNoButton() throws Exception {
		// The text "<sound " becomes a stop button at (0, 920) and a resume button at (100, 920),
		// each 100 x 100, followed by "<sound " again. The taps at (50, 950) and (150, 950)
		// therefore land on them.
		TwixlReaderAndroidActivity reader = openMedia("<sound ", "<button x=\"0\" y=\"920\" w=\"100\" h=\"100\"><action widget=\"sound\" sound=\"1\" option=\"stop\"/></button>"
				+ "<button x=\"100\" y=\"920\" w=\"100\" h=\"100\"><action widget=\"sound\" sound=\"1\" option=\"resume\"/></button><sound ");
		tap(reader, 100, 700);
		Screens.settle(200);
		// EMULATE makes the shadow treat calls its current state does not allow the way the
		// platform does, instead of throwing.
		shadowOf(UISound.audiostream).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		TestSupport.tapCheck(reader, 50, 950);
		TestSupport.tapCheck(reader, 150, 950);
		assertTrue("resume plays the stopped sound again", UISound.audiostream.isPlaying());

		// On page 1 no playlist runs, so pausing leaves backgroundMusicState empty.
		reader.onPageSelected(1);
		reader.doWeblink("tp-background-music://pause");
		assertEquals("stopped music offers no play button", "", ReflectionHelpers.getField(reader, "backgroundMusicState"));
	}

	@Test
	public void fullScreenMovieKeepsTheMovieShape() throws Exception {
		openReader(app, "publications/media");
		Intent intent = new Intent(app, MovieFullScreen.class).putExtra("Movie", TwixlReaderAndroidActivity.articles.get(0).getPortraitPages().get(0).getMovies().get(0));
		MovieFullScreen full = Robolectric.buildActivity(MovieFullScreen.class, intent).setup().get();
		TextureView video = find(full.findViewById(R.id.videoRelLayout), TextureView.class);
		// The movie's 400 / 300 is about 1.333, so the layout's width over height must be within
		// 0.01 of 4/3.
		assertEquals("the movie's 400 x 300", 4 / 3.0, video.getLayoutParams().width / (double) video.getLayoutParams().height, 0.01);
	}

	@Test
	public void delayedMovieClosedBeforeItsDelayStaysClosed() throws Exception {
		// Adds movie id 3 at (0, 920), 200 x 100, with delay 1, in front of the first movie
		// element. Its area is then found by the tag movie3.
		TwixlReaderAndroidActivity reader = openMedia("<movie ", "<movie id=\"3\" x=\"0\" y=\"920\" w=\"200\" h=\"100\" url=\"clip.mp4\" delay=\"1\" showControls=\"true\" returnToPosterFrame=\"false\"/><movie ");
		MovieArea area = (MovieArea) reader.getInteractiveContainer().findViewWithTag("movie3");
		// The default handler is swapped for one that collects uncaught throwables, since a crash
		// from the delayed start would happen off the test thread. The finally block restores the
		// old handler.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> crashes = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			// The tap at (100, 950) opens the movie, and it is closed before its one-second delay
			// has passed.
			TestSupport.tapCheck(reader, 100, 950);
			surfaceReady(find(area, TextureView.class));
			shadowOf(players.get(players.size() - 1)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			area.findViewWithTag("closeview").performClick();
			// Both a real sleep and 1.5 s of scheduled time pass, so the delay expires whether a
			// thread or the looper times it.
			Thread.sleep(1500);
			TestSupport.run(1500);
			assertTrue(crashes.toString(), crashes.isEmpty());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// Opened again, the movie is not playing at once and starts only after another 1000 ms.
		TestSupport.tapCheck(reader, 100, 950);
		surfaceReady(find(area, TextureView.class));
		assertFalse(players.get(players.size() - 1).isPlaying());
		TestSupport.run(1000);
		assertTrue("plays after its delay", players.get(players.size() - 1).isPlaying());
	}

	@Test
	public void magazineImageSequenceShowsItsFirstFrame() throws Exception {
		// Packs the publication's top-level files under assets/magazine/ in a temporary zip. The
		// zip is registered by reflection as an extra asset path, so the reader, launched without
		// placePublication, finds the publication among its assets.
		File apk = Files.createTempFile("magazine", ".apk").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/magazine/"));
			for (File f : TestSupport.resource("publications/media").listFiles(File::isFile)) {
				zip.putNextEntry(new ZipEntry("assets/magazine/" + f.getName()));
				Files.copy(f.toPath(), zip);
			}
		}
		ReflectionHelpers.callInstanceMethod(AssetManager.class, app.getAssets(), "addAssetPath", ReflectionHelpers.ClassParameter.from(String.class, apk.getAbsolutePath()));
		TwixlReaderAndroidActivity reader = TestSupport.launchReader(app);
		assertEquals(0xFFFF0000, pixel(find(reader.getInteractiveContainer(), ImageSequenceView.class)));
	}
}
