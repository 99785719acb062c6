package com.quarero.dr.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastUtil {
    public static final int LENGTH_LONG = 3000;
    public static final int LENGTH_SHORT = 2000;
    /**
     * A single Toast is reused for all messages, so a new message replaces the text of the one
     * already showing instead of stacking a second toast.
     */
    private static Toast currentToast;
    private static Handler toastHandler = new Handler();
    private static Runnable cancelToastTask = new Runnable() {
        @Override public void run() {
            // Posted only after currentToast has been assigned, so it is not null when this runs.
            currentToast.cancel();
        }
    };
    /**
     * The pending second showing of the last long toast, dropped when another message is shown.
     */
    private static Runnable longToastRepost;

    public static void showLongToast(Context mContext, final String str) {
        // A pending cancel or repost of an earlier message would hide or replace this one.
        toastHandler.removeCallbacks(cancelToastTask);
        toastHandler.removeCallbacks(longToastRepost);
        if (currentToast != null) {
            currentToast.setText(str);
        } else {
            currentToast = Toast.makeText(
                    mContext,
                    str,
                    Toast.LENGTH_LONG
            );
        }

        currentToast.show();
        // Shows the same text again after 3000 ms, stretching a long toast to about twice its
        // normal display time. A newer message cancels this repost.
        longToastRepost = new Runnable() {
            @Override public void run() {
                currentToast.setText(str);
                currentToast.show();
            }
        };
        toastHandler.postDelayed(longToastRepost, LENGTH_LONG);
    }

    public static void showToast(Context mContext, int resId) {
        showToast(mContext, mContext.getResources().getString(resId), LENGTH_SHORT);
    }

    public static void showToast(Context mContext, int resId, int duration) {
        showToast(mContext, mContext.getResources().getString(resId), duration);
    }

    public static void showToast(Context mContext, String str) {
        showToast(mContext, str, LENGTH_SHORT);
    }

    public static void showToast(Context mContext, String str, int duration) {
        // Removing the pending cancel lets each new message restart the full display time instead
        // of being cut short by an earlier message's timer.
        toastHandler.removeCallbacks(cancelToastTask);
        toastHandler.removeCallbacks(longToastRepost);

        if (currentToast != null) {
            currentToast.setText(str);
        } else {
            currentToast = Toast.makeText(
                    mContext,
                    str,
                    Toast.LENGTH_SHORT
            );
        }

        // Toast.LENGTH_SHORT and Toast.LENGTH_LONG (0 and 1) are mapped to 2000 and 3000 ms. Any
        // other value is used as milliseconds.
        if (duration == Toast.LENGTH_SHORT) {
            duration = LENGTH_SHORT;
        } else if (duration == Toast.LENGTH_LONG) {
            duration = LENGTH_LONG;
        }

        toastHandler.postDelayed(cancelToastTask, duration);
        currentToast.show();
    }
}
