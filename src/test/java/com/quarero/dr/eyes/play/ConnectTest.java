package com.quarero.dr.eyes.play;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.quarero.dr.eyes.MainActivity;
import com.quarero.dr.library.adapter.DeviceFactory;
import com.quarero.dr.library.connect.custom.CusConnectService;
import com.quarero.dr.library.framework.api.TimaSettings;
import com.quarero.helper.PluginHelper;
import com.quarero.host.DashcamSetup;
import com.quarero.host.Phone;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectTest extends DashcamSetup {
    @Override
    protected String address() {
        return "127.0.4.1";
    }

    /** Without the dashcam the connect fails and offers a retry, which connects once it is on. */
    @Test
    public void connectFailsThenRetryConnects() throws Exception {
        startPhone();
        phone.tap("btn_connect");
        // No dashcam is listening yet, so the connect attempt has to time out within the 15 s.
        assertTrue(phone.waitFor(() -> "Connection failed, tap Connect to retry".equals(text("tv_connect_info")), 15000));
        assertTrue(phone.newToasts().contains("Could not connect to the device"));
        // The button goes back to "Connect" for the retry.
        assertTrue(phone.describe().contains("#btn_connect \"Connect\""));

        startDashcam(true);
        phone.tap("btn_connect");
        assertTrue(phone.waitFor(() -> phone.top() instanceof MainActivity, 15000));
        assertEquals("Connected", text("tv_connect_state"));
        // The version comes from the dashcam; the live URL is built from this class's address.
        assertEquals("STANDIN_V1.0.0", TimaSettings.getInstance().mVersion);
        assertEquals("rtsp://127.0.4.1/xxxx.mov", DeviceFactory.getInstance().mLiveUrl);
        // The dashcam's network id (0) is saved and used later to rejoin.
        assertEquals(0, phone.app.getSharedPreferences("DR", 0).getInt("NETWORK_ID", -1));
    }

    /**
     * The dashcam's Wi-Fi going away disconnects to home; rejoining its saved network (id 0) is
     * then under way, and back asks before it sends the direct disconnect.
     */
    @Test
    public void lostDashcamDisconnectsAndBackStopsRejoin() throws Exception {
        startDashcam(true);
        startPhone();
        connect();
        // Drains the older toasts so only the disconnect toast is looked for.
        phone.newToasts();
        dashcam.stop();
        // The dashcam is stopped before the Wi-Fi is dropped so nothing answers a quick reconnect.
        phone.loseWifi();
        assertTrue(phone.waitFor(() -> !TimaSettings.getInstance().mIsConnected
                && phone.newToasts().contains("The device is disconnected"), 10000));
        // Only the home screen is left.
        assertEquals(1, phone.activities().size());
        assertEquals("Not connected", text("tv_connect_state"));

        List<Intent> disconnects = new ArrayList<>();
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                disconnects.add(intent);
            }
        }, new IntentFilter(PluginHelper.ACTION_DISCONNECT));
        phone.tap("btn_connect");
        // One second lets the rejoin start before back is pressed.
        phone.settle(1000);
        assertEquals("Connecting to the device…", text("tv_connect_info"));
        phone.back();
        assertEquals("Disconnect from the device?", text("dialog_generic_htv_message"));
        phone.tapText("OK");
        assertTrue(phone.waitFor(() -> phone.top() instanceof MainActivity, 5000));
        // Exactly one disconnect is sent, and it is the direct kind.
        assertEquals(1, disconnects.size());
        assertTrue(disconnects.get(0).getBooleanExtra("direct", false));

        // The dashcam's network coming back after the disconnect does not resume that rejoin.
        startDashcam(true);
        // The saved network (id 0) comes back with the phone's address.
        phone.connectWifi(Phone.DASHCAM_SSID, 0, phone.phoneIp());
        phone.settle(3000);
        assertFalse(TimaSettings.getInstance().mIsConnected);
    }

    /**
     * Missed pings disconnect after six heartbeats (30 s); a second ready of the device replaces
     * the heartbeat rather than adding one that counts the same misses again.
     */
    @Test
    public void missedHeartbeatsDisconnect() throws Exception {
        startDashcam(true);
        startPhone();
        connect();
        // A second ready; a duplicated heartbeat would count each miss twice.
        ReflectionHelpers.callInstanceMethod(phone.service(CusConnectService.class), "onDeviceReady");
        // A name that resolves nowhere: every ping fails at once.
        DeviceFactory.getInstance().mDeviceIp = "dashcam.invalid";
        // At 5 s a beat, 21 s gives about 4 misses, short of 6; a doubled heartbeat would reach 8
        // and disconnect early.
        phone.settle(21000);
        assertTrue(TimaSettings.getInstance().mIsConnected);
        // The further 15 s passes the 30 s of six misses.
        assertTrue(phone.waitFor(() -> !TimaSettings.getInstance().mIsConnected, 15000));
    }

    /**
     * A switch request disconnects (starting the recording first), disables the dashcam's network
     * and opens the connect screen, whose connect opens the live view.
     */
    @Test
    public void switchDeviceReconnectsToLiveView() throws Exception {
        startDashcam(true);
        startPhone();
        connect();
        LocalBroadcastManager.getInstance(phone.app).sendBroadcast(new Intent(PluginHelper.ACTION_SWITCH_DEVICE));
        assertTrue(phone.waitFor(() -> phone.top() instanceof ConnectActivity, 10000));
        assertFalse(TimaSettings.getInstance().mIsConnected);
        // The dashcam is set recording before the disconnect.
        assertEquals("true", dashcam.state("recording"));
        // The dashcam's saved network (id 0) is disabled.
        assertFalse(shadowOf(phone.wifiManager).isNetworkEnabled(0));
        // A requested switch shows no disconnect toast.
        assertFalse(phone.newToasts().contains("The device is disconnected"));

        phone.tap("btn_connect");
        assertTrue(phone.waitFor(() -> phone.top() instanceof PlayActivity, 15000));
        assertTrue(TimaSettings.getInstance().mIsConnected);
        // The live view opens over home, two activities in all.
        assertEquals(2, phone.activities().size());
    }

    private String text(String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }
}
