package com.quarero.dr.eyes.setting;

import android.widget.Checkable;
import android.widget.TextView;

import com.quarero.dr.eyes.play.ConnectActivity;
import com.quarero.dr.library.framework.api.TimaSettings;
import com.quarero.dr.view.BlockedDialog;
import com.quarero.host.DashcamSetup;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The device settings screen, from the home screen, against the dashcam stand-in. */
public class SettingsTest extends DashcamSetup {
    @Override
    protected String address() {
        return "127.0.8.1";
    }

    private void openSettings(boolean card) throws Exception {
        startDashcam(card);
        startPhone();
        connect();
        phone.tap("btn_settings");
        assertEquals(SettingsActivity.class, phone.top().getClass());
    }

    /** Whether the waiting dialog is showing. */
    private boolean waiting() {
        // getShownDialogs can still list dialogs that were dismissed, so only a BlockedDialog that
        // is still showing counts.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof BlockedDialog && d.isShowing());
    }

    /** Waits for the toast and for the waiting dialog to go. */
    private void expectToast(String text) {
        // Toasts are gathered across polls, so a toast seen before the dialog closes still counts.
        // The list goes into the failure message.
        List<String> seen = new ArrayList<>();
        assertTrue(text + " " + seen, phone.waitFor(() -> {
            seen.addAll(phone.newToasts());
            // The toast alone is not enough, because the next tap must not land on the waiting
            // dialog.
            return seen.contains(text) && !waiting();
        }, 10000));
    }

    private String text(String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    private boolean checked(String id) {
        return ((Checkable) phone.view(id)).isChecked();
    }

    /** The waiting dialog shows until the settings are loaded, then every row shows the device's values. */
    @Test
    public void waitsForSettingsThenShowsDeviceValues() throws Exception {
        startDashcam(true);
        startPhone();
        connect();
        // Settings still loading: the connect sets the flag before home shows "Connected".
        TimaSettings.getInstance().mIsGetAllSettings = false;
        // With the flag false, opening settings must hold on the waiting dialog.
        phone.tap("btn_settings");
        phone.settle(1000);
        assertTrue(waiting());
        // Setting the flag lets the screen load, and the dialog must then go within 2 s.
        TimaSettings.getInstance().mIsGetAllSettings = true;
        assertTrue(phone.waitFor(() -> !waiting(), 2000));
        String[][] rows = {{"tv_video_Resolution", "1080P 30fps"}, {"tv_photo_Resolution", "12M"},
                {"tv_gsensor", "MEDIUM"}, {"tv_record_loop", "1 MIN"}, {"tv_parking_mode", "OFF"},
                {"tv_sound_indicator", "ON"}, {"tv_version", "STANDIN_V1.0.0"}, {"tv_wifi_ssid_now", "DASHCAM_STANDIN"}};
        for (String[] row : rows) {
            assertEquals(row[0], row[1], text(row[0]));
        }
        assertTrue(checked("tglbtn_wdr") && checked("tglbtn_auto_record") && !checked("tglbtn_move_observe")
                && checked("tglbtn_time_watermark"));
    }

    /** Each radio dialog sends the picked option; the row then shows it. */
    @Test
    public void radioDialogsChangeTheDevice() throws Exception {
        openSettings(true);
        // Columns: row to tap, option to pick, the device's command id, the value the device
        // stores, and the row's text view. For example, picking "720P 30fps" stores "1" under
        // 2002.
        String[][] rows = {{"rl_video_Resolution", "720P 30fps", "2002", "1", "tv_video_Resolution"},
                {"rl_photo_Resolution", "5M", "1002", "2", "tv_photo_Resolution"},
                {"rl_gsensor", "HIGH", "2011", "3", "tv_gsensor"},
                {"rl_record_loop", "3 MIN", "2003", "2", "tv_record_loop"},
                {"rl_parking_mode", "ON", "3038", "1", "tv_parking_mode"},
                {"rl_sound_indicator", "OFF", "2007", "0", "tv_sound_indicator"}};
        for (String[] row : rows) {
            phone.tap(row[0]);
            phone.tapText(row[1]);
            phone.tapText("OK");
            // Each pick must finish before the next row, because the waiting dialog covers the
            // screen.
            expectToast("Saved");
            assertEquals(row[0], row[3], dashcam.state(row[2]));
            assertEquals(row[1], text(row[4]));
        }
    }

    /** Each toggle sends its new state (the watermark as the id of its "OFF" text). */
    @Test
    public void togglesChangeTheDevice() throws Exception {
        openSettings(true);
        // Columns: toggle, command id, and the state after one tap from the defaults. WDR goes
        // from on to "0" and motion watch from off to "1".
        String[][] toggles = {{"tglbtn_wdr", "2004", "0"}, {"tglbtn_auto_record", "2012", "0"},
                {"tglbtn_move_observe", "2006", "1"}, {"tglbtn_time_watermark", "2008", "0"}};
        for (String[] toggle : toggles) {
            phone.settle(500); // the screen ignores a tap within 500 ms of the last one
            // The request shows the waiting dialog at once.
            phone.view(toggle[0]).performClick();
            // Checked straight after the click, before any settling.
            assertTrue(toggle[0], waiting());
            expectToast("Saved");
            assertEquals(toggle[0], toggle[2], dashcam.state(toggle[1]));
            // The switch shows on exactly when the device now holds "1".
            assertEquals(toggle[0], "1".equals(toggle[2]), checked(toggle[0]));
        }
    }

    /** The device's clock, set wrong by another client, becomes the phone's. */
    @Test
    public void syncTimeSetsTheDeviceClock() throws Exception {
        openSettings(true);
        new URL("http://" + address() + "/?custom=1&cmd=3005&str=2020-01-01").openStream().close();
        // 86400000 ms is one day, so the clock starts at least a day behind the phone.
        assertTrue(System.currentTimeMillis() - Long.parseLong(dashcam.state("clock")) > 86400000L);
        phone.tap("rl_sync_time");
        expectToast("Saved");
        // After syncing, the device clock is within 5 s of the phone.
        assertTrue(Math.abs(Long.parseLong(dashcam.state("clock")) - System.currentTimeMillis()) < 5000);
    }

    /** Bad Wi-Fi names and passwords are refused; good ones change the device and offer the reconnect. */
    @Test
    public void wifiNameAndPassword() throws Exception {
        openSettings(true);
        phone.tap("rl_wifi_ssid");
        // An empty name is refused and the dialog stays open, so the next typing goes into the
        // same field.
        phone.type("et_dialog_text", "");
        phone.tap("btn_sure");
        expectToast("The Wi-Fi name cannot be empty");
        phone.type("et_dialog_text", "My Cam");
        phone.tap("btn_sure");
        expectToast("Saved");
        assertEquals("My Cam", dashcam.state("wifiName"));
        // Saving a name opens the reconnect message.
        assertEquals("The device restarts its Wi-Fi; reconnect to it.", text("dialog_generic_htv_message"));
        phone.tapText("OK");
        // Confirming the message gives the Wi-Fi restart toast.
        expectToast("The device Wi-Fi restarted");
        // Waits so the next tap is not ignored as a repeat.
        phone.settle(500);
        phone.tap("rl_wifi_ssid");
        // '&', '#', '+' and '%' must reach the device unchanged.
        phone.type("et_dialog_text", "Cam&Co #1+2%");
        phone.tap("btn_sure");
        expectToast("Saved");
        assertEquals("Cam&Co #1+2%", dashcam.state("wifiName"));
        phone.tapText("OK");

        phone.tap("rl_wifi_pwd");
        // Columns: password, confirmation, expected toast. Each refusal leaves the dialog open for
        // the next try.
        String[][] refused = {{"", "", "The password cannot be empty"},
                {"abcdefgh", "abcdefgX", "The passwords do not match"},
                {"abc", "abc", "The password needs at least 8 characters"}};
        for (String[] input : refused) {
            phone.type("et_dialog_pwd", input[0]);
            phone.type("et_dialog_pwd2", input[1]);
            phone.tap("btn_sure");
            expectToast(input[2]);
        }
        // After the refusals the device still has its default password.
        assertEquals("12345678", dashcam.state("wifiPassword"));
        phone.type("et_dialog_pwd", "new&pass #9+%");
        phone.type("et_dialog_pwd2", "new&pass #9+%");
        phone.tap("btn_sure");
        expectToast("Saved");
        assertEquals("new&pass #9+%", dashcam.state("wifiPassword"));
        assertEquals("The device restarts its Wi-Fi; reconnect to it.", text("dialog_generic_htv_message"));
    }

    /** Format empties the card and tells the gallery to drop its cache. */
    @Test
    public void formatEmptiesTheCard() throws Exception {
        openSettings(true);
        File clip = mediaFile("MOVIE", "2026_0101_100000_001.MP4", 1000);
        File photo = mediaFile("PHOTO", "2026_0101_100100_002.JPG", 1000);
        phone.tap("rl_format");
        phone.tapText("OK");
        expectToast("Saved");
        assertFalse(clip.exists() || photo.exists());
        // mIsFormatDone is the flag that tells the gallery to drop its cache.
        assertTrue(TimaSettings.getInstance().mIsFormatDone);
    }

    /** Factory reset brings the device's defaults back. */
    @Test
    public void factoryResetRestoresDefaults() throws Exception {
        openSettings(true);
        phone.tap("tglbtn_wdr");
        expectToast("Saved");
        // WDR was on by default, so one tap turns it to "0".
        assertEquals("0", dashcam.state("2004"));
        // Waits so the reset tap is not ignored as a repeat.
        phone.settle(500);
        phone.tap("rl_factory_reset");
        phone.tapText("OK");
        expectToast("Saved");
        // The reset brings WDR back to its default "1".
        assertEquals("1", dashcam.state("2004"));
    }

    /** Switch device asks first; OK leaves for the connect screen. */
    @Test
    public void switchDeviceAsksThenConnects() throws Exception {
        openSettings(true);
        phone.tap("rl_switch_device");
        phone.tapText("Cancel");
        // Cancel leaves the settings screen on top.
        assertEquals(SettingsActivity.class, phone.top().getClass());
        phone.settle(500);
        phone.tap("rl_switch_device");
        phone.tapText("OK");
        assertTrue(phone.waitFor(() -> phone.top() instanceof ConnectActivity, 5000));
        // Settings must be gone from the stack, not just covered by the connect screen.
        assertFalse(phone.activities().stream().anyMatch(a -> a instanceof SettingsActivity));
    }

    /** A command the device refuses (format without a card) shows the failure toast. */
    @Test
    public void refusedCommandShowsFailure() throws Exception {
        // Without a card the device refuses to format.
        openSettings(false);
        phone.tap("rl_format");
        phone.tapText("OK");
        expectToast("Setting failed");
        // A refused format leaves the gallery flag unset.
        assertFalse(TimaSettings.getInstance().mIsFormatDone);
    }
}
