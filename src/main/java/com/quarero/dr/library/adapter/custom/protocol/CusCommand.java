package com.quarero.dr.library.adapter.custom.protocol;

/**
 * 命令字
 *
 */
public class CusCommand {

    /**
     * Command codes sent to the device. The 1xxx group is photo, 2xxx movie, 3xxx system and 4xxx
     * file; the value must match what the firmware expects.
     */
    public static final int CMD_HEART_BEAT = 3016; // 心跳
    public static final int CMD_GET_THUMB = 4001;
    public static final int CMD_DELETE_ONE = 4003;

    public static final int CMD_SWITCH_MODE = 3001;
    public static final int CMD_WIFIAPP_CMD_QUERY = 3002;
    public static final int CMD_SET_WIFI_NAME = 3003; // WIFI名称
    public static final int CMD_SET_WIFIPW = 3004; // WIFI密码
    public static final int CMD_SET_DATE = 3005; // 日期
    public static final int CMD_SET_TIME = 3006; // 时间
    public static final int CMD_FORMAT = 3010; // 格式化
    public static final int CMD_RESET = 3011; // 恢复出厂设置
    public static final int CMD_VERSION = 3012; // 版本号
    public static final int CMD_ALL_SETTINGS = 3014; // 查询所有设置
    public static final int CMD_FILE_LIST = 3015;  //查询文件列表
    public static final int CMD_RECONNECT_WIFI = 3018; // 重启WIFI
    public static final int CMD_GET_CARD_STATUS = 3024; // 查询存储卡状态
    public static final int CMD_PARKING_MODE = 3038; // 停车监控模式

    public static final int CMD_CAPTURE = 1001; // 拍照
    public static final int CMD_PIC_RESOLUTION = 1002; // 拍照模式分辨率
    public static final int CMD_VIDEO_RESOLUTION = 2002; // 录像分辨率
    public static final int CMD_LOOPING = 2003; // 循环录像
    public static final int CMD_WDR = 2004; // 宽动态
    public static final int CMD_MOTION_DETECT = 2006;
    public static final int CMD_SOUNDINDICATOR = 2007; // 提示音
    public static final int CMD_WATERMARK = 2008; // 日期时间水印
    public static final int CMD_GSENSORDPI = 2011; // 重力感应灵敏度
    public static final int CMD_RECORD_MODE = 2012; // 默认录像类型
    // For custom liveview cmd support
    public static final int CMD_LIVE_VIEW = 2015;
    public static final int CMD_RECORD_STATUS = 2016;
    public static final int CMD_TRIGGER_RAW_ENCODE = 2017;
    public static final int CMD_GET_RAW_ENCODE_JPEG = 2018;
    // Record cmd
    public static final int CMD_RECORD = 2001; // 录像
    // Time lapse Photo
    public static final int CMD_TIME_LAPSE = 6002; // Start time lapse
    // For custom
    public static final int CMD_WIFIAPP_CMD_QUERY_MOVIE_SIZE = 3030;
    public static final int CMD_WIFIAPP_CMD_QUERY_MENUITEM = 3031;
    // For custom switch camera
    public static final int CMD_SWITCH_CAMERA = 3028;
}
