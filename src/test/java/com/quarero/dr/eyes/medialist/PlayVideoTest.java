/*
 * Tests the video player screen in two ways: one test opens a device clip from the gallery, the
 * other starts the screen directly with crafted URLs. The checks read the platform MediaPlayer
 * held in the video view's player field. They fire its listeners through the Robolectric shadow,
 * so buffering, info, completion and error events arise without real playback. checkBufferingHint
 * ties the buffering toast to whether the source is streamed or a local file.
 */
package com.quarero.dr.eyes.medialist;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.quarero.host.DashcamSetup;
import com.quarero.lib.ijkplayer.TimaPlayer;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayVideoTest extends DashcamSetup {
    /**
     * Hint toast expected only while the source is streamed.
     */
    private static final String BUFFERING = "Download the video first for smooth playback";

    @Override
    protected String address() {
        return "127.0.7.2";
    }

    private MediaPlayer mediaPlayer() {
        // Reads the video view's private player field by reflection, so the name must match that
        // field.
        return ReflectionHelpers.getField(phone.view("video_view"), "player");
    }

    private void openClip() {
        // Waits until the list shows the 4096-byte clip's size before tapping it.
        assertTrue(phone.waitFor(() -> phone.describe().contains("4.00K"), 10000));
        phone.tapText("4.00K");
        assertTrue(phone.waitFor(() -> phone.top() instanceof PlayVideoActivity, 3000));
    }

    /** Buffering (info 701) shows the hint toast exactly when the URL is streamed. */
    private void checkBufferingHint(boolean streamed) {
        // Drains earlier toasts so only the one caused by this event counts.
        phone.newToasts();
        // 701 is MediaPlayer.MEDIA_INFO_BUFFERING_START; the 702 used later is
        // MEDIA_INFO_BUFFERING_END.
        shadowOf(mediaPlayer()).invokeInfoListener(701, 0);
        // Lets the posted toast run before the check.
        phone.settle(100);
        assertEquals(streamed, phone.newToasts().contains(BUFFERING));
    }

    /**
     * A device clip streams its HTTP URL with the space encoded; the player's events reach its
     * listeners; back leaves full screen first; once downloaded, the clip plays from its file.
     */
    @Test
    public void videoPlayerFromGallery() throws Exception {
        startDashcam(true);
        // The space in the name tests how the stream URL is encoded.
        mediaFile("MOVIE", "2024_0115_090000_001 A.MP4", 4096);
        startPhone();
        connect();
        phone.tap("btn_device_videos");
        openClip();
        Activity screen = phone.top();
        assertEquals("2024_0115_090000_001 A.MP4", ((TextView) phone.view("app_video_title")).getText().toString());
        // The HTTP path carries the space as %20.
        assertEquals(DataSource.toDataSource("http://127.0.7.2/CARDV/MOVIE/2024_0115_090000_001%20A.MP4"),
                shadowOf(mediaPlayer()).getDataSource());
        checkBufferingHint(true);

        // Listeners added on the app's TimaPlayer must each receive the matching MediaPlayer
        // event, in firing order. The error one passes what and extra: MEDIA_ERROR_UNKNOWN is 1,
        // and -1004 is the IO error code.
        TimaPlayer player = ReflectionHelpers.getField(screen, "player");
        List<String> heard = new ArrayList<>();
        // Each registration returns the player, which lets the calls chain.
        player.onComplete(() -> heard.add("complete")).onInfo((what, extra) -> heard.add("info " + what))
                .onError((what, extra) -> heard.add("error " + what + " " + extra));
        shadowOf(mediaPlayer()).invokeInfoListener(702, 0);
        shadowOf(mediaPlayer()).invokeCompletionListener();
        shadowOf(mediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        assertEquals(List.of("info 702", "complete", "error 1 -1004"), heard);

        // Full screen requests landscape. The first back only restores portrait on the same
        // activity; the second closes it.
        phone.tap("app_video_fullscreen");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        phone.back();
        assertSame(screen, phone.top());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        phone.back();
        assertTrue(phone.top() instanceof MediaListActivity);

        // Selects and downloads the clip in batch mode, so the next opening plays the local file.
        phone.tap("btn_checking");
        phone.tapText("4.00K");
        phone.tap("action_download");
        assertTrue(phone.waitFor(() -> phone.newToasts().contains("Downloaded"), 5000));
        openClip();
        // The url extra now holds a local path; passing it as the assert message shows it on
        // failure.
        String url = phone.top().getIntent().getStringExtra("url");
        assertTrue(url, new File(url).exists());
        assertEquals(DataSource.toDataSource(url), shadowOf(mediaPlayer()).getDataSource());
        // A local file must not raise the buffering hint.
        checkBufferingHint(false);
    }

    /** An empty URL closes the screen with a toast; an RTSP URL is played unchanged and buffers with the hint. */
    @Test
    public void urlRules() throws Exception {
        // No dashcam is needed, since the screen is started directly with its extras.
        startPhone();
        Activity home = phone.top();
        home.startActivity(new Intent(home, PlayVideoActivity.class).putExtra("url", "").putExtra("name", "none"));
        // An empty URL finishes the screen with a toast, leaving home on top.
        phone.settle(300);
        assertTrue(phone.newToasts().contains("Empty video URL"));
        assertSame(home, phone.top());

        // The RTSP URL keeps its raw space: unlike the HTTP path, it must reach the player
        // unchanged.
        String rtsp = "rtsp://127.0.7.2/live stream";
        home.startActivity(new Intent(home, PlayVideoActivity.class).putExtra("url", rtsp).putExtra("name", "live"));
        assertTrue(phone.waitFor(() -> phone.top() instanceof PlayVideoActivity, 3000));
        assertEquals(DataSource.toDataSource(rtsp), shadowOf(mediaPlayer()).getDataSource());
        checkBufferingHint(true);
    }
}
