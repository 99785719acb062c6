/*
 * Starts the dashcam and the app, connects, then has the dashcam push codes and watches three
 * effects: the TimaSettings flags, the local broadcasts on ConnectService's notify action, and the
 * toast and screen after code 7. Each check polls with phone.waitFor, since the codes are handled
 * on another thread.
 */
package com.quarero.dr.library.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.quarero.dr.eyes.MainActivity;
import com.quarero.dr.library.framework.api.TimaSettings;
import com.quarero.host.DashcamSetup;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DeviceNoticeTest extends DashcamSetup {
    @Override
    protected String address() {
        return "127.0.4.3";
    }

    /**
     * Codes pushed on 3333: recording start and stop set the recording flag, every code but the
     * handled ones goes out as a local notice, and a new user (7) disconnects the app with its
     * toast.
     */
    @Test
    public void pushedCodesReachTheApp() throws Exception {
        startDashcam(true);
        startPhone();
        connect();
        List<Intent> notices = new ArrayList<>();
        // Registered after connect, so only notices caused by the pushes below are collected.
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notices.add(intent);
            }
        }, new IntentFilter(ConnectService.ACTION_SOCKET_LISTENER_NOTIFY));

        dashcam.push(1);
        assertTrue(phone.waitFor(() -> TimaSettings.getInstance().mIsRecording, 5000));
        dashcam.push(2);
        assertTrue(phone.waitFor(() -> !TimaSettings.getInstance().mIsRecording, 5000));
        dashcam.push(-9);
        dashcam.push(5);
        // Codes 1, 2 and -9 each give one notice while 5 only sets mSoundIndicator, so the count
        // of three is reached once all four pushes are handled.
        assertTrue(phone.waitFor(() -> "0".equals(TimaSettings.getInstance().mSoundIndicator)
                && notices.size() == 3, 5000));
        // Gives a late notice time to arrive, so the exact count of three shows that code 5 sent
        // none.
        phone.settle(200);
        assertEquals(3, notices.size());
        Intent start = notices.get(0);
        assertEquals(1, start.getIntExtra("code", 0));
        assertTrue(start.getBooleanExtra("checkSDCardStatus", false) && start.getBooleanExtra("refresh", false));
        assertNull(start.getStringExtra("msg"));
        Intent stop = notices.get(1);
        // The getBooleanExtra defaults are the opposite of the expected values, so an absent extra
        // fails the check instead of passing it.
        assertTrue(!stop.getBooleanExtra("checkSDCardStatus", true) && stop.getBooleanExtra("refresh", false));
        Intent slowCard = notices.get(2);
        assertEquals(-9, slowCard.getIntExtra("code", 0));
        assertEquals(phone.app.getString(com.quarero.dr.eyes.R.string.nova_slow_sdcard), slowCard.getStringExtra("msg"));
        assertFalse(slowCard.getBooleanExtra("refresh", true));

        // Drains the toasts shown so far, so the list read after code 7 holds only later ones.
        phone.newToasts();
        dashcam.push(7);
        assertTrue(phone.waitFor(() -> !TimaSettings.getInstance().mIsConnected
                && phone.top() instanceof MainActivity, 10000));
        List<String> toasts = phone.newToasts();
        assertTrue(toasts.toString(), toasts.contains("Another user connected to the device"));
        // Code 7 is handled without a local notice.
        assertTrue(notices.stream().noneMatch(notice -> notice.getIntExtra("code", 0) == 7));
    }
}
