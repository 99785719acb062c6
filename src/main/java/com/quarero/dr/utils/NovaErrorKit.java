/*
 * Turns a numeric push code from the device into changes to the shared TimaSettings state and into
 * local broadcasts. parse picks one branch per code. Recording codes set or clear the recording
 * flag, storage, battery and file codes pick a localized message, and the disconnect and
 * sound-indicator codes act on their own. Unless a branch marks the code as handled, the collected
 * flags, message and code go out in one socket-listener notify broadcast for other components to
 * act on. The public instance fields are neither read nor written by parse.
 */
package com.quarero.dr.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.quarero.dr.eyes.R;
import com.quarero.dr.library.framework.api.TimaSettings;

public class NovaErrorKit {

    /**
     * The only public code; parse treats it exactly like NO_SD_CARD_OR_FULL: it clears the
     * recording flag, uses the same message and sets refresh.
     */
    public static final int APP_NO_SD_CARD = -100;
    private static final int STATUS_NORMAL = 0;
    /**
     * 开始录制
     */
    private static final int RECORDING_START = 1;
    /**
     * 结束录制
     */
    private static final int RECORDING_STOP = 2;
    /**
     * 直接断开连接
     */
    private static final int DISCONNECT_DIRECT = 3;
    /**
     * 语音提示开启
     */
    private static final int SOUND_INDICATOR_ON = 4;
    /**
     * 语音提示关闭
     */
    private static final int SOUND_INDICATOR_OFF = 5;
    /**
     * 直接断开连接
     */
    private static final int DISCONNECT_ALT = 6;
    /**
     * 新用户接入
     */
    private static final int NEW_USER_CONNECTED = 7;

    // 其它错误
    private static final int ERROR_CODE_NEG_1 = -1;
    /**
     * Codes -1 to -4, -6 and -13 to -20 have no case in parse, so they reach default and are
     * broadcast with a null msg and both flags false.
     */
    private static final int ERROR_CODE_NEG_2 = -2;
    private static final int ERROR_CODE_NEG_3 = -3;
    private static final int ERROR_CODE_NEG_4 = -4;
    private static final int FILE_ERROR = -5;//文件异常
    private static final int ERROR_CODE_NEG_6 = -6;

    private static final int NO_SD_CARD_OR_FULL = -7;// 没有SD卡或SD卡满
    private static final int WRITE_STORAGE_ERROR = -8;// SD卡写入异常。
    private static final int SLOW_SD_CARD = -9;// SD卡速度太慢

    private static final int BATTERY_LOW = -10;// 电量太低
    private static final int ERROR_CODE_NEG_11 = -11;
    private static final int ERROR_CODE_NEG_12 = -12;
    private static final int ERROR_CODE_NEG_13 = -13;
    private static final int ERROR_CODE_NEG_14 = -14;
    private static final int ERROR_CODE_NEG_15 = -15;
    private static final int ERROR_CODE_NEG_16 = -16;
    private static final int ERROR_CODE_NEG_17 = -17;
    private static final int ERROR_CODE_NEG_18 = -18;
    private static final int ERROR_CODE_NEG_19 = -19;
    private static final int ERROR_CODE_NEG_20 = -20;

    public boolean refresh;
    public boolean isRecording;
    public int code;
    public String msg;

    /**
     * Every branch only sets local values or shared settings, and the single notify broadcast at
     * the end reads them. For example, code 1 sets mIsRecording to true, then broadcasts
     * checkSDCardStatus=true, refresh=true, msg=null and code=1. ctx must resolve string resources
     * and is also captured by the toast Runnable.
     */
    public static void parse(Context ctx, int code) {
        String msg = null;
        // A true value means the branch already did all its work, and it suppresses the notify
        // broadcast at the end.
        boolean handled = false;
        // Only RECORDING_START sets this, so listeners are asked to check the card only when
        // recording begins.
        boolean checkSDCardStatus = false;
        boolean refresh = false;
        switch (code) {
            // Storage-failure codes clear the recording flag and set refresh together, so
            // listeners redraw the recording state along with showing the message.
            case APP_NO_SD_CARD:
                TimaSettings.getInstance().mIsRecording = false;
                msg = ctx.getString(R.string.nova_no_sdcard_or_full);
                refresh = true;
                break;
            case NO_SD_CARD_OR_FULL:
                TimaSettings.getInstance().mIsRecording = false;
                msg = ctx.getString(R.string.nova_no_sdcard_or_full);
                refresh = true;
                break;
            case WRITE_STORAGE_ERROR:
                TimaSettings.getInstance().mIsRecording = false;
                msg = ctx.getString(R.string.nova_write_storage_error);
                refresh = true;
                break;
            // Only the message is sent; the recording flag and refresh stay untouched, so
            // recording state is not redrawn for a slow card.
            case SLOW_SD_CARD:
                msg = ctx.getString(R.string.nova_slow_sdcard);
                break;
            case RECORDING_START:
                TimaSettings.getInstance().mIsRecording = true;
                checkSDCardStatus = true;
                refresh = true;
                break;
            case RECORDING_STOP:
                TimaSettings.getInstance().mIsRecording = false;
                refresh = true;
                break;
            // -11 and -12 get the same state change and message as a missing or full card.
            case ERROR_CODE_NEG_11:
                TimaSettings.getInstance().mIsRecording = false;
                msg = ctx.getString(R.string.nova_no_sdcard_or_full);
                refresh = true;
                break;
            case ERROR_CODE_NEG_12:
                TimaSettings.getInstance().mIsRecording = false;
                msg = ctx.getString(R.string.nova_no_sdcard_or_full);
                refresh = true;
                break;
            // Codes 3 and 6 send the identical disconnect intent with direct=true and skip the
            // notify broadcast.
            case DISCONNECT_DIRECT:
                handled = true;
                Intent intent = new Intent("com.quarero.forward.eyes.PluginActivity.ACTION_DISCONNECT");
                intent.putExtra("direct", true);
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                break;
            case DISCONNECT_ALT:
                handled = true;
                Intent disconnect = new Intent("com.quarero.forward.eyes.PluginActivity.ACTION_DISCONNECT");
                disconnect.putExtra("direct", true);
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(disconnect);
                break;

            // The indicator is kept as the string "1" or "0" in shared settings, and no broadcast
            // is sent for it.
            case SOUND_INDICATOR_ON:
                handled = true;
                TimaSettings.getInstance().mSoundIndicator = "1";
                break;
            case SOUND_INDICATOR_OFF:
                handled = true;
                TimaSettings.getInstance().mSoundIndicator = "0";
                break;

            case BATTERY_LOW:// 电量太低
                msg = ctx.getString(R.string.nova_battery_low);
                break;
            case FILE_ERROR:
                msg = ctx.getString(R.string.nova_file_error);
                break;

            // This sends the disconnect broadcast without the "direct" extra, then shows a toast
            // to the user. Push codes arrive on the socket thread, which cannot show a toast, so
            // the toast is shown from the main thread.
            case NEW_USER_CONNECTED:
                // There is no break after this case, so execution continues into default, which
                // only breaks; handled is already true, so no notify is sent.
                handled = true;
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("com.quarero.forward.eyes.PluginActivity.ACTION_DISCONNECT"));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(ctx, ctx.getString(R.string.new_user_connected));
                    }
                });

            default:
                break;
        }


        if (!handled) {
            // Sent for every code not marked handled, including unknown codes, so receivers must
            // accept a null msg.
            Intent intent = new Intent("com.quarero.forward.library.connect.ConnectService.ACTION_SOCKET_LISTENER_NOTIFY");
            intent.putExtra("checkSDCardStatus", checkSDCardStatus);
            intent.putExtra("refresh", refresh);
            intent.putExtra("msg", msg);
            intent.putExtra("code", code);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }
    }
}
