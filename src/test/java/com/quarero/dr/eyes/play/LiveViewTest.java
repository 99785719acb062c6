/*
 * Exercises the live view against a dashcam set up per test. openLive starts it with or without a
 * card, connects, and opens the live screen. The tests then check the stream URL the player gets,
 * the record, picture and camera-switch buttons, device notices, bar toggling, and recovery after
 * a failed picture. Results are checked on both sides: button labels and toasts on the phone, and
 * the dashcam's reported state and the files it writes into its media folders. Toasts collect in a
 * list kept for the whole test, so one read during an earlier poll still matches later checks.
 */
package com.quarero.dr.eyes.play;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.quarero.dr.eyes.medialist.config.MediaConfig;
import com.quarero.dr.eyes.play.manager.PlayManager;
import com.quarero.dr.eyes.play.model.PlayState;
import com.quarero.dr.utils.PreferencesUtil;
import com.quarero.host.DashcamSetup;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home → live view against the dashcam stand-in. */
public class LiveViewTest extends DashcamSetup {
    private static final String NO_CARD = "No SD card, or the SD card is full";
    /**
     * Holds every toast read during a test; JUnit builds a new instance per test method, so each
     * test starts empty.
     */
    private final List<String> toasts = new ArrayList<>();

    @Override
    protected String address() {
        return "127.0.5.1";
    }

    /**
     * cardPresent false makes the device start without a card.
     */
    private void openLive(boolean cardPresent) throws Exception {
        startDashcam(cardPresent);
        startPhone();
        connect();
        phone.tap("btn_live");
        assertTrue("live view", phone.waitFor(() -> phone.top() instanceof PlayActivity, 5000));
    }

    private boolean toast(String text) {
        // Accumulates what newToasts returns, so a toast already read by an earlier poll still
        // matches.
        toasts.addAll(phone.newToasts());
        return toasts.contains(text);
    }

    private String text(String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    private boolean playing(String url) {
        // Counts as playing only when the video view's player runs and its source is exactly the
        // given URL, so a player still on an old source fails.
        MediaPlayer player = ReflectionHelpers.getField(phone.view("video_view"), "player");
        return player != null && player.isPlaying()
                && shadowOf(player).getDataSource().equals(DataSource.toDataSource(url));
    }

    private int files(String folder) {
        // Counts plain files only, so subfolders are ignored; listFiles returns null for a missing
        // folder, which makes this throw.
        return new File(media, folder).listFiles(File::isFile).length;
    }

    /** The player gets the RTSP URL, or the HTTP one when IS_RTSP_STREAMING is false. */
    @Test
    public void playsTheLiveUrlThePreferenceChooses() throws Exception {
        openLive(true);
        // The default live URL is RTSP on this test's address with a fixed path.
        assertTrue(phone.waitFor(() -> playing("rtsp://" + address() + "/xxxx.mov"), 10000));
        phone.back();
        // With the preference false, the next opening uses HTTP on port 8192.
        PreferencesUtil.getInstance(phone.app).putBoolean("IS_RTSP_STREAMING", false);
        phone.tap("btn_live");
        assertTrue(phone.waitFor(() -> phone.top() instanceof PlayActivity
                && playing("http://" + address() + ":8192"), 10000));
    }

    @Test
    public void recordButtonStartsAndStopsRecording() throws Exception {
        openLive(true);
        assertEquals("Record", text("btn_record"));
        phone.tap("btn_record");
        // Both the device state and the button label must flip; stopping leaves exactly one clip
        // in MOVIE.
        assertTrue(phone.waitFor(() -> "true".equals(dashcam.state("recording"))
                && "Stop".equals(text("btn_record")), 10000));
        phone.tap("btn_record");
        assertTrue(phone.waitFor(() -> "false".equals(dashcam.state("recording"))
                && "Record".equals(text("btn_record")), 10000));
        assertEquals(1, files("MOVIE"));
    }

    @Test
    public void takePictureAddsAPhoto() throws Exception {
        openLive(true);
        phone.tap("btn_take_picture");
        // One picture adds one file in the device's PHOTO folder.
        assertTrue(phone.waitFor(() -> toast("Picture taken"), 10000));
        assertEquals(1, files("PHOTO"));
    }

    /** A raw-encode picture is fetched from the device and saved in the phone's photos. */
    @Test
    public void rawEncodePictureIsSaved() throws Exception {
        openLive(true);
        List<PlayState> messages = new CopyOnWriteArrayList<>();
        // PlayManager is built directly on the live screen with a listener that collects states,
        // bypassing the button. The copy-on-write list lets the wait read while the listener adds.
        new PlayManager(phone.top(), messages::add).takePictureRawEncode();
        assertTrue(phone.waitFor(() -> messages.contains(PlayState.MSG_TAKE_PICTURE), 10000));
        // The picture lands on the phone, in photos under the media root, with a name ending in
        // screenshot.jpg.
        File[] saved = new File(MediaConfig.getRootPath() + "photos/").listFiles((dir, name) -> name.endsWith("screenshot.jpg"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        // The photos folder is the phone's own, which later tests see.
        assertTrue(saved[0].delete());
    }

    /** The first tap sends the style the device starts with; each later one moves it on. */
    @Test
    public void switchCameraMovesTheStyleOn() throws Exception {
        openLive(true);
        // The first switch is answered with a toast; after the second the device reports camera 1.
        phone.tap("btn_switch_camera");
        assertTrue(phone.waitFor(() -> toast("Camera switched"), 10000));
        phone.tap("btn_switch_camera");
        assertTrue(phone.waitFor(() -> "1".equals(dashcam.state("camera")), 10000));
    }

    /** Without a card: the no-card message on entry, and recording does not start. */
    @Test
    public void noCardShowsItsMessage() throws Exception {
        openLive(false);
        // Entering without a card shows the message unprompted; a record attempt then fails and
        // the button keeps Record.
        assertTrue(phone.waitFor(() -> toast(NO_CARD), 10000));
        phone.tap("btn_record");
        assertTrue(phone.waitFor(() -> toast("Recording request failed"), 10000));
        assertEquals("Record", text("btn_record"));
        assertEquals("false", dashcam.state("recording"));
    }

    /** A -7 notice while recording shows its message and sets the record button back. */
    @Test
    public void deviceNoticeShowsItsMessage() throws Exception {
        openLive(true);
        phone.tap("btn_record");
        assertTrue(phone.waitFor(() -> "Stop".equals(text("btn_record")), 10000));
        // Pushes notice -7 from the device while recording; the app must show the no-card message
        // and reset the button.
        dashcam.push(-7);
        assertTrue(phone.waitFor(() -> toast(NO_CARD) && "Record".equals(text("btn_record")), 10000));
    }

    /** Taps on the video toggle the bars in landscape only. */
    @Test
    public void tapsOnTheVideoToggleTheBarsInLandscape() throws Exception {
        openLive(true);
        View top = phone.view("play_top_bar");
        View bottom = phone.view("play_bottom_bar");
        // In portrait a tap leaves both bars shown; only after rotating to landscape do taps hide
        // and show them.
        phone.tap("video_view");
        assertTrue(top.isShown() && bottom.isShown());
        phone.rotate(true);
        phone.tap("video_view");
        assertFalse(top.isShown() || bottom.isShown());
        phone.tap("video_view");
        assertTrue(top.isShown() && bottom.isShown());
    }

    /** A failed switch to photo mode leaves the next action free to run. */
    @Test
    public void failedPictureDoesNotBlockLaterActions() throws Exception {
        openLive(true);
        // With the device stopped the picture request fails. After restarting, the next picture
        // must succeed without the too-fast refusal and leave exactly one photo file.
        dashcam.stop();
        phone.tap("btn_take_picture");
        assertTrue(phone.waitFor(() -> toast("Picture failed"), 15000));
        startDashcam(true);
        phone.tap("btn_take_picture");
        assertTrue(phone.waitFor(() -> toast("Picture taken"), 10000));
        assertFalse(toast("Too fast, please wait a moment"));
        assertEquals(1, files("PHOTO"));
    }
}
