/*
 * Key strings passed to the config lookups; a lookup finds entries only if the same string was
 * loaded as a key.
 */
package com.quarero.dr.eyes.setting.config;

public class Keys {
    public static final String KEY_GSENSOR = "gsensor";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_VIDEO_RESOLUTION = "video_resolution";
    public static final String KEY_PHOTO_RESOLUTION = "photo_resolution";
    public static final String KEY_PARKING_MODE = "parking_mode";
    public static final String KEY_LOOPING_VIDEO = "looping_video";
    public static final String KEY_SOUND_INDICATOR = "sound_indicator";
}
