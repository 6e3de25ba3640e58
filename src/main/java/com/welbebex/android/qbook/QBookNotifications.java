/*
 * Names the broadcast strings used for in-app notifications. Values containing ".action." identify
 * events such as auto-play toggles, page turns, text-block playback, video completion and activity
 * windows opening. Values containing ".param." are extra keys that carry data with those events.
 * Senders and receivers must use identical strings, so changing a value breaks matching on both
 * sides.
 */
package com.welbebex.android.qbook;

public interface QBookNotifications {

	String AUTO_PLAY_TURNED_ON = "QBookNotification.action.AutoPlayTurnedOn";
	String AUTO_PLAY_TURNED_OFF = "QBookNotification.action.AutoPlayTurnedOff";

	/**
	 * Sent when the user starts dragging the pager; a text block that finished is announced
	 * with TEXT_BLOCK_FINISHED_PLAYING.
	 */
	String PAGE_IS_CHANGING = "QBookNotification.action.PageIsChanging";
	String PAGE_CHANGED = "QBookNotification.action.PageChanged";
	String TEXT_BLOCK_FINISHED_PLAYING = "QBookNotification.action.TextBlockFinishedPlaying";
	String TEXT_BLOCK_STARTS_PLAYING = "QBookNotification.action.TextBlockStartsPlaying";

	String ALLOW_BACKGROUND_MUSIC_CHANGED = "QBookNotification.action.AllowBackgroundMusicChanged";

	String ACTIVITY_WINDOW_OPEND = "QBookNotification.action.ActivityWindowOpened";

	String USER_TAPPED_ON_SCREEN = "QBookNotification.action.UserTappedOnScreen";

	String VIDEO_PLAYBACK_COMPLETED = "QBookNotification.action.VideoPlayerCompleted";
	String VIDEO_STOPPED = "QBookNotification.action.VideoPlayerStopped";
	String ACTIVITY_WINDOW_WILL_OPEN = "QBookNotification.action.ActivityWindowWillOpen";

	String AUDIO_VIEW_WILL_START_PLAYING = "QBookNotification.action.AudioViewWillStartPlayinf";

	String MAIN_ACTIVITY_GO_HOME = "QBookNotification.action.MainActivityGoHome";

	/**
	 * Each of these three keys names an extra carried alongside an action, rather than an action
	 * in its own right.
	 */
	String PAGE_NUMBER = "QBookNotification.param.PageNumber";
	String IS_AUTO_PLAY_ON = "QBookNotification.param.IsAutoPlayOn";
	String IS_ALLOW_BACKGROUD_ON = "QBookNotification.param.IsAllowBackgroundMusicOn";

}
