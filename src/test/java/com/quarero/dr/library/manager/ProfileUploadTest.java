/*
 * Runs a profile server on port 8081, the port of the profile URL that startPhone boots with,
 * beside the dashcam, and checks what the app posts there and what it keeps from the replies.
 */
package com.quarero.dr.library.manager;

import com.quarero.dr.utils.PreferencesUtil;
import com.quarero.host.DashcamSetup;
import com.quarero.host.Phone;

import org.junit.After;
import org.junit.Test;

import standin.ProfileStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProfileUploadTest extends DashcamSetup {
    private ProfileStandIn profileServer;

    @Override
    protected String address() {
        return "127.0.9.1";
    }

    @After
    public void stopProfileServer() {
        profileServer.stop();
    }

    private PreferencesUtil prefs() {
        return PreferencesUtil.getInstance(phone.app);
    }

    /**
     * The profile is posted at start and on each network change; the reply's token and intervals
     * are stored, the connected device is described once one has connected, and a reply without
     * the keys changes nothing.
     */
    @Test
    public void profileIsPostedAndItsReplyStored() throws Exception {
        // The server answers with 45 and 900, which the app must store as heartBeatFrequence and
        // drivingCurbsUpdatedTime.
        profileServer = ProfileStandIn.start(address(), 8081, 45, 900);
        startDashcam(true);
        startPhone();
        assertTrue(phone.waitFor(() -> prefs().getString("token", null) != null, 10000));
        assertEquals(45, prefs().getInt("heartBeatFrequence"));
        assertEquals(900, prefs().getInt("drivingCurbsUpdatedTime"));
        assertTrue(profileServer.lastBody().contains("\"connectedDevice\":{}"));

        connect();
        // Dropping and rejoining the Wi-Fi is a network change, which posts the profile again, now
        // with the connected device.
        phone.loseWifi();
        phone.settle(300);
        phone.connectWifi(Phone.DASHCAM_SSID, 0, phone.phoneIp());
        assertTrue(phone.waitFor(() -> profileServer.lastBody().contains("TACHOGRAPH"), 10000));
        assertTrue(profileServer.lastBody().contains("\"identificationCode\":\"MRL00NTFFD03700M040"));

        // Lets earlier posts finish so none of their replies overwrites the planted token.
        phone.settle(1000);
        prefs().putString("token", "kept");
        // A path whose reply lacks the keys, so the planted token must stay as it is.
        HttpGetProfileV3.profileUrl = "http://" + address() + ":8081/api/unknown";
        HttpGetProfileV3.getInstance(phone.app).requestGetProfile();
        phone.settle(1500);
        assertEquals("kept", prefs().getString("token", null));
    }
}
