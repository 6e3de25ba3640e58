/*
 * Holds two process-wide MediaPlayer instances on the music stream, created lazily on first
 * request. The background one is set to loop. resetAll stops whichever is playing, releases both
 * and clears the fields, so the next getter call builds a fresh player.
 */
package com.welbebex.android.qbook.views;

import android.media.AudioManager;
import android.media.MediaPlayer;

public class AudioPlayer {

	private static MediaPlayer foregroundPlayer = null;
	private static MediaPlayer backgroundPlayer = null;

	public static MediaPlayer getSharedForegroundPlayer() {

		// A failure while building is only printed, and the getter returns whatever was assigned,
		// possibly null.
		if (foregroundPlayer == null) {
			try {
				foregroundPlayer = new MediaPlayer();
				foregroundPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return foregroundPlayer;
	}

	public static MediaPlayer getSharedBackgroundPlayer() {

		if (backgroundPlayer == null) {
			try {
				backgroundPlayer = new MediaPlayer();
				backgroundPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				backgroundPlayer.setLooping(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return backgroundPlayer;
	}

	public static void resetAll() {
		if (foregroundPlayer != null) {
			if (foregroundPlayer.isPlaying()) {
				foregroundPlayer.stop();
			}
			foregroundPlayer.release();
		}
		if (backgroundPlayer != null) {
			if (backgroundPlayer.isPlaying()) {
				backgroundPlayer.stop();
			}
			backgroundPlayer.release();
		}

		foregroundPlayer = null;
		backgroundPlayer = null;
	}

}
