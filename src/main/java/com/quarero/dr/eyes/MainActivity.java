/*
 * Routes each home-screen button to its screen and shows the dashcam connection flag held in
 * TimaSettings. onCreate binds one click listener to all six buttons. onResume refreshes the
 * status text each time the screen comes back. onClick reads the flag at tap time to pick the
 * target. The local gallery works without a connection; every other button leads to the connect
 * screen while the flag is false.
 */
package com.quarero.dr.eyes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quarero.dr.common.base.TimaActivity;
import com.quarero.dr.eyes.medialist.config.MediaConfig;
import com.quarero.dr.eyes.play.ConnectActivity;
import com.quarero.dr.eyes.play.PlayActivity;
import com.quarero.dr.eyes.setting.SettingsActivity;
import com.quarero.dr.library.framework.api.TimaSettings;
import com.quarero.helper.PluginHelper;

/**
 * The home screen, root of the task: shows whether the dashcam is connected and opens every other
 * screen. Entries that need the dashcam open the connect screen while it is not connected.
 */
public class MainActivity extends TimaActivity implements View.OnClickListener {
    private TextView connectState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        connectState = (TextView) findViewById(R.id.tv_connect_state);
        int[] buttons = {R.id.btn_connect, R.id.btn_live, R.id.btn_device_videos, R.id.btn_device_photos,
                R.id.btn_local_gallery, R.id.btn_settings};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read in onResume rather than in onCreate, so the text shows a connect or disconnect made
        // on another screen before returning here.
        connectState.setText(TimaSettings.getInstance().mIsConnected ? R.string.connected : R.string.main_not_connected);
    }

    @Override
    public void onClick(View v) {
        // Read at tap time. For example, tapping device videos while disconnected opens
        // ConnectActivity instead of the media list, because the second branch is checked before
        // the device branches; openLiveVideo is then false.
        boolean connected = TimaSettings.getInstance().mIsConnected;
        int id = v.getId();
        if (id == R.id.btn_local_gallery) {
            // Every media-list entry here calls lazyInit first; the live view and settings entries
            // do not.
            PluginHelper.lazyInit();
            MediaConfig.startLocalMediaList(this);
        } else if (id == R.id.btn_connect || !connected) {
            // ConnectActivity opens the live view itself after a successful connect.
            PluginHelper.openLiveVideo = id == R.id.btn_live;
            startActivity(new Intent(this, ConnectActivity.class));
        } else if (id == R.id.btn_live) {
            startActivity(new Intent(this, PlayActivity.class));
        } else if (id == R.id.btn_device_videos) {
            PluginHelper.lazyInit();
            MediaConfig.startMediaListVideo(this);
        } else if (id == R.id.btn_device_photos) {
            PluginHelper.lazyInit();
            MediaConfig.startMediaListPhoto(this);
        } else if (id == R.id.btn_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }
}
