/*
 * Runs the live view by driving PlayManager and acting on its results. onCreate builds the
 * controls, registers for device notices, then calls enterPlay. PlayManager answers through
 * IMessageListener; each answer is posted to the UI thread and dropped once the activity is
 * finishing. MSG_SWITCH_MOVIE_DONE triggers the live-URL and record-status requests, and a
 * MSG_GET_LIVE_URL result starts playback. The record button text always mirrors
 * TimaSettings.mIsRecording and is re-read after each record result or refresh notice.
 */
package com.quarero.dr.eyes.play;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;

import com.quarero.dr.common.base.TimaActivity;
import com.quarero.dr.eyes.R;
import com.quarero.dr.eyes.play.manager.PlayManager;
import com.quarero.dr.eyes.play.model.PlayState;
import com.quarero.dr.library.adapter.DeviceFactory;
import com.quarero.dr.library.connect.ConnectService;
import com.quarero.dr.library.framework.api.TimaSettings;
import com.quarero.dr.utils.PreferencesUtil;
import com.quarero.dr.utils.ToastUtil;
import com.quarero.lib.ijkplayer.TimaVideoView;

/**
 * The live view: plays the device's live stream, records, takes pictures, switches the camera and
 * shows the device's notices. In landscape a tap on the video hides or shows the bars.
 */
public class PlayActivity extends TimaActivity implements View.OnClickListener {

    /**
     * Receives PlayManager's results, mostly on its HTTP worker thread.
     */
    public interface IMessageListener {
        void onMessage(PlayState state);
    }

    private TimaVideoView videoView;
    private LiveController liveController;
    private Button recordButton;
    private PlayManager playManager;
    private String playingUrl;

    /**
     * ConnectService notices arrive as local broadcasts whose extras are independent. "msg" is
     * toasted, "refresh" re-reads the recording flag, and "checkSDCardStatus" calls enterPlay
     * again, restarting the request chain that ends in playLive.
     */
    private final BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("msg");
            if (msg != null) {
                ToastUtil.showToast(PlayActivity.this, msg);
            }
            if (intent.getBooleanExtra("refresh", false)) {
                updateRecordButton();
            }
            if (intent.getBooleanExtra("checkSDCardStatus", false)) {
                playManager.enterPlay();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        videoView = (TimaVideoView) findViewById(R.id.video_view);
        liveController = new LiveController(findViewById(R.id.play_top_bar), findViewById(R.id.play_bottom_bar));
        // The starting orientation is applied here; onConfigurationChanged only covers later
        // changes.
        liveController.setLandOrientation(
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        videoView.setMediaController(liveController);
        recordButton = (Button) findViewById(R.id.btn_record);
        for (int id : new int[]{R.id.btn_back, R.id.btn_record, R.id.btn_take_picture, R.id.btn_switch_camera}) {
            findViewById(id).setOnClickListener(this);
        }
        updateRecordButton();

        // handleMessage updates views, so it is moved onto the UI thread. The isFinishing check
        // keeps results that come back after finish() from touching a closing screen.
        playManager = new PlayManager(this, new IMessageListener() {
            @Override
            public void onMessage(final PlayState state) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            handleMessage(state);
                        }
                    }
                });
            }
        });
        // Registered before enterPlay, so notices sent while the first requests are running
        // already reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(notifyReceiver,
                new IntentFilter(ConnectService.ACTION_SOCKET_LISTENER_NOTIFY));
        playManager.enterPlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is removed before the manager is shut down, so a late checkSDCardStatus
        // notice cannot call enterPlay during teardown.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notifyReceiver);
        playManager.resetPlayMode();
        playManager.exitPlay();
        videoView.stopPlayback();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        liveController.setLandOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    private void handleMessage(PlayState state) {
        switch (state) {
            // The live URL and record status are requested only after the movie switch is reported
            // done; playback itself waits for the MSG_GET_LIVE_URL result.
            case MSG_SWITCH_MOVIE_DONE:
                playManager.getLiveUrl();
                playManager.getRecordStatus();
                break;
            case MSG_GET_LIVE_URL:
                playLive();
                break;
            case MSG_GET_LIVE_URL_FAIL:
                ToastUtil.showToast(this, R.string.play_live_url_failed);
                break;
            // Even on failure the button is refreshed, so it shows the recording flag as it now
            // stands rather than the state the user asked for.
            case MSG_START_RECORD_FAIL:
            case MSG_STOP_RECORD_FAIL:
                ToastUtil.showToast(this, R.string.play_record_failed);
                updateRecordButton();
                break;
            case MSG_GET_RECORD_STATUS:
            case MSG_START_RECORD:
            case MSG_STOP_RECORD:
                updateRecordButton();
                break;
            case MSG_TAKE_PICTURE:
                ToastUtil.showToast(this, R.string.play_picture_taken);
                break;
            case MSG_TAKE_PICTURE_FAIL:
                ToastUtil.showToast(this, R.string.play_picture_failed);
                break;
            case MSG_SWITCH_CAMERA:
                ToastUtil.showToast(this, R.string.play_camera_switched);
                break;
            case MSG_SWITCH_CAMERA_FAIL:
                ToastUtil.showToast(this, R.string.play_camera_failed);
                break;
            default:
                break;
        }
    }

    /**
     * Plays the RTSP or the HTTP stream, whichever the connect probe found reachable.
     */
    private void playLive() {
        // Falls back to the RTSP URL mLiveUrl when the preference was never written; otherwise
        // mLiveUrl2 is used.
        boolean rtsp = PreferencesUtil.getInstance(this).getBoolean("IS_RTSP_STREAMING", true);
        String url = rtsp ? DeviceFactory.getInstance().mLiveUrl : DeviceFactory.getInstance().mLiveUrl2;
        // If MSG_GET_LIVE_URL arrives again with the same URL, the running stream is left alone
        // instead of being reopened.
        if (!url.equals(playingUrl)) {
            playingUrl = url;
            videoView.setVideoPath(url);
            videoView.start();
        }
    }

    private void updateRecordButton() {
        recordButton.setText(TimaSettings.getInstance().mIsRecording
                ? R.string.play_record_stop : R.string.play_record_start);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_record:
                // The button text does not flip here. It changes only when a record result, a
                // failure or a refresh notice makes updateRecordButton re-read mIsRecording.
                playManager.onRecordChanged(TimaSettings.getInstance().mIsRecording);
                break;
            case R.id.btn_take_picture:
                playManager.takePicture();
                break;
            case R.id.btn_switch_camera:
                playManager.switchCamera();
                break;
        }
    }
}
