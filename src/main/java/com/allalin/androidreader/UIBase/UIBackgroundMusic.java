/*
 * Plays per-article background music playlists through one shared static MediaPlayer and mirrors
 * the state on a top-bar button. setup stores the context, marks whether any article names a
 * playlist, and calls pageChanged, which starts a playlist only when the article's playlist name
 * differs, ignoring case, from the current one, and stops the music when the article has none.
 * Songs are sorted by name and played in order, wrapping back to the first; magazine apps read
 * them from bundled assets, other apps from files found through FileLocator. The button state,
 * plus copies saved on activity pause and when other audio starts, decide what resumes later.
 */
package com.allalin.androidreader.UIBase;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class UIBackgroundMusic {
        /**
         * Relative folder holding one subfolder per playlist name.
         */
        private static final String MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH = "MediaResources/BackgroundMusic/";

        private final static String NO_PLAYLIST = "NO_PLAYLIST";
	private static String currentPlaylistName = "";
	private static File[] currentPlaylist;
        private static String[] currentPlaylistAssets;

	/**
	 * Index into whichever playlist array is in use, chosen by appType.
	 */
	private static int currentSongIndex;
	private static Context currentContext;
	private static MediaPlayer mediaPlayer;
	/**
	 * Each state names the action the button offers: PAUSE while music plays, PLAY while paused,
	 * STOPPED passes an empty button name.
	 */
	private static BUTTON_STATE currentButtonState = BUTTON_STATE.STOPPED;
	/**
	 * Saved by onActivityPause and read by onActivityResume.
	 */
	private static BUTTON_STATE resumeButtonState = BUTTON_STATE.STOPPED;
	/**
	 * Saved by otherAudioStarted and read by otherAudioStopped.
	 */
	private static BUTTON_STATE otherMediaButtonState = BUTTON_STATE.STOPPED;

	private static enum BUTTON_STATE {
		PAUSE, STOPPED, PLAY
	}

	public static boolean hasBackgroundMusic = false;

	public static void setup(Context context, int currentArticle) {
		TMLog.ed(UIBackgroundMusic.class, "setup");
		
		currentContext = context;
		checkForBackgroundMusic();
		pageChanged(currentArticle);
	}

	private static void checkForBackgroundMusic() {
		TMLog.ed(UIBackgroundMusic.class, "checkForBackgroundMusic");
		
		// When articles exist but none names a playlist, the flag keeps its previous value.
		if (TwixlReaderAndroidActivity.articles != null) {
			for (Article article : TwixlReaderAndroidActivity.articles) {
				String articleBackgroundMusicPlaylist = article.getBackgroundMusicPlaylist();
				if (articleBackgroundMusicPlaylist != null && !articleBackgroundMusicPlaylist.isEmpty()) {
					hasBackgroundMusic = true;
					return;
				}
			}
		} else {
			hasBackgroundMusic = false;
		}
	}

	public static void onActivityPause() {
		TMLog.ed(UIBackgroundMusic.class, "onActivityPause");
		// Must be captured before pauseMusic, which overwrites a playing state with PLAY.
		resumeButtonState = currentButtonState;
		pauseMusic();
	}

	public static void onActivityResume() {
		TMLog.ed(UIBackgroundMusic.class, "onActivityResume");
		// Music resumes only if a player exists and it was playing when the activity paused.
		if (mediaPlayer != null) {
			if (resumeButtonState == BUTTON_STATE.PAUSE) {
				resumeMusic();
			}
		}
	}

	/**
	 * The player is created lazily, and the completion listener is attached once per new player.
	 */
	private static MediaPlayer getMediaPlayer() {
		TMLog.ed(UIBackgroundMusic.class, "getMediaPlayer");
		
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			setNextSongListener();
		}
		return mediaPlayer;
	}

	private static void setNextSongListener() {
		TMLog.ed(UIBackgroundMusic.class, "setNextSongListener");
		
		MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Play next song
				if (ReaderApplication.appType == Publication.Type.magazine) {
					// An index past the end wraps to 0 in the play methods, so the playlist loops.
					playSongAssets(currentSongIndex + 1);
				} else {
					playSong(currentSongIndex + 1);
				}
			}
		};
		mediaPlayer.setOnCompletionListener(completionListener);
	}

	public static void pageChanged(int pageIndex) {
		TMLog.ed(UIBackgroundMusic.class, "pageChanged");
		
		String newPlaylist = getPlaylist(pageIndex);
                // A null or empty playlist stops the music; the same name keeps the current song
                // running across pages.
                boolean newPlaylistEmpty = newPlaylist == null || newPlaylist.isEmpty();
		if (newPlaylistEmpty) {
			unknownPlaylist();
                } else if(!currentPlaylistName.equalsIgnoreCase(newPlaylist)) {
                        startPlaylist(newPlaylist);
		}
	}

	private static void unknownPlaylist() {
		TMLog.ed(UIBackgroundMusic.class, "unknownPlaylist");
		
		currentPlaylist = null;
		currentPlaylistAssets = null;
		currentPlaylistName = NO_PLAYLIST;
		// stopMusic creates a player through getMediaPlayer if none exists yet.
		stopMusic();
	}

	private static void startPlaylist(String playlist) {
		TMLog.ed(UIBackgroundMusic.class, "startPlaylist");
		
                if(ReaderApplication.appType == Publication.Type.magazine) {
                    // Null comes back only on IOException; an empty listing passes through and
                    // playSongAssets then sets STOPPED.
                    String[] songFiles = getFileFromAssets(playlist);
                    if (songFiles == null) {
                        unknownPlaylist();
                    } else {
                            // Sorting by name sets the play order.
                            Arrays.sort(songFiles);
                            currentPlaylistAssets = songFiles;
                            currentPlaylistName = playlist;
                            playSongAssets(0);
                    }
                } else {
                    // listFiles returns null when the located path is not a directory.
                    File[] songFiles = getFile(playlist);
                    if (songFiles == null) {
                            unknownPlaylist();
                    } else {
                            Arrays.sort(songFiles);
                            currentPlaylist = songFiles;
                            currentPlaylistName = playlist;
                            playSong(0);
                    }
                }
	}

	private static void playSong(int index) {
		TMLog.ed(UIBackgroundMusic.class, "playSong");
		
		if (currentPlaylist == null || currentPlaylist.length == 0) {
			setMediaButton(BUTTON_STATE.STOPPED);
		} else {
			// Example: 3 songs and index 3 gives 0.
			currentSongIndex = (currentPlaylist.length <= index ? 0 : index);
			final File songToPlay = currentPlaylist[currentSongIndex];
			try {
				final MediaPlayer player = getMediaPlayer();
				// reset is needed before a used player accepts a new data source.
				player.reset();
				player.setDataSource(currentContext, Uri.fromFile(songToPlay));
				// prepare blocks until ready; an IOException is logged and the button keeps its
				// previous state.
				player.prepare();
				player.start();
				setMediaButton(BUTTON_STATE.PAUSE);
			} catch (IOException e) {
				TMLog.e(UIBackgroundMusic.class, e);
			}
		}
	}

        private static void playSongAssets(int index) {
		TMLog.ed(UIBackgroundMusic.class, "playSongAssets");
		if (currentPlaylistAssets == null || currentPlaylistAssets.length == 0) {
			setMediaButton(BUTTON_STATE.STOPPED);
		} else {
			currentSongIndex = (currentPlaylistAssets.length <= index ? 0 : index);
			final String songToPlay = currentPlaylistAssets[currentSongIndex];
			try {
				final MediaPlayer player = getMediaPlayer();
				player.reset();
				// The path is "magazine/MediaResources/BackgroundMusic/<playlist>/<song>".
				AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets().openFd("magazine/" + MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH+currentPlaylistName+"/"+songToPlay);
				player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
				player.prepare();
				player.start();
				setMediaButton(BUTTON_STATE.PAUSE);
			} catch (IOException e) {
				TMLog.e(UIBackgroundMusic.class, e);
			}
		}
	}

	private static void stopMusic() {
		TMLog.ed(UIBackgroundMusic.class, "stopMusic");
		
		setMediaButton(BUTTON_STATE.STOPPED);
		if (getMediaPlayer().isPlaying()) {
			getMediaPlayer().stop();
		}
	}

	public static void pauseMusic() {
		TMLog.ed(UIBackgroundMusic.class, "pauseMusic");
		// A STOPPED button is not changed to PLAY, so pausing with no music does not offer play.
		if (currentButtonState != BUTTON_STATE.STOPPED) {
			setMediaButton(BUTTON_STATE.PLAY);
		}
		if (getMediaPlayer().isPlaying()) {
			getMediaPlayer().pause();
		}
	}

	public static void resumeMusic() {
		TMLog.ed(UIBackgroundMusic.class, "resumeMusic");
		
		setMediaButton(BUTTON_STATE.PAUSE);
		// start is called whatever state the player is in.
		getMediaPlayer().start();
	}

	private static String getPlaylist(int pageIndex) {
		TMLog.ed(UIBackgroundMusic.class, "getPlaylist");
		
		String foundPlaylist = null;

		final ArrayList<Article> articles = TwixlReaderAndroidActivity.articles;
		// pageIndex is used as an article index; an index out of range yields null, which stops
		// the music.
		if (articles != null && articles.size() > pageIndex) {
			final Article article = articles.get(pageIndex);
			foundPlaylist = article.getBackgroundMusicPlaylist();
		}

		return foundPlaylist;
	}

	private static File[] getFile(String playlist) {
		TMLog.ed(UIBackgroundMusic.class, "getFile");
		
		return FileLocator.getPathForUrl(MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH + playlist,
				ReaderApplication.readeractivity, 0, 0, 0, false).listFiles();
	}
        
        private static String[] getFileFromAssets(String playlist) {
		TMLog.ed(UIBackgroundMusic.class, "getFileFromAssets");
                String[] list = null;
                try {
                    list = ReaderApplication.getAppContext().getAssets().list("magazine/" + MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH+playlist);
                } catch (IOException ex) {
                }
                return list;
	}

	private static void setMediaButton(BUTTON_STATE state) {
		TMLog.ed(UIBackgroundMusic.class, "setMediaButton");
		
		currentButtonState = state;
        // The state is stored even when no activity is set; only the top-bar update is skipped.
        TwixlReaderAndroidActivity activity = ReaderApplication.readeractivity;
        if (activity != null) {
            switch (currentButtonState) {
                case PLAY:
                    activity.topbarSetBackgroundMediaButton("bg_music_play");
                    break;
                case PAUSE:
                    activity.topbarSetBackgroundMediaButton("bg_music_pause");
                    break;
                case STOPPED:
                    activity.topbarSetBackgroundMediaButton("");
                    break;
            }
        }
	}

	public static void mediaButtonClicked() {
		TMLog.ed(UIBackgroundMusic.class, "mediaButtonClicked");
		
		// PAUSE means music is playing; otherwise music starts and UISound's stream and any movie
		// are stopped.
		if (currentButtonState == BUTTON_STATE.PAUSE) {
			pauseMusic();
		} else {
			resumeMusic();
			pauseOtherMedia();
		}
	}

	private static void pauseOtherMedia() {
		TMLog.ed(UIBackgroundMusic.class, "pauseOtherMedia");
		
		if (UISound.audiostream != null) {
			UISound.audiostream.stop();
		}
		ReaderApplication.readeractivity.stopMovieBecauseSoundStarted(0);
	}

	public static void otherAudioStopped() {
		TMLog.ed(UIBackgroundMusic.class, "otherAudioStopped");
		
		// Resumes only if music was playing when the other audio started.
		if (otherMediaButtonState == BUTTON_STATE.PAUSE) {
			resumeMusic();
		}
	}

	public static void otherAudioStarted() {
		TMLog.ed(UIBackgroundMusic.class, "otherAudioStarted");
		
		otherMediaButtonState = currentButtonState;
		pauseMusic();
	}

}
