/*
 * Drives a connect screen for a device over Wi-Fi: a looping video, a button showing the current
 * or saved Wi-Fi name, and a connect button. Each onResume asks the connect service for its
 * status, and the answer arrives as a ConnectService.CONNECT_STATUS event on the main thread. That
 * event drives the screen: NONE starts a first automatic connect when one is pending, ING shows
 * the connecting animation, SUCCESS may open PlayActivity and then finishes, and FAILURE shows a
 * retry state. The connecting, waitingForStatus and pendingConnect flags tie these events to click
 * handling and to the back confirmation.
 */
package com.quarero.dr.eyes.play;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.quarero.carnet.dialog.TimaDialog;
import com.quarero.dr.common.base.TimaActivity;
import com.quarero.dr.eyes.R;
import com.quarero.dr.eyes.connect.Connector;
import com.quarero.dr.eyes.connect.WifiActivity;
import com.quarero.dr.library.adapter.DeviceFactory;
import com.quarero.dr.library.connect.ConnectService;
import com.quarero.dr.utils.TimaUtil;
import com.quarero.dr.utils.ToastUtil;
import com.quarero.dr.utils.WifiUtils;
import com.quarero.helper.PluginHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectActivity extends TimaActivity implements View.OnClickListener{
    ConnectivityManager connectivityManager;
    private TextView statusText;
    /**
     * 显示连接状态
     */
    private ImageView statusIcon = null;
    /**
     * 连接中动画
     */
    private AnimationDrawable connectingAnimation = null;
    private VideoView videoView;
    private ImageButton backButton = null;
    private Button pickWifiButton, connectButton;
    private WifiManager wifiManager;
    /**
     * True from each onResume until the next status event; while true every click is ignored, so
     * the user cannot act on a stale state.
     */
    private boolean waitingForStatus = true;

    /**
     * SSID of the network id stored in preferences; used as the label fallback, and it lets a
     * connect start when Wi-Fi is not currently connected.
     */
    private String savedSsid;
    /**
     * Set by showConnecting and cleared by resetToIdle; it blocks a second connect, blocks the
     * Wi-Fi picker and makes leaving ask for confirmation.
     */
    private boolean connecting;
    /**
     * Set in onCreate unless a device switch is in progress, and cleared by the first NONE status,
     * so the automatic connect happens at most once per instance.
     */
    private boolean pendingConnect = false;
    /**
     * Error and normal text use different colours, and the text is always made visible.
     */
    private void showStatus(String status, boolean error) {
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(status);
        if (error) {
            statusText.setTextColor(Color.parseColor("#000000"));
        }
        else{statusText.setTextColor(Color.parseColor("#61A7ED"));}
    }
    private BroadcastReceiver wifiStateReceiver;

    /**
     * The label prefers the SSID of the connected network, then the saved SSID, then the pick
     * prompt string, and the chosen text passes through Connector.removeQuotedString.
     */
    private void refreshWifiLabel() {
        String currentSsid = null;
        if (WifiUtils.getInstance().isWifiConnected()) {
            currentSsid = WifiUtils.getInstance().getSSID();
        }

        if (currentSsid == null) {
            currentSsid = savedSsid;
        }

        currentSsid = Connector.removeQuotedString(
                currentSsid == null ? getString(R.string.wifi_click_to_pick) : currentSsid);

        pickWifiButton.setText(currentSsid);
    }
    /**
     * Does not change the connect button or the status text, so FAILURE sets those itself before
     * calling this.
     */
    private void resetToIdle() {
        connecting = false;
        statusIcon.setImageResource(R.mipmap.wifi_pic_4);
        stopConnectAnimation();
        refreshWifiLabel();
    }
    /**
     * Hiding the connect button leaves no retry control until a FAILURE status shows it again.
     */
    private void showConnecting() {
        connecting = true;
        showStatus(getString(R.string.plugin_connecting), false);
        connectButton.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        statusIcon.setImageDrawable(connectingAnimation);
        startConnectAnimation();
    }
    private void hideStatus() {
        statusText.setVisibility(View.GONE);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        videoView = (VideoView) findViewById(R.id.video_view);
        // The video is a bundled raw resource, addressed through an android.resource URI built
        // from the package name.
        videoView.setVideoURI(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.start_live));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        statusIcon = (ImageView) findViewById(R.id.iv_connecting_status);
        statusText = (TextView) findViewById(R.id.tv_connect_info);
        hideStatus();
        backButton = (ImageButton) findViewById(R.id.btn_back);
        pickWifiButton = (Button) findViewById(R.id.btn_pick_wifi);
        connectButton = (Button) findViewById(R.id.btn_connect);
        backButton.setOnClickListener(this);
        pickWifiButton.setOnClickListener(this);
        findViewById(R.id.tv_pick_wifi).setOnClickListener(this);
        connectButton.setOnClickListener(this);
        // Unregistered in onDestroy, matching this registration.
        EventBus.getDefault().register(this);
        connectingAnimation = (AnimationDrawable) ContextCompat.getDrawable(this, R.drawable.connecting);

        // Any supplicant or Wi-Fi state change only refreshes the label; it does not start or stop
        // a connect.
        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshWifiLabel();
            }
        };
        IntentFilter filter = new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiStateReceiver, filter);
        if (!PluginHelper.switchDevice) {pendingConnect = true;}
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
        // These static flags are reset so the next screen starts without a pending switch or
        // live-play request.
        PluginHelper.switchDevice = false;
        PluginHelper.openLiveVideo = false;
        unregisterReceiver(wifiStateReceiver);
        EventBus.getDefault().unregister(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ConnectService.CONNECT_STATUS status) {
        // Any status, whichever case, re-enables clicks.
        waitingForStatus = false;
        switch (status) {
            case CONNECT_STATUS_NONE:
                if (pendingConnect) {
                    pendingConnect = false;
                    startConnectService();
                }
                break;
            case CONNECT_STATUS_SUCCESS:
                // The activity finishes on success even when openLivePlay starts nothing.
                openLivePlay();
                stopAnimationAndFinish();
                break;
            case CONNECT_STATUS_FAILURE:
                // The button is shown again and the status text is marked as an error before the
                // shared reset runs.
                ToastUtil.showToast(this, R.string.device_connecting_fail);
                connectButton.setVisibility(View.VISIBLE);
                showStatus(getString(R.string.connecting_failed_retry), true);
                resetToIdle();
                break;
            case CONNECT_STATUS_ING:
                showConnecting();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is stopped here and restarted in onResume.
        videoView.stopPlayback();
    }
    @Override
    protected void onResume() {
        super.onResume();
        videoView.start();

        SharedPreferences preference = getSharedPreferences("DR", MODE_PRIVATE);
        // -1 is the default when no network id was saved.
        int networkId = preference.getInt("NETWORK_ID", -1);
        savedSsid = WifiUtils.getInstance().getSSID(networkId);
        refreshWifiLabel();
        waitingForStatus = true;
        Intent connectIntent = DeviceFactory.getInstance().getConnectIntent(this);
        // Each resume asks the connect service for its status, and the result comes back as status
        // events.
        connectIntent.putExtra(ConnectService.CONNECT_INTENT_EXTRA, ConnectService.INTENT_GET_CONNECT_STATUS);
        // Only a status query; the reply comes back through onEventMainThread.
        startService(connectIntent);
    }
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    private void confirmExit() {
        // While a connect is running, leaving needs confirmation; confirming sends a local
        // disconnect broadcast with the direct extra set to true before finishing.
        if (connecting) {
            new TimaDialog(this).buildDialog(getString(R.string.dialog_note),
                    getString(R.string.disconnect_device_note),
                    getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
                    , getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            stopAnimationAndFinish();
                            Intent disconnectIntent = new Intent("com.quarero.forward.eyes.PluginActivity.ACTION_DISCONNECT");
                            disconnectIntent.putExtra("direct", true);
                            LocalBroadcastManager.getInstance(ConnectActivity.this).sendBroadcast(disconnectIntent);
                            finish();
                        }
                    }).show();
        } else {
            stopAnimationAndFinish();
        }

    }

    /**
     * 停止动画并结束页面
     */
    private void stopAnimationAndFinish() {
        stopConnectAnimation();
        finish();
    }

    /**
     * 打开PlayActivity
     */
    private void openLivePlay() {
        // PlayActivity opens only when PluginHelper.openLiveVideo is set.
        if (PluginHelper.openLiveVideo) {
            startActivity(new Intent(this, PlayActivity.class));
        }
    }

    /**
     * 开始连接动画
     */
    private void startConnectAnimation() {
        // Both animation helpers check isRunning, so repeated start or stop calls have no effect.
        if (connectingAnimation != null && !connectingAnimation.isRunning()) {
            connectingAnimation.start();
        }
    }

    /**
     * 停止动画
     */
    private void stopConnectAnimation() {
        if (connectingAnimation != null && connectingAnimation.isRunning()) {
            connectingAnimation.stop();
        }
    }

    /**
     * 打开wifi列表界面
     */
    private void openWifiPicker() {
        startActivity(new Intent(this, WifiActivity.class));
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped before any other check.
        if (TimaUtil.isQuickClick()) {
            return;
        }

        if (waitingForStatus) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_back:
                confirmExit();
                break;
            case R.id.btn_connect:
                if (!connecting) {
                    startConnectService();
                }
                break;
            case R.id.btn_pick_wifi:
            case R.id.tv_pick_wifi:
                // While connecting, the picker is not opened and a wait message is shown.
                if (connecting) {
                    ToastUtil.showToast(this, getString(R.string.connecting_please_wait));
                    break;
                }
                openWifiPicker();
                break;
        }
    }

    private void startConnectService() {
        // A connect request is sent only when Wi-Fi is enabled and either a network is connected
        // or a saved SSID exists; with Wi-Fi enabled but neither true, nothing happens.
        if(wifiManager.isWifiEnabled()) {
            if (WifiUtils.getInstance().isWifiConnected() || savedSsid != null) {
                Intent intent = DeviceFactory.getInstance().getConnectIntent(this);
                // INTENT_CONNECT asks the service to connect; onResume only asks for the status.
                intent.putExtra(ConnectService.CONNECT_INTENT_EXTRA, ConnectService.INTENT_CONNECT);
                startService(intent);
            }
        } else {
            // With Wi-Fi off, the status text is hidden and the user is told to enable it.
            hideStatus();
            ToastUtil.showToast(this, getString(R.string.connect_please_enable_wifi));
        }
    }
}
