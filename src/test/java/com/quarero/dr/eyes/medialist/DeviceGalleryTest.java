/*
 * End-to-end gallery tests built on GalleryCase helpers. Each test places dashcam files with set
 * times and sizes, or files in the app's folders, and then opens a gallery entry from home. It
 * then waits for texts, checks their order in the screen description and samples preview colours.
 * Normal clips sit under MOVIE, event clips under MOVIE/RO and photos under PHOTO.
 */
package com.quarero.dr.eyes.medialist;

import com.quarero.dr.eyes.R;
import com.quarero.dr.eyes.medialist.config.HotStatus;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The device gallery and the local gallery: lists by day, previews, refresh, opening items. */
public class DeviceGalleryTest extends GalleryCase {
    @Override
    protected String address() {
        return "127.0.6.1";
    }

    /** Normal and event clips by day, newest first, with thumbnails, times and sizes; a pull reloads. */
    @Test
    public void deviceVideosByDayWithThumbnailsAndPullToRefresh() throws Exception {
        startDashcam(true);
        // Sizes show in units of 1024: 300000 bytes gives 292.97K, and 1200000 gives 1.14M.
        clip("MOVIE", "2026_0310_101500_001.MP4", 300000, "2026-03-10 10:15");
        clip("MOVIE", "2026_0311_083000_002.MP4", 1200000, "2026-03-11 08:30");
        clip("MOVIE/RO", "2026_0311_090000_003.MP4", 500000, "2026-03-11 09:00");
        startConnected();
        phone.tap("btn_device_videos");
        waitShown("292.97K");
        String screen = phone.describe();
        // The order is checked by position in the screen description: the newer day header, its
        // time, its size, then the older day header and its time, so days run newest first.
        int newer = screen.indexOf(day("2026-03-11 08:30"));
        assertTrue(screen, newer > 0 && newer < screen.indexOf("\"08:30\"")
                && screen.indexOf("\"08:30\"") < screen.indexOf("\"1.14M\"")
                && screen.indexOf("\"1.14M\"") < screen.indexOf(day("2026-03-10 10:15"))
                && screen.indexOf(day("2026-03-10 10:15")) < screen.indexOf("\"10:15\""));
        // The MOVIE/RO clip belongs to the Event tab only.
        assertFalse(shows("09:00"));
        waitPreview("08:30", BLUE);
        waitPreview("10:15", BLUE);

        phone.tapText("Event");
        waitShown("488.28K");
        assertFalse(shows("08:30"));
        waitPreview("09:00", RED);

        // A clip added after the list has loaded shows only after the pull; 2048 bytes shows as
        // 2.00K.
        clip("MOVIE/RO", "2026_0312_114000_004.MP4", 2048, "2026-03-12 11:40");
        // Dragging the swipe view down by 800 px triggers the reload.
        phone.drag("swipe", 0, 800);
        waitShown("11:40");
        assertTrue(shows("2.00K") && shows("09:00"));
    }

    /** An empty card shows its empty message; with the dashcam gone a pull shows the load failure. */
    @Test
    public void emptyFolderThenStoppedDashcamShowsLoadFailure() throws Exception {
        startDashcam(true);
        startConnected();
        phone.tap("btn_device_videos");
        waitShown(getString(R.string.media_no_data_refresh_latter));
        // With the dashcam stopped, the next reload cannot reach it.
        dashcam.stop();
        dashcam = null;
        phone.drag("swipe", 0, 800);
        waitShown(getString(R.string.media_loading_falied));
    }

    /** The photo tab lists photos; a small one previews its own file, a large one the thumbnail. */
    @Test
    public void devicePhotosWithPreviews() throws Exception {
        startDashcam(true);
        photo("2026_0311_091500_010.JPG", 0xE0C020, "2026-03-11 09:15");
        clip("PHOTO", "2026_0310_120000_011.JPG", 600000, "2026-03-10 12:00");
        clip("MOVIE", "2026_0311_083000_002.MP4", 1200000, "2026-03-11 08:30");
        startConnected();
        phone.tap("btn_device_photos");
        // 600000 bytes gives 585.94K; the video's 1.14M must not appear on the photo tab.
        waitShown("585.94K");
        assertFalse(shows("1.14M"));
        // The small photo's size depends on the JPEG encoder, so it is read from the file rather
        // than written out.
        String small = size(new File(new File(media, "PHOTO"), "2026_0311_091500_010.JPG"));
        waitShown(small);
        waitPreview(small, 0xE0C020);
        // The large photo previews the thumbnail's green, while the small one shows its own
        // colour.
        waitPreview("585.94K", GREEN);
    }

    /** Videos and photos downloaded earlier are listed from the app's folders, unfinished ones not. */
    @Test
    public void localGalleryListsDownloadedFiles() throws Exception {
        startFresh();
        appFile("videos", "2026-03-11 08:30", "2026_0311_083000_002.MP4", 3072);
        // The .tmp file is an unfinished download, so its 5.00K must not appear.
        appFile("videos", "2026-03-11 09:30", "2026_0311_093000_005.MP4.tmp", 5120);
        File photo = jpeg(appFile("photos", "2026-03-11 09:15", "2026_0311_091500_010.JPG"), 0xE0C020);

        phone.tap("btn_local_gallery");
        waitShown("3.00K");
        assertTrue(shows("08:30") && shows(day("2026-03-11 08:30")));
        assertFalse(shows("5.00K"));
        phone.tapText("Photos");
        waitShown(size(photo));
        waitPreview(size(photo), 0xE0C020);
    }

    /** A video opens the player on its URL, or on the local copy once downloaded; a photo the viewer. */
    @Test
    public void tappingItemsOpensPlayers() throws Exception {
        startDashcam(true);
        clip("MOVIE", "2026_0310_101500_001.MP4", 300000, "2026-03-10 10:15");
        File downloaded = clip("MOVIE", "2026_0311_083000_002.MP4", 1200000, "2026-03-11 08:30");
        clip("PHOTO", "2026_0311_091500_010.JPG", 600000, "2026-03-11 09:15");
        clip("PHOTO", "2026_0310_120000_011.JPG", 700000, "2026-03-10 12:00");
        startConnected();
        // A local copy of the second clip with its name and time, so tapping that clip opens the
        // local path instead of the URL.
        File copy = appFile("videos", "2026-03-11 08:30", downloaded.getName(), 10);
        phone.tap("btn_device_videos");
        waitShown("292.97K");

        phone.tapText("10:15");
        assertEquals(PlayVideoActivity.class, phone.top().getClass());
        assertEquals("http://" + address() + "/CARDV/MOVIE/2026_0310_101500_001.MP4", phone.top().getIntent().getStringExtra("url"));
        assertEquals("2026_0310_101500_001.MP4", phone.top().getIntent().getStringExtra("name"));
        // After opening a URL, HotStatus reports that playback is not local.
        assertFalse(HotStatus.isLocal());
        phone.back();
        phone.tapText("08:30");
        assertEquals(copy.getPath(), phone.top().getIntent().getStringExtra("url"));
        phone.back();

        phone.tapText("Photos");
        // 700000 bytes gives 683.59K.
        waitShown("683.59K");
        phone.tapText("683.59K");
        assertEquals(PlayPhotoActivity.class, phone.top().getClass());
        assertEquals("2026_0310_120000_011.JPG", HotStatus.getItems().get(HotStatus.getPos()).name);
        // The viewer receives both photos, with its position on the one that was tapped.
        assertEquals(2, HotStatus.getItems().size());
    }
}
