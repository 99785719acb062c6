/*
 * Robolectric tests that drive TimaPlayerActivity from the phone that DashcamSetup provides, using
 * Robolectric's ShadowMediaPlayer in place of real playback. Each test calls startPhone() first,
 * then builds a playlist whose URLs all begin with MOVIE and launches the player with play().
 * assertPlaying() checks which item is current in two ways: the title view must show the name, and
 * the shadowed MediaPlayer, read by reflection from the video view, must hold MOVIE + name as its
 * data source.
 */
package com.quarero.lib.ijkplayer;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.quarero.host.DashcamSetup;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TimaPlayerActivityTest extends DashcamSetup {
    /**
     * Kept on the same host that address() returns; assertPlaying rebuilds each URL from this
     * prefix.
     */
    private static final String MOVIE = "http://127.0.7.3/CARDV/MOVIE/";

    @Override
    protected String address() {
        return "127.0.7.3";
    }

    private MediaPlayer mediaPlayer() {
        // Reads the private field "player" of the video_view view by reflection, so renaming that
        // field breaks every test here.
        return ReflectionHelpers.getField(phone.view("video_view"), "player");
    }

    private String title() {
        return ((TextView) phone.view("app_video_title")).getText().toString();
    }

    private void assertPlaying(String name) {
        assertEquals(name, title());
        assertEquals(DataSource.toDataSource(MOVIE + name), shadowOf(mediaPlayer()).getDataSource());
    }

    private TimaPlayerActivity.PlayList list(String... names) {
        TimaPlayerActivity.PlayList list = new TimaPlayerActivity.PlayList();
        for (String name : names) {
            list.add(MOVIE + name, name);
        }
        return list;
    }

    private void play(TimaPlayerActivity.Config config, TimaPlayerActivity.PlayList list) {
        TimaPlayerActivity.play(phone.top(), config, list);
        // Fails the test unless TimaPlayerActivity reaches the top within the 3000 timeout.
        assertTrue(phone.waitFor(() -> phone.top() instanceof TimaPlayerActivity, 3000));
    }

    /**
     * Two items: the first plays, completion moves on, next and previous wrap, a new list comes in
     * through updatePlayList and stop closes the screen; an empty list closes it with a toast.
     */
    @Test
    public void playlistPlayer() throws Exception {
        startPhone();
        // Every source reports a duration of 1500 and no preparation delay, so a.MP4 finishes well
        // inside the 4000 wait below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        play(TimaPlayerActivity.newConfig(), list("a.MP4", "b.MP4"));
        assertPlaying("a.MP4");
        assertTrue(phone.waitFor(() -> "b.MP4".equals(title()), 4000));
        assertPlaying("b.MP4");
        phone.tap("app_video_next");
        // Next on the last item wraps to the first, and previous on the first wraps back to the
        // last.
        assertPlaying("a.MP4");
        phone.tap("app_video_previous");
        assertPlaying("b.MP4");

        TimaPlayerActivity.updatePlayList(phone.app, list("c.MP4", "d.MP4"));
        phone.settle(100);
        phone.tap("app_video_next");
        assertPlaying("d.MP4");
        TimaPlayerActivity.stop(phone.app);
        phone.settle(200);
        assertFalse(phone.top() instanceof TimaPlayerActivity);

        // Calls play() directly because the helper would assert that the screen opens.
        TimaPlayerActivity.play(phone.top(), TimaPlayerActivity.newConfig(), list());
        phone.settle(300);
        assertTrue(phone.newToasts().contains("No video to play"));
        assertFalse(phone.top() instanceof TimaPlayerActivity);
    }

    /**
     * The config's switches: without auto-next a finished item stays, an error reopens the same
     * URL after the retry time, previous/next can be hidden, and full screen only has no way out of
     * full screen but back.
     */
    @Test
    public void configSwitches() throws Exception {
        startPhone();
        TimaPlayerActivity.Config config = TimaPlayerActivity.newConfig();
        config.enableAutoNext = false;
        config.defaultRetryTime = 300;
        config.enablePreNext = false;
        config.fullScreenOnly = true;
        play(config, list("a.MP4", "b.MP4"));
        TimaPlayerActivity screen = (TimaPlayerActivity) phone.top();
        // fullScreenOnly makes the screen request landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        assertFalse(phone.view("app_video_fullscreen").isShown() || phone.view("app_video_next").isShown());

        MediaPlayer first = mediaPlayer();
        shadowOf(first).invokeCompletionListener();
        phone.settle(100);
        // The same MediaPlayer instance shows that completion started nothing new, because
        // auto-next is off.
        assertSame(first, mediaPlayer());
        shadowOf(first).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        phone.settle(100);
        // After 100 the retry time of 300 has not passed yet, so the player is still the old one.
        assertSame(first, mediaPlayer());
        assertTrue(phone.waitFor(() -> mediaPlayer() != first, 1000));
        assertNotSame(first, mediaPlayer());
        // The retry builds a new player on the same URL, a.MP4.
        assertPlaying("a.MP4");

        phone.back();
        assertFalse(phone.top() instanceof TimaPlayerActivity);
    }
}
