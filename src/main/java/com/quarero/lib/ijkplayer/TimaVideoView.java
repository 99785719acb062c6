/*
 * Wraps one MediaPlayer that lives from setVideoPath until stopPlayback or the next setVideoPath.
 * The prepared flag gates every call into the player. A start or seek made before preparation is
 * stored and replayed by the internal prepared listener, and an error clears the flag again.
 * Surface callbacks attach or detach the display apart from playback, and size reports feed
 * MeasureHelper so that onMeasure can size the view.
 */
package com.quarero.lib.ijkplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;

import java.io.IOException;

/**
 * Video surface that plays a local path or an http(s)/rtsp URL through android.media.MediaPlayer
 * and sizes itself with MeasureHelper. Playback does not wait for the surface: the display is
 * attached whenever the surface exists.
 */
public class TimaVideoView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "TimaVideoView";

    private final MeasureHelper measureHelper = new MeasureHelper(this);
    private MediaPlayer player;
    private SurfaceHolder surfaceHolder;
    /**
     * True only from onPrepared until release or an error; while false, the queries return
     * defaults instead of touching the player.
     */
    private boolean prepared;
    /**
     * A start requested before preparation, replayed once in onPrepared; pause and release cancel
     * it.
     */
    private boolean startWhenPrepared;
    /**
     * A seek position in ms waiting for preparation; 0 doubles as no pending seek.
     */
    private int seekWhenPrepared;

    /**
     * Completion and info listeners go straight onto the player, while the prepared and error
     * listeners are called from the internal ones after this view has updated its own state.
     */
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    private MediaPlayer.OnErrorListener onErrorListener;

    private IMediaController mediaController;
    private float downX;
    private float downY;

    public TimaVideoView(Context context) {
        this(context, null);
    }

    public TimaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Opens the path or URL, dropping any player that was open before. start() may be called at
     * once; playback then begins when the player is prepared.
     */
    public void setVideoPath(String path) {
        // release also clears any pending start or seek, so a start() issued before this call is
        // dropped; call start() after setVideoPath.
        release();
        // Clears the previous video's size, so the new video does not inherit it before its own
        // size is reported.
        measureHelper.setVideoSize(0, 0);
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnVideoSizeChangedListener(sizeChangedListener);
        player.setOnErrorListener(errorListener);
        player.setOnCompletionListener(onCompletionListener);
        player.setOnInfoListener(onInfoListener);
        try {
            player.setDataSource(path);
            // The surface may not exist yet; surfaceCreated attaches it later.
            if (surfaceHolder != null) {
                player.setDisplay(surfaceHolder);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot open " + path, e);
            // An open failure takes the same path as a player error: the flags are cleared and the
            // client's error listener is told. The player stays set, so the next release frees it.
            errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        requestLayout();
    }

    public void start() {
        if (prepared) {
            player.start();
        } else {
            startWhenPrepared = true;
        }
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
        }
        // Clearing this cancels a start still waiting for preparation, so a pause before prepared
        // keeps playback from starting on its own.
        startWhenPrepared = false;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public void seekTo(int msec) {
        if (prepared) {
            player.seekTo(msec);
        } else {
            seekWhenPrepared = msec;
        }
    }

    /**
     * Duration in ms, or -1 while unknown (not prepared, or a live stream).
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        // Returns 0 before preparation, while getDuration returns -1.
        return prepared ? player.getCurrentPosition() : 0;
    }

    public void stopPlayback() {
        // stop() is valid only once prepared; release() ends the player in any state.
        if (prepared) {
            player.stop();
        }
        release();
    }

    /**
     * Resets all pending state, so the next setVideoPath starts from a clean slate.
     */
    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        startWhenPrepared = false;
        seekWhenPrepared = 0;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
        // With a player open the listener applies at once; otherwise setVideoPath takes it from
        // the field.
        if (player != null) {
            player.setOnCompletionListener(listener);
        }
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
        if (player != null) {
            player.setOnInfoListener(listener);
        }
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        // Not set on the player; errorListener calls it after resetting this view's state.
        onErrorListener = listener;
    }

    /**
     * One of the MeasureHelper modes: 0 fit parent, 1 fill parent, 2 wrap content (shrink only),
     * 3 match parent, 4 16:9, 5 4:3.
     */
    public void setAspectRatio(int aspectRatio) {
        measureHelper.setAspectRatio(aspectRatio);
        requestLayout();
    }

    /**
     * A tap on the view shows the controller, or hides it when it is showing.
     */
    public void setMediaController(IMediaController controller) {
        mediaController = controller;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measureHelper.getMeasuredWidth(), measureHelper.getMeasuredHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mediaController == null) {
            return super.onTouchEvent(event);
        }
        // DOWN records the position. UP toggles the controller only if both axes moved less than
        // the touch slop. With a slop of 8 px, a move of 5 and 3 toggles it, and a move of 20
        // counts as a drag and does nothing.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop) {
                if (mediaController.isShowing()) {
                    mediaController.hide();
                } else {
                    mediaController.show();
                }
            }
        }
        // Consuming DOWN is what makes the UP of the same gesture arrive here.
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // Attaches a player that was opened before the surface existed.
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (player != null) {
            // Detaches the player from the destroyed surface; playback goes on without video until
            // the surface returns.
            player.setDisplay(null);
        }
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // Reports the size through the size listener, so the layout follows the video even if
            // no size-change event comes.
            sizeChangedListener.onVideoSizeChanged(mp, mp.getVideoWidth(), mp.getVideoHeight());
            // The seek runs before the client's listener and before start, so playback begins at
            // the stored position.
            if (seekWhenPrepared != 0) {
                mp.seekTo(seekWhenPrepared);
                seekWhenPrepared = 0;
            }
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
            if (startWhenPrepared) {
                // Cleared before starting, so the request is replayed only once.
                startWhenPrepared = false;
                mp.start();
            }
        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            measureHelper.setVideoSize(width, height);
            // A fixed buffer size is set only for a real size; the size is 0x0 while it is still
            // unknown.
            if (width > 0 && height > 0) {
                getHolder().setFixedSize(width, height);
            }
            requestLayout();
        }
    };

    /**
     * After an error the player is no longer in a playable state; the error is handed on and is
     * reported as handled, so MediaPlayer does not follow it with a completion.
     */
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Afterwards the queries return defaults, and only a new setVideoPath makes playback
            // possible again.
            prepared = false;
            startWhenPrepared = false;
            if (onErrorListener != null) {
                onErrorListener.onError(mp, what, extra);
            }
            return true;
        }
    };
}
