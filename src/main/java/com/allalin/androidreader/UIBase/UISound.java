/*
 * Keeps one MediaPlayer, the sound loaded into it and any delayed start in static fields shared by
 * every caller. createAudio() either pauses or resumes the current sound, or stops what is
 * playing, prepares the new sound synchronously and posts its start on the main looper after the
 * requested delay. stopSound() cancels that pending start and stops playback, and background music
 * is told of each start and stop.
 */
package com.allalin.androidreader.UIBase;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Sound;

/**
 * Plays page and state sounds through one shared player. Requesting the sound that is current
 * again pauses or resumes it. Background music pauses and movies stop while a sound plays.
 */
public class UISound {

	public static MediaPlayer audiostream;
	public static Sound mSound;

	private static Handler handler = new Handler(Looper.getMainLooper());
	private static Runnable pendingStart;

	public static void createAudio(final TwixlReaderAndroidActivity activity, Sound sound, int delaySeconds) {
		TMLog.ed(UISound.class, "createAudio");

		// The toggle applies only when the same sound id is loaded and its delayed start has
		// already run; while the start is still pending the sound is reloaded and rescheduled.
		if (mSound != null && mSound.getId() == sound.getId() && audiostream != null && pendingStart == null) {
			try {
				if (audiostream.isPlaying()) {
					audiostream.pause();
					UIBackgroundMusic.otherAudioStopped();
				} else {
					audiostream.start();
					UIBackgroundMusic.otherAudioStarted();
				}
				return;
			} catch (IllegalStateException e) {
				// The player was stopped elsewhere, so the sound is loaded again below.
				TMLog.e(UISound.class, e);
			}
		}

		stopSound();
		activity.stopMovieBecauseSoundStarted(-1);

		// The one player is reused; reset() returns it to the idle state so a new data source can
		// be set.
		if (audiostream == null) {
			audiostream = new MediaPlayer();
		}
		final MediaPlayer player = audiostream;
		try {
			player.reset();
			if (ReaderApplication.appType == Publication.Type.magazine) {
				// Magazine sounds come from the bundled assets, so the player needs the descriptor
				// together with the entry's offset and length.
				AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets().openFd("magazine/" + sound.getUrl());
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(FileLocator.getPathForUrl(sound.getUrl(), activity, 0, 0, 0, false).toString());
			}
			player.setLooping(sound.isLoop());
			player.prepare();
		} catch (Exception e) {
			TMLog.e(UISound.class, "Failed to play sound: " + sound.getUrl(), e);
			// On failure mSound stays null, as stopSound() cleared it, so the next request loads
			// afresh.
			return;
		}

		mSound = sound;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp == audiostream) {
					mSound = null;
					UIBackgroundMusic.otherAudioStopped();
				}
			}
		});

		pendingStart = new Runnable() {
			@Override
			public void run() {
				// Cleared first, so a later request for the same sound takes the pause and resume
				// branch.
				pendingStart = null;
				if (player == audiostream) {
					UIBackgroundMusic.otherAudioStarted();
					player.start();
				}
			}
		};
		// Negative delays start at once; a delay of 2 posts the start 2000 ms later.
		handler.postDelayed(pendingStart, Math.max(0, delaySeconds) * 1000L);
	}

	public static void stopSound() {
		TMLog.ed(UISound.class, "stopSound");

		boolean wasActive = false;
		if (pendingStart != null) {
			handler.removeCallbacks(pendingStart);
			pendingStart = null;
		}
		if (audiostream != null && mSound != null) {
			try {
				if (audiostream.isPlaying()) {
					audiostream.stop();
					wasActive = true;
				}
			} catch (IllegalStateException e) {
				TMLog.e(UISound.class, e);
			}
		}
		mSound = null;
		// Background music is only told when a playing sound was stopped, since pausing already
		// reported the stop.
		if (wasActive) {
			UIBackgroundMusic.otherAudioStopped();
		}
	}
}
