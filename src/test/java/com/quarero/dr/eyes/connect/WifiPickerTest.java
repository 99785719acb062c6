/*
 * Drives the Wi-Fi picker against Robolectric's WifiManager shadow. A connect with no dashcam
 * running fails, then the picker opens and each kind of network is tried in turn. The test checks
 * list rows, dialog texts, toasts, and the shadow's last enabled network and saved configurations;
 * rows() reads the rows currently shown.
 */
package com.quarero.dr.eyes.connect;

import android.net.wifi.WifiConfiguration;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarero.host.DashcamSetup;
import com.quarero.host.Phone;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WifiPickerTest extends DashcamSetup {
    @Override
    protected String address() {
        return "127.0.4.2";
    }

    /**
     * The picker (opened from the connect screen after a failed connect) lists the scan with
     * state or security; the connected network disconnects, an open one connects, a secured one
     * asks for a good password, and the saved dashcam network connects or is forgotten.
     */
    @Test
    public void picksJoinsAndForgetsNetworks() throws Exception {
        // Only the phone is started, so the connect attempt fails and shows its toast before the
        // picker button is used.
        startPhone();
        phone.tap("btn_connect");
        assertTrue(phone.waitFor(() -> phone.newToasts().contains("Could not connect to the device"), 15000));
        phone.tap("btn_pick_wifi");
        // Waits for the scan to fill all three rows.
        assertTrue(phone.waitFor(() -> rows().size() == 3, 5000));
        assertEquals("[DASHCAM_STANDIN Connected, HomeNetwork PSK, CoffeeShop OPEN]", rows().toString());

        phone.tapText(Phone.DASHCAM_SSID);
        assertEquals("Connected", text("wifi_dialog_status"));
        assertEquals("Signal: Strongest", text("wifi_dialog_single"));
        assertEquals("Security: PSK", text("wifi_dialog_security"));
        phone.tapText("Disconnect");
        assertTrue(phone.waitFor(() -> rows().contains("DASHCAM_STANDIN Saved"), 5000));
        // A network id of -1 means no network is connected after the disconnect.
        assertEquals(-1, phone.wifiManager.getConnectionInfo().getNetworkId());

        phone.tapText(Phone.OTHER_OPEN_SSID);
        assertEquals("Connecting, please wait", phone.newToasts().get(0));
        // The open network is saved as configuration 1 and enabled; KeyMgmt.NONE marks it as open.
        // The dashcam's saved configuration holds id 0.
        assertEquals(Pair.create(1, true), shadowOf(phone.wifiManager).getLastEnabledNetwork());
        assertTrue(shadowOf(phone.wifiManager).getWifiConfiguration(1).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        phone.tapText(Phone.OTHER_SECURED_SSID);
        // The first confirm with an empty field gives "Enter the password", and "short" has 5
        // characters, under the minimum of 8. Neither adds a configuration, so the count stays at
        // two.
        phone.tap("btn_sure");
        phone.type("wifi_dialog_pwd", "short");
        phone.tap("btn_sure");
        assertEquals("[Enter the password, The password needs at least 8 characters]", phone.newToasts().toString());
        assertEquals(2, phone.wifiManager.getConfiguredNetworks().size());
        phone.type("wifi_dialog_pwd", "longenough");
        phone.tap("btn_sure");
        assertNull(phone.dialog());
        assertEquals(Pair.create(2, true), shadowOf(phone.wifiManager).getLastEnabledNetwork());
        // The key is stored wrapped in quotes, the form WifiConfiguration uses for an ASCII
        // passphrase.
        assertEquals("\"longenough\"", shadowOf(phone.wifiManager).getWifiConfiguration(2).preSharedKey);

        phone.tapText(Phone.DASHCAM_SSID);
        assertEquals("Saved", text("wifi_dialog_status"));
        phone.tapText("Connect");
        assertEquals(Pair.create(0, true), shadowOf(phone.wifiManager).getLastEnabledNetwork());
        // Three configurations now: the dashcam's, the open one and the secured one.
        assertEquals(3, phone.wifiManager.getConfiguredNetworks().size());
        phone.tapText(Phone.DASHCAM_SSID);
        phone.tapText("Forget");
        assertTrue(phone.waitFor(() -> rows().contains("DASHCAM_STANDIN PSK"), 5000));
        // Forgetting removes configuration 0, and the row falls back to the security label.
        assertNull(shadowOf(phone.wifiManager).getWifiConfiguration(0));
    }

    private String text(String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    /** Each row of the list: its SSID and its state or security label. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = phone.view("wifi_list");
        // Before the picker opens there is no list, so an empty result lets waitFor keep polling.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(com.quarero.dr.eyes.R.id.wifi_ssid)).getText() + " "
                    + ((TextView) row.findViewById(com.quarero.dr.eyes.R.id.wifi_info)).getText());
        }
        return rows;
    }
}
