package com.quarero.dr.eyes;

import com.quarero.dr.eyes.medialist.MediaListActivity;
import com.quarero.dr.eyes.play.ConnectActivity;
import com.quarero.host.DashcamSetup;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends DashcamSetup {
    @Override
    protected String address() {
        return "127.0.2.1";
    }

    /** The launcher gives way to the home screen, whose entries open their screens. */
    @Test
    public void launcherOpensHomeAndItsEntries() throws Exception {
        startPhone();
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals(1, phone.activities().size());
        assertEquals("Not connected", ((android.widget.TextView) phone.view("tv_connect_state")).getText().toString());

        phone.tap("btn_local_gallery");
        assertEquals(MediaListActivity.class, phone.top().getClass());
        phone.back();
        for (String entry : new String[]{"btn_connect", "btn_live", "btn_device_videos", "btn_settings"}) {
            phone.tap(entry);
            assertTrue(entry, phone.activities().stream().anyMatch(a -> a instanceof ConnectActivity));
            phone.back();
            assertEquals(entry, MainActivity.class, phone.top().getClass());
        }
    }
}
