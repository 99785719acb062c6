/*
 * Wraps a TimaVideoView from the activity's layout with top and bottom bars, orientation handling,
 * touch gestures and optional retry after errors. The constructor looks up the views, sends every
 * player, click and touch callback to one Callbacks object, and applies the current orientation's
 * fullscreen flag. Touches go through a GestureDetector: onDown clears the drag, the first scroll
 * picks seek, volume or brightness, later scrolls update a hint, and lifting the finger commits a
 * seek. The activity forwards its lifecycle, configuration and back events; url, completed and
 * pausedPosition carry state between them.
 */
package com.quarero.lib.ijkplayer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Player controls around a TimaVideoView, built from an activity whose content view includes
 * tima_player_view. Full screen means landscape; taps show and hide the top and bottom bars and,
 * with gestures on, drags seek (horizontal) or change volume (right half) and brightness (left
 * half).
 */
public class TimaPlayer {

    public interface OnInfoListener {
        void onInfo(int what, int extra);
    }

    public interface OnErrorListener {
        void onError(int what, int extra);
    }

    private static final int DRAG_NONE = 0;
    private static final int DRAG_SEEK = 1;
    private static final int DRAG_VOLUME = 2;
    private static final int DRAG_BRIGHTNESS = 3;

    private final Activity activity;
    /**
     * Bound to the main looper, so the retry runnable runs on the UI thread alongside the video
     * view.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioManager audioManager;
    private final Callbacks callbacks = new Callbacks();
    private final GestureDetector gestureDetector;

    private final TimaVideoView videoView;
    private final View root;
    private final View topBox;
    private final View bottomBox;
    private final View finishView;
    private final TextView titleView;
    private final ImageView topRightView;
    private final View previousView;
    private final View nextView;
    private final View fullScreenView;
    private final TextView hintView;

    private Runnable onCompleteListener;
    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;
    private PlayerActionListener actionListener;

    /**
     * Last URL given to play. refresh sets it to null, and both onResume and the retry do nothing
     * while it is null.
     */
    private String url;
    private long retryTime;
    private boolean gestureEnabled;
    private boolean volumeAndBrightness;
    private boolean fullScreenOnly;
    /**
     * True between onPause and onResume. A retry that fires in that window sets the source again
     * without starting it.
     */
    private boolean paused;
    private boolean completed;
    private boolean destroyed;
    /**
     * Position saved by onPause and restored by onResume. It stays 0 when the duration is not
     * positive, so such media is simply started again.
     */
    private int pausedPosition;

    /**
     * Picked by the first scroll of a touch and kept until the finger lifts. A drag that starts
     * horizontal therefore stays a seek even if it later turns vertical.
     */
    private int dragMode = DRAG_NONE;
    private int dragStartPosition;
    private int seekTarget;
    private int dragStartVolume;
    private float dragStartBrightness;

    public TimaPlayer(Activity activity) {
        this.activity = activity;
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        gestureDetector = new GestureDetector(activity, callbacks);

        videoView = (TimaVideoView) activity.findViewById(R.id.video_view);
        // The touch listener goes on this parent, so drag fractions and the left/right split use
        // the parent's size, not the video view's.
        root = (View) videoView.getParent();
        topBox = activity.findViewById(R.id.app_video_top_box);
        bottomBox = activity.findViewById(R.id.app_video_bottom_box);
        finishView = activity.findViewById(R.id.app_video_finish);
        titleView = (TextView) activity.findViewById(R.id.app_video_title);
        topRightView = (ImageView) activity.findViewById(R.id.app_video_top_right);
        previousView = activity.findViewById(R.id.app_video_previous);
        nextView = activity.findViewById(R.id.app_video_next);
        fullScreenView = activity.findViewById(R.id.app_video_fullscreen);
        hintView = (TextView) activity.findViewById(R.id.app_video_hint);

        videoView.setOnCompletionListener(callbacks);
        videoView.setOnInfoListener(callbacks);
        videoView.setOnErrorListener(callbacks);
        root.setOnTouchListener(callbacks);
        finishView.setOnClickListener(callbacks);
        previousView.setOnClickListener(callbacks);
        nextView.setOnClickListener(callbacks);
        fullScreenView.setOnClickListener(callbacks);
        // The flag for the starting orientation is set here; later changes come only through the
        // public onConfigurationChanged.
        onConfigurationChanged(activity.getResources().getConfiguration());
    }

    /**
     * Turns the drag gestures (seek, and volume/brightness when enabled) on or off. Taps always
     * toggle the bars.
     */
    public void gesture(boolean enable) {
        gestureEnabled = enable;
    }

    public void volumeAndBrightness(boolean enable) {
        volumeAndBrightness = enable;
    }

    /**
     * After a playback error the same URL is opened again after this many ms; 0 (the default)
     * means no retry.
     */
    public void setRetryTime(long retryTime) {
        this.retryTime = retryTime;
    }

    public void setFullScreenOnly(boolean fullScreenOnly) {
        this.fullScreenOnly = fullScreenOnly;
        // When full screen is forced, the full-screen button is hidden and landscape is requested,
        // and onBackPressed never consumes back.
        fullScreenView.setVisibility(fullScreenOnly ? View.GONE : View.VISIBLE);
        if (fullScreenOnly) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public void setShowNavIcon(boolean show) {
        finishView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void preNext(boolean show) {
        previousView.setVisibility(show ? View.VISIBLE : View.GONE);
        nextView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setActionListener(PlayerActionListener listener) {
        actionListener = listener;
    }

    /**
     * "fitParent", "fillParent", "wrapContent", "fitXY" or "matchParent", "16:9", "4:3"; other
     * names leave the mode unchanged.
     */
    public void setScaleType(String scaleType) {
        switch (scaleType) {
            case "fitParent":
                videoView.setAspectRatio(0);
                break;
            case "fillParent":
                videoView.setAspectRatio(1);
                break;
            case "wrapContent":
                videoView.setAspectRatio(2);
                break;
            case "fitXY":
            case "matchParent":
                videoView.setAspectRatio(3);
                break;
            case "16:9":
                videoView.setAspectRatio(4);
                break;
            case "4:3":
                videoView.setAspectRatio(5);
                break;
            default:
                break;
        }
    }

    public void setTopRightIcon(int drawableRes, View.OnClickListener listener) {
        topRightView.setImageResource(drawableRes);
        topRightView.setOnClickListener(listener);
        topRightView.setVisibility(View.VISIBLE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public TimaPlayer onComplete(Runnable listener) {
        onCompleteListener = listener;
        return this;
    }

    public TimaPlayer onInfo(OnInfoListener listener) {
        onInfoListener = listener;
        return this;
    }

    public TimaPlayer onError(OnErrorListener listener) {
        onErrorListener = listener;
        return this;
    }

    public void play(String url) {
        // Any pending retry is cancelled first, so it cannot reopen the previous URL over the new
        // one.
        handler.removeCallbacks(retry);
        this.url = url;
        completed = false;
        // Cleared so a later onResume does not seek the new item to the previous item's position.
        pausedPosition = 0;
        videoView.setVideoPath(url);
        videoView.start();
    }

    /**
     * Stops the current item and forgets its state, before another item is played.
     */
    public void refresh() {
        handler.removeCallbacks(retry);
        videoView.stopPlayback();
        url = null;
        completed = false;
        pausedPosition = 0;
    }

    /**
     * Leaves full screen (landscape) unless full screen is forced.
     *
     * @return true when back was used for that
     */
    public boolean onBackPressed() {
        // For example, with no requested orientation and the device turned to landscape, back
        // requests portrait and returns true. The activity can then skip its own back handling.
        if (!fullScreenOnly && isLandscape()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return true;
        }
        return false;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // In landscape, FLAG_FULLSCREEN hides the status bar; portrait clears the flag to show it
        // again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void onPause() {
        paused = true;
        // For an unknown duration the saved position is 0, and onResume restarts without seeking.
        pausedPosition = videoView.getDuration() > 0 ? videoView.getCurrentPosition() : 0;
        videoView.pause();
    }

    public void onResume() {
        paused = false;
        // Nothing restarts after refresh (url is null) or after the item completed, so resuming
        // does not replay a finished video.
        if (url != null && !completed) {
            if (pausedPosition > 0) {
                videoView.seekTo(pausedPosition);
            }
            videoView.start();
        }
    }

    public void onDestroy() {
        // The flag covers a retry that runs anyway; the removal drops one still queued. Together
        // they keep the stream from reopening after teardown.
        destroyed = true;
        handler.removeCallbacks(retry);
        videoView.stopPlayback();
    }

    private boolean isLandscape() {
        // An explicit request wins over the current configuration. Only when neither portrait nor
        // landscape was requested does the actual orientation decide; for example, unspecified
        // plus a landscape configuration gives true.
        int requested = activity.getRequestedOrientation();
        if (requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            return true;
        }
        return requested != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void toggleBars() {
        // Both bars take the opposite of the top bar's visibility, so after each tap they match.
        int visibility = topBox.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        topBox.setVisibility(visibility);
        bottomBox.setVisibility(visibility);
    }

    private void startDrag(MotionEvent down, float deltaX, float deltaY) {
        // When horizontal movement exceeds vertical, the drag seeks, but only for media with a
        // positive duration. Otherwise dragMode stays DRAG_NONE, drag() ignores the scroll, and
        // the next scroll tries again. Vertical drags need volumeAndBrightness. The point where
        // the finger went down picks the side: right half for volume, left half for brightness.
        if (Math.abs(deltaX) > Math.abs(deltaY)) {
            if (videoView.getDuration() > 0) {
                dragMode = DRAG_SEEK;
                dragStartPosition = videoView.getCurrentPosition();
            }
        } else if (volumeAndBrightness) {
            if (down.getX() > root.getWidth() / 2) {
                dragMode = DRAG_VOLUME;
                dragStartVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            } else {
                dragMode = DRAG_BRIGHTNESS;
                float brightness = activity.getWindow().getAttributes().screenBrightness;
                // A negative screenBrightness means the window follows the system setting, so 0.5
                // is used as the starting point.
                dragStartBrightness = brightness < 0 ? 0.5f : brightness;
            }
        }
    }

    /**
     * Applies a drag given as fractions of the player's width (rightwards) and height (upwards).
     */
    private void drag(float fractionX, float fractionY) {
        String hint;
        if (dragMode == DRAG_SEEK) {
            int duration = videoView.getDuration();
            // Offsets are measured from the drag start, not summed per event. Example: duration
            // 60000 ms, start 10000, drag 25% of the width right gives 10000 + 15000 = 25000,
            // clamped to 0..60000 and shown as "00:25 / 01:00".
            seekTarget = Math.max(0, Math.min(duration, dragStartPosition + (int) (fractionX * duration)));
            hint = formatTime(seekTarget) + " / " + formatTime(duration);
        } else if (dragMode == DRAG_VOLUME) {
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Example: max 15, start 5, drag up half the height gives 5 + round(7.5) = 13, shown
            // as 13*100/15 = 86 percent. Flag 0 sets the volume without showing the system volume
            // panel.
            int volume = Math.max(0, Math.min(max, dragStartVolume + Math.round(fractionY * max)));
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            hint = activity.getString(R.string.tima_player_volume, max > 0 ? volume * 100 / max : 0);
        } else if (dragMode == DRAG_BRIGHTNESS) {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            // The brightness is clamped to 0.01..1, so it never reaches 0. Example: a start of 0.5
            // dragged up 30% of the height gives 0.8, shown as 80.
            params.screenBrightness = Math.max(0.01f, Math.min(1f, dragStartBrightness + fractionY));
            activity.getWindow().setAttributes(params);
            hint = activity.getString(R.string.tima_player_brightness, Math.round(params.screenBrightness * 100));
        } else {
            return;
        }
        hintView.setText(hint);
        hintView.setVisibility(View.VISIBLE);
    }

    private void endDrag() {
        if (dragMode == DRAG_SEEK) {
            // A seek is applied once, when the finger lifts, rather than on every scroll event.
            videoView.seekTo(seekTarget);
        }
        dragMode = DRAG_NONE;
        hintView.setVisibility(View.GONE);
    }

    private static String formatTime(int ms) {
        // Example: 125000 ms becomes 125 s and shows "02:05". Minutes do not roll over into hours,
        // so 3725000 ms shows "62:05".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Opens the same URL again after an error, while the player lives.
     */
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            // Skips a retry after onDestroy, or after refresh has cleared the URL.
            if (destroyed || url == null) {
                return;
            }
            videoView.setVideoPath(url);
            // While paused, the source is only set; onResume's start() plays it later.
            if (!paused) {
                videoView.start();
            }
        }
    };

    private class Callbacks extends GestureDetector.SimpleOnGestureListener implements View.OnClickListener,
            View.OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener,
            MediaPlayer.OnErrorListener {

        @Override
        public void onClick(View v) {
            if (v == finishView) {
                // The back icon goes through the activity's own back handling, the same path as
                // the system back key.
                activity.onBackPressed();
            } else if (v == fullScreenView) {
                activity.setRequestedOrientation(isLandscape() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (v == previousView && actionListener != null) {
                actionListener.onPreviousClicked();
            } else if (v == nextView && actionListener != null) {
                actionListener.onNextClicked();
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every event goes to the detector first. Returning true keeps the rest of the touch
            // coming to this listener, and UP or CANCEL ends any drag even when no scroll
            // happened.
            gestureDetector.onTouchEvent(event);
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                endDrag();
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Each new touch begins with no drag mode, so its first scroll picks one afresh.
            dragMode = DRAG_NONE;
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            toggleBars();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scrolls are ignored while gestures are off. e1 can be null, and a zero-sized root
            // would make the fractions below divide by zero.
            if (!gestureEnabled || e1 == null || root.getWidth() == 0 || root.getHeight() == 0) {
                return false;
            }
            float deltaX = e2.getX() - e1.getX();
            // Y is reversed, so moving up gives a positive delta that raises volume or brightness.
            float deltaY = e1.getY() - e2.getY();
            if (dragMode == DRAG_NONE) {
                startDrag(e1, deltaX, deltaY);
            }
            drag(deltaX / root.getWidth(), deltaY / root.getHeight());
            return true;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Keeps onResume from restarting the finished item; play() clears it again.
            completed = true;
            if (onCompleteListener != null) {
                onCompleteListener.run();
            }
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (onInfoListener != null) {
                onInfoListener.onInfo(what, extra);
            }
            // Returning false reports the info as not handled by this listener.
            return false;
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (onErrorListener != null) {
                onErrorListener.onError(what, extra);
            }
            // Each error replaces any pending retry instead of stacking another one. With
            // retryTime 0 the error is only passed to the listener. Returning true marks the error
            // as handled.
            if (retryTime > 0) {
                handler.removeCallbacks(retry);
                handler.postDelayed(retry, retryTime);
            }
            return true;
        }
    }
}
