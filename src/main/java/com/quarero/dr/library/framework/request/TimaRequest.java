/*
 * Request fields and integer codes handed to an engine: a request carries a context, a command, a
 * type with a sub type, a string parameter and a paging window of count and from, and the
 * constants name device modes, cameras, recording states and file kinds.
 */
package com.quarero.dr.library.framework.request;

import android.content.Context;

public class TimaRequest {
  /**
   * Non-static inner class, so an instance can only be made through an enclosing TimaRequest, e.g.
   * request.new DownloadRequest().
   */
  public class DownloadRequest {
    public String requestUrl;
    public String fileName;
  }

  public static final int DEVICE_AP_MODE = 0;
  public static final int DEVICE_STA_MODE = 1;

  public static final int CAMERA_TYPE_FRONT = 0;
  public static final int CAMERA_TYPE_REAR = 1;

  public static final int RECORD_STATUS_RECORDING = 0;
  public static final int RECORD_STATUS_STANDBY = 1;

  public static final int FILE_TYPE_GENERAL = 0;
  public static final int FILE_TYPE_EVENT = 1;
  public static final int FILE_TYPE_PARK = 2;
  public static final int FILE_TYPE_PICTURE = 3;

  public Context context;
  public int type;
  public int cmd;
  public String param;
  public int subType;
  public int count;
  public int from;


  /**
   * Device setting type
   *
   */
  public enum SETTING_TYPE {
    VIDEO_RESOLUTION,
    PICTURE_RESOLUTION,
    LOOPING_VIDEO,
    UPSIDEDOWN,
    FLICKER_FREQUENCY,
    EXPOSURE,
    POWER_SAVING,
    TV,
    MOTION_DETECT,
    RTSP_SETTING,
    WHITE_BALANCE,
    GSENSOR_SENSITIVITY,
    SOUND_INDICATOR,
    NETWORK_AP,
    NETWORK_STA,
    RECORD_MODE,
  }
}
