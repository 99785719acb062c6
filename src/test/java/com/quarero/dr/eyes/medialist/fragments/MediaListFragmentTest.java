/*
 * Checks the gallery list's batch mode against real dashcam files. It covers the selection toggles
 * and the button states they drive, and the download of selected items into the app's folders,
 * compared byte for byte, plus a cancel mid-transfer. It also covers deletes on the device or
 * locally after a confirmation dialog, and closing when the gallery is recreated without media
 * config. Each test builds the device folders with clip(), which takes a name, a size and a time;
 * the list groups rows under day headers by that time. Rows are then found by their time or size
 * label. Sizes show in binary units, so 300000 bytes read as 292.97K.
 */
package com.quarero.dr.eyes.medialist.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.quarero.dr.eyes.MainActivity;
import com.quarero.dr.eyes.R;
import com.quarero.dr.eyes.medialist.GalleryCase;
import com.quarero.dr.eyes.medialist.MediaListActivity;
import com.quarero.dr.eyes.medialist.config.MediaConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Batch selection and the actions on the selected items: download and delete. */
public class MediaListFragmentTest extends GalleryCase {
    @Override
    protected String address() {
        return "127.0.6.2";
    }

    private boolean enabled(String id) {
        // With nothing selected, batch mode disables the actions rather than hiding them.
        return phone.view(id).isEnabled();
    }

    /** Select one, all, none; a day header is not selectable; cancel and back leave selection. */
    @Test
    public void batchSelection() throws Exception {
        startDashcam(true);
        clip("MOVIE", "2026_0310_101500_001.MP4", 300000, "2026-03-10 10:15");
        clip("MOVIE", "2026_0311_083000_002.MP4", 1200000, "2026-03-11 08:30");
        startConnected();
        phone.tap("btn_device_videos");
        // 292.97K is the older clip (300000 / 1024), so its row showing means the list has loaded.
        waitShown("292.97K");

        phone.tap("btn_checking");
        // Entering batch mode hides the Normal label and puts an unchecked box on each row; both
        // actions stay disabled until a row is checked.
        assertFalse(shows("Normal"));
        assertTrue(row("08:30").findViewById(R.id.checkbox).isShown() && !checked("08:30"));
        assertFalse(enabled("action_delete") || enabled("action_download"));
        // Tapping a day header selects nothing, so the actions stay disabled.
        phone.tapText(day("2026-03-11 08:30"));
        assertFalse(enabled("action_delete") || enabled("action_download"));
        phone.tapText("08:30");
        assertTrue(checked("08:30") && !checked("10:15") && enabled("action_download"));

        // Select all checks every row and relabels the button to unselect all; a second tap clears
        // every check and restores the label.
        phone.tap("btn_checking_all");
        assertTrue(checked("08:30") && checked("10:15") && shows(getString(R.string.media_list_unselect_all)));
        phone.tap("btn_checking_all");
        assertFalse(checked("08:30") || checked("10:15") || enabled("action_delete"));
        assertTrue(shows(getString(R.string.media_list_select_all)));
        phone.tap("btn_checking_cancel");
        assertTrue(shows("Normal") && !row("08:30").findViewById(R.id.checkbox).isShown());

        phone.tap("btn_checking");
        phone.tapText("10:15");
        // The first back only leaves batch mode with the gallery still open; the second returns
        // home.
        phone.back();
        assertEquals(MediaListActivity.class, phone.top().getClass());
        assertTrue(shows("Normal") && !row("10:15").findViewById(R.id.checkbox).isShown());
        phone.back();
        assertEquals(MainActivity.class, phone.top().getClass());
    }

    /** The gallery restored in a new process, which has no media config yet, closes. */
    @Test
    public void restoredWithoutConfigCloses() throws Exception {
        startFresh();
        phone.tap("btn_local_gallery");
        Activity gallery = phone.top();
        Bundle state = new Bundle();
        // Saves state as the system would before killing the process, then releases the media
        // config to mimic the new process before recreating from that state.
        ReflectionHelpers.callInstanceMethod(gallery, "onSaveInstanceState", ClassParameter.from(Bundle.class, state));
        MediaConfig.release();
        Activity restored = Robolectric.buildActivity(MediaListActivity.class, gallery.getIntent()).create(state).get();
        // Lacking config, the restored gallery finishes itself during create.
        assertTrue(restored.isFinishing());
    }

    /**
     * A photo and a clip are downloaded byte for byte into photos/ and videos/, and marked; the
     * progress dialog's cancel stops the next clip and leaves no file; the local gallery lists
     * what was downloaded.
     */
    @Test
    public void downloadAndCancel() throws Exception {
        startDashcam(true);
        File photo = clip("PHOTO", "2026_0311_091500_010.JPG", 700000, "2026-03-11 09:15");
        File clip = clip("MOVIE", "2026_0311_083000_002.MP4", 1200000, "2026-03-11 08:30");
        // A file of 1 << 30 bytes, shown as 1.00G, is big enough to cancel mid-download. It sits
        // beside the clip but was not made by clip(), so its time is set by hand.
        File big = new File(clip.getParentFile(), "2026_0310_101500_001.MP4");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            file.setLength(1L << 30);
        }
        big.setLastModified(at("2026-03-10 10:15"));
        startConnected();
        phone.tap("btn_device_photos");
        // 700000 / 1024 = 683.59K, the photo's row.
        waitShown("683.59K");
        phone.tap("btn_checking");
        phone.tapText("683.59K");
        phone.tap("action_download");
        // appFile gives the expected copy's path in the app's photos folder, from the item's time
        // and name.
        File photoCopy = appFile("photos", "2026-03-11 09:15", photo.getName());
        assertTrue(phone.waitFor(photoCopy::exists, 15000));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(photoCopy.toPath()));

        // Tapping Normal brings up the clips; the page is ready once the 1.00G row shows.
        phone.tapText("Normal");
        waitShown("1.00G");
        phone.tap("btn_checking");
        phone.tapText("08:30");
        phone.tap("action_download");
        File clipCopy = appFile("videos", "2026-03-11 08:30", clip.getName());
        // The row's download-done icon marks the clip as finished.
        assertTrue(phone.waitFor(() -> row("08:30").findViewById(R.id.download_ok_icon).isShown(), 15000));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(clipCopy.toPath()));

        phone.tap("btn_checking");
        phone.tapText("10:15");
        // Clicked directly rather than through tap, so the main looper can be stepped by hand
        // below.
        phone.view("action_download").performClick();
        // The user cancels as soon as the dialog shows its first step: the looper runs only that far,
        // since the stand-in's loopback speed floods it with progress updates.
        String step = getString(R.string.media_downloding_is) + "1/1";
        // The 5 s wall-clock limit ends the loop if the step never shows; the assert then prints
        // the screen.
        long end = System.currentTimeMillis() + 5000;
        while (!(phone.dialog() != null && shows(step)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(phone.describe(), shows(step) && phone.view("dialog_progress_text").isShown());
        phone.dialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(phone.waitFor(() -> phone.dialog() == null, 15000));
        assertTrue(ShadowToast.showedToast(getString(R.string.media_download_canceled)));
        // The canceled clip leaves neither a copy nor a done icon.
        assertFalse(appFile("videos", "2026-03-10 10:15", big.getName()).exists());
        assertFalse(row("10:15").findViewById(R.id.download_ok_icon).isShown());

        phone.back();
        phone.back();
        phone.tap("btn_local_gallery");
        // The local gallery lists only the downloaded clip (1200000 / 1024 / 1024 = 1.14M), not
        // the canceled 1.00G one.
        waitShown("1.14M");
        assertFalse(shows("1.00G"));
        phone.tapText("Photos");
        waitShown("683.59K");
    }

    /** A confirmed delete removes the files on the dashcam and from the list, or the app's copies. */
    @Test
    public void deleteOnDeviceAndLocally() throws Exception {
        startDashcam(true);
        File older = clip("MOVIE", "2026_0310_101500_001.MP4", 300000, "2026-03-10 10:15");
        clip("MOVIE", "2026_0311_083000_002.MP4", 1200000, "2026-03-11 08:30");
        startConnected();
        // Puts a 4096-byte copy straight into the app's videos folder; the local delete below
        // removes it.
        File copy = appFile("videos", "2026-03-09 07:00", "2026_0309_070000_000.MP4", 4096);
        phone.tap("btn_device_videos");
        waitShown("292.97K");
        phone.tap("btn_checking");
        phone.tapText("10:15");
        phone.tap("action_delete");
        // The dialog wording differs between device and downloaded deletes. Cancel must keep both
        // the file and the selection.
        assertTrue(shows(getString(R.string.media_note_delete_selected_from_dvr)));
        phone.tap("btn_cancel");
        assertTrue(older.exists() && checked("10:15"));
        phone.tap("action_delete");
        phone.tap("btn_ok");
        // After the device delete the row disappears, and so does its day header, since no other
        // clip shares that day.
        assertTrue(phone.waitFor(() -> !shows("10:15"), 15000));
        assertFalse(older.exists());
        assertTrue(shows("08:30") && !shows(day("2026-03-10 10:15")));

        phone.back();
        phone.tap("btn_local_gallery");
        waitShown("4.00K");
        phone.tap("btn_checking");
        phone.tapText("4.00K");
        phone.tap("action_delete");
        assertTrue(shows(getString(R.string.media_note_delete_selected_from_downloaded)));
        phone.tap("btn_ok");
        // Deleting the only local copy leaves the empty-list message.
        waitShown(getString(R.string.media_no_data_download_from_dvr));
        assertFalse(copy.exists());
    }
}
