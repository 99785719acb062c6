/*
 * Drives the launcher against a running dashcam. It checks that the home screen comes up alone and
 * not connected, and that an entry needing the dashcam goes through the connect screen until the
 * connection is made. It then taps each home entry in turn and returns with back.
 */
package com.quarero.dr.eyes;

import android.app.Activity;
import android.widget.TextView;

import com.quarero.dr.eyes.medialist.MediaListActivity;
import com.quarero.dr.eyes.play.ConnectActivity;
import com.quarero.dr.eyes.play.PlayActivity;
import com.quarero.dr.eyes.setting.SettingsActivity;
import com.quarero.host.DashcamSetup;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends DashcamSetup {
    @Override
    protected String address() {
        return "127.0.2.1";
    }

    /**
     * The launcher gives way to the home screen; an entry that needs the dashcam opens the connect
     * screen while not connected, and once connected every entry opens its screen.
     */
    @Test
    public void launcherOpensHomeAndItsEntries() throws Exception {
        startDashcam(true);
        startPhone();
        assertEquals(MainActivity.class, phone.top().getClass());
        // Only the home activity may remain once startup is over.
        assertEquals(1, phone.activities().size());
        assertEquals("Not connected", ((TextView) phone.view("tv_connect_state")).getText().toString());

        phone.tap("btn_settings");
        // Not connected yet, so settings first routes through the connect screen; home returns
        // once the connection succeeds, within 15 s.
        assertTrue(phone.activities().stream().anyMatch(a -> a instanceof ConnectActivity));
        assertTrue(phone.waitFor(() -> phone.top() instanceof MainActivity, 15000));
        assertEquals("Connected", ((TextView) phone.view("tv_connect_state")).getText().toString());

        Object[][] entries = {{"btn_live", PlayActivity.class}, {"btn_device_videos", MediaListActivity.class},
                {"btn_device_photos", MediaListActivity.class}, {"btn_local_gallery", MediaListActivity.class},
                {"btn_settings", SettingsActivity.class}};
        // Each button id doubles as the assertion message, so a failure names the entry; home must
        // be back on top before the next tap.
        for (Object[] entry : entries) {
            phone.tap((String) entry[0]);
            Activity top = phone.top();
            assertEquals((String) entry[0], entry[1], top.getClass());
            phone.back();
            assertTrue((String) entry[0], phone.waitFor(() -> phone.top() instanceof MainActivity, 5000));
        }
    }
}
