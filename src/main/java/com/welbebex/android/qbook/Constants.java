/*
 * Collects shared constants: preference and state keys written as "Component.Name" strings,
 * MediaRecorder settings for voice recordings, sign-language video titles and a support mail
 * address. Fields in an interface are implicitly public static final, so implementing classes can
 * use them unqualified.
 */
package com.welbebex.android.qbook;

import android.media.MediaRecorder;

public interface Constants {

	static final String PDF_FILENAME = "qbook.pdf";
	static final String CURRENT_LANGUAGE = "Main.CurrentLanguage";

	static final String VIDEOPLAYER_POSITION = "VideoPlayer.Position";

	static final String BACKGROUND_MUSIC = "Sound.BackgroundMusic";

	static final int RECORDING_AUDIO_ENCODER = MediaRecorder.AudioEncoder.AAC;
	/**
	 * In bits per second, so 192000 is 192 kbps.
	 */
	static final int RECORDING_AUDIO_ENCODING_BITRATE = 192000;
	/**
	 * In hertz: 44100 samples per second.
	 */
	static final int RECORDING_AUDIO_SAMPLE_RATE = 44100;
	static final int RECORDING_OUTPUT_FORMAT = MediaRecorder.OutputFormat.MPEG_4;
	static final String RECORDING_FILE_PREFIX = "recording_";
	/**
	 * The extension matches the MPEG_4 output format above.
	 */
	static final String RECORDING_FILE_EXTENSION = ".mp4";

	static final String ANDROID_DATA_DIR = "/Android/data";

	static final String SKETCH_POS = "PaintActivity.SKETCH_POS";
	static final String BRUSH_SIZE = "PaintActivity.BRUSH_SIZE";
	static final String BRUSH_COLOR = "PaintActivity.BRUSH_COLOR";

	static final String PROTECT_MY_NARRATION = "Narration.ProtectMyNarration";

	static final String SHOW_WELCOME_SCREEN = "Welcome.ShowWelcomeScreen";

	static final String USE_MY_NARRATION = "Narration.UseMyNarration";

	static final String VIDEO_AU_TITLE = "Australian Sign Language";
	static final String VIDEO_US_TITLE = "American Sign Language";
	static final String VIDEO_NZ_TITLE = "New Zealand Sign Language";

	static final String[] SUPPORT_MAIL_ADDRESSES = { "support@mail.example" };

}
