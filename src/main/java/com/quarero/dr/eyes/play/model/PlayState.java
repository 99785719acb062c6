/*
 * Message codes that PlayManager delivers to the play screen listener, mostly as success and
 * failure pairs for each device request.
 */
package com.quarero.dr.eyes.play.model;

public enum  PlayState {
    MSG_NONE,

    MSG_START_RECORD,
    MSG_START_RECORD_FAIL,
    MSG_STOP_RECORD,
    MSG_STOP_RECORD_FAIL,
    MSG_TAKE_PICTURE,
    MSG_TAKE_PICTURE_FAIL,

    MSG_GET_LIVE_URL,
    MSG_GET_LIVE_URL_FAIL,
    MSG_GET_RECORD_STATUS,
    MSG_GET_RECORD_STATUS_FAIL,

    MSG_SWITCH_CAMERA,
    MSG_SWITCH_CAMERA_FAIL,

    MSG_PLAY_COMPLETE,
    MSG_PLAY_IN_PROGRESS,

    MSG_NOTIFY_CHECK_UPGRADE,
    MSG_REFRESH_RECORDING_TIME,

    /**
     * Sent after enterPlay whatever the SD card check or entering play returns.
     */
    MSG_SWITCH_MOVIE_DONE;
}
