/*
 * Holds the string constants of the custom protocol: tag names read from responses, request URL
 * parts and stream prefixes, the mode values sent for live-view switching, and picture-in-picture
 * style indices.
 */
package com.quarero.dr.library.adapter.custom.protocol;

/**
 * 自定义关键字
 *
 */
public class CusKeywords {

    // For response
    public static final String MENULIST = "MenuList";
    public static final String ITEM = "Item";
    public static final String ID = "Id";
    public static final String NAME = "Name";
    public static final String VALUE = "Value";

    public static final String VERSION_TAG = "String";
    public static final String CUSTOM = "custom";
    public static final String CMD = "cmd";
    public static final String PAR = "par";
    public static final String STR = "str";
    public static final String CGI_URL = "/?";
    public static final String HTTP_PREFIX = "http://";
    public static final String RTSP_PREFIX = "rtsp://";
    public static final String COMMAND = "Cmd";

    public static final String STATUS = "Status";

    public static final String LIST = "LIST";
    public static final String INDEX = "Index";

    // For custom liveview
    public static final String MODE_PHOTO = "0";
    /**
     * Mode values are sent as request params. CusAdapter uses photo to stop live view, movie to
     * resume it or enter play, and playback for the media list.
     */
    public static final String MODE_MOVIE = "1";
    public static final String MODE_PLAYBACK = "2";

    public static final String NOT_RECORDING_VALUE = "0";

    /**
     * For custom switch camera
     */
    public static class SwitchCamera {
        /**
         * The style indices below run from 0 to PIP_STYLE_COUNT - 1.
         */
        public static int PIP_STYLE_COUNT = 6;
        public static int PIP_STYLE_1T1F = 0;
        public static int PIP_STYLE_1T1B2S = 1;
        public static int PIP_STYLE_1T1S2B = 2;
        public static int PIP_STYLE_2T2F = 3;
        public static int PIP_STYLE_2T1B2S = 4;
        public static int PIP_STYLE_2T1S2B = 5;
    }
}
