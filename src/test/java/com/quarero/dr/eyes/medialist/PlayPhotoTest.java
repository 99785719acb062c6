/*
 * Drives the photo viewer end to end through the gallery. Each test puts media files on the
 * dashcam, starts and connects the phone, opens the Photos page and taps the first entry. It then
 * checks the viewer's bars, paging, download, share and delete against three things: the device's
 * files, the shared item list in HotStatus, and the broadcasts the app sent. The helpers read the
 * viewer's state from the phone's view tree: the shown name, whether a view is visible, and how
 * many sized entries the page describes. Steps inside a test depend on their order, since each
 * acts on the screen the previous one left open.
 */
package com.quarero.dr.eyes.medialist;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quarero.dr.eyes.R;
import com.quarero.dr.eyes.medialist.beans.MediaItem;
import com.quarero.dr.eyes.medialist.config.HotStatus;
import com.quarero.dr.eyes.medialist.config.MediaConfig;
import com.quarero.dr.utils.MediaUtils;
import com.quarero.host.DashcamSetup;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayPhotoTest extends DashcamSetup {
    @Override
    protected String address() {
        return "127.0.7.1";
    }

    private String shownName() {
        // The cast assumes the name label is a TextView, so a view of another type here throws
        // ClassCastException.
        return ((TextView) phone.view("tvPhotoName")).getText().toString();
    }

    private boolean shown(String id) {
        View view = phone.view(id);
        // A view absent from the current screen counts as hidden rather than failing, so checks
        // for share buttons also work on screens that lack them.
        return view != null && view.isShown();
    }

    private long photoCount() {
        // Counts the lines of the screen description that carry a size marker, one per listed
        // photo: two device photos give 2, and 1 after one is deleted.
        return phone.describe().lines().filter(line -> line.contains("#size")).count();
    }

    /** Opens the first photo of the gallery's Photos page. */
    private void openPhoto() {
        // The list loads asynchronously, so wait up to 10 s for an entry. The tap then targets the
        // size label that every 4096-byte test file gets (4096 / 1024 = 4.00K).
        assertTrue(phone.waitFor(() -> photoCount() > 0, 10000));
        phone.tapText("4.00K");
        // The viewer opens as a new activity, so its views can only be read once it is on top.
        assertTrue(phone.waitFor(() -> phone.top() instanceof PlayPhotoActivity, 3000));
    }

    private List<Intent> broadcasts(String action) {
        return shadowOf(phone.app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).toList();
    }

    /**
     * Device photos: a tap hides and shows the bars, a swipe shows the next photo, download shows
     * its progress and makes the photo local, delete removes it on the device and back reloads the
     * list. Local photos: share only with the companion editor present, and deleting the last one
     * closes the viewer.
     */
    @Test
    public void photoViewerFromGallery() throws Exception {
        // true starts the dashcam with its card present.
        startDashcam(true);
        mediaFile("PHOTO", "2024_0115_083000_001.JPG", 4096);
        mediaFile("PHOTO", "2024_0115_083100_002.JPG", 4096);
        startPhone();
        connect();
        phone.tap("btn_device_photos");
        openPhoto();
        String first = shownName();
        // The shown photo must be the item at the current position in HotStatus's shared list.
        assertEquals(HotStatus.getItems().get(HotStatus.getPos()).name, first);
        // A drag of zero distance acts as a tap: the first one hides both bars, the second brings
        // them back.
        phone.drag("photo_view_pager", 0, 0);
        assertFalse(shown("photo_view_top_bar") || shown("photo_view_bottom_bar"));
        phone.drag("photo_view_pager", 0, 0);
        assertTrue(shown("photo_view_top_bar") && shown("photo_view_bottom_bar"));
        // A 600-pixel leftward drag pages to the next photo, whose name must then differ from the
        // first.
        phone.drag("photo_view_pager", -600, 0);
        String second = shownName();
        assertNotEquals(first, second);
        // Photos still on the device offer no share actions.
        assertFalse(shown("action_share") || shown("btn_share_sns"));

        phone.tap("action_download");
        // The toast signals completion; by then the progress dialog reads 100% and the download
        // action is gone because the photo is local.
        assertTrue(phone.waitFor(() -> phone.newToasts().contains("Downloaded"), 5000));
        TextView progress = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_progress_text);
        assertEquals("100%", progress.getText().toString());
        assertFalse(shown("action_download"));
        String photoPath = MediaConfig.getInstance().getPhotoPath();
        // The item is looked up by name so MediaUtils can find its local copy under the photo
        // path; get() throws if no item has that name.
        MediaItem downloaded = HotStatus.getItems().stream().filter(i -> i.name.equals(second)).findFirst().get();
        assertTrue(MediaUtils.isDownloaded(downloaded, photoPath));

        phone.tap("action_delete");
        phone.tap("btn_ok");
        // The delete removes the file from the device folder asynchronously, after which the
        // viewer falls back to the remaining photo.
        assertTrue(phone.waitFor(() -> !new File(media, "PHOTO/" + second).exists(), 5000));
        assertTrue(phone.waitFor(() -> first.equals(shownName()), 3000));
        phone.back();
        // Back returns to the list, which must reload and show only the photo left on the device.
        assertTrue(phone.top() instanceof MediaListActivity);
        assertTrue(phone.waitFor(() -> photoCount() == 1, 5000));

        phone.back();
        phone.tap("btn_local_gallery");
        phone.tapText("Photos");
        openPhoto();
        assertEquals(second, shownName());
        // Without the companion editor activity installed, both share actions stay hidden, and
        // download never shows for a local photo.
        assertFalse(shown("action_share") || shown("btn_share_sns") || shown("action_download"));
        phone.back();
        // Registering the editor activity in the package manager makes the share actions appear,
        // but only on the next opening of the viewer; that is why the viewer was closed first.
        shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.quarero.carnet.m.main", "com.quarero.carnet.m.main.sns.activity.VideoEditorActivity"));
        openPhoto();
        String local = MediaUtils.buildLocalPath(photoPath, downloaded);
        phone.tap("action_share");
        // Both share paths broadcast the local file path. The SNS intent also flags the media as
        // not a video; the default true makes a missing extra fail the check.
        assertEquals(local, broadcasts("com.quarero.carnet.m.main.share").get(0).getStringExtra("imagePath"));
        phone.tap("btn_share_sns");
        Intent sns = broadcasts("com.quarero.sharesdk.ShareKit.ACTION_SHARE_TO_SNS").get(0);
        assertEquals(local, sns.getStringExtra("SNS_MEDIA"));
        assertFalse(sns.getBooleanExtra("SNS_IS_VIDEO", true));

        phone.tap("action_delete");
        phone.tap("btn_ok");
        // Deleting the only local photo closes the viewer back to the list, removes the file and
        // leaves the page empty.
        assertTrue(phone.waitFor(() -> phone.top() instanceof MediaListActivity, 3000));
        assertFalse(new File(local).exists());
        assertTrue(phone.waitFor(() -> photoCount() == 0, 3000));
    }

    /** A delete the device refuses keeps the photo, and back then asks for no reload. */
    @Test
    public void refusedDeleteKeepsPhotoAndCancels() throws Exception {
        startDashcam(true);
        File photo = mediaFile("PHOTO", "2024_0115_083000_001.JPG", 4096);
        startPhone();
        connect();
        phone.tap("btn_device_photos");
        openPhoto();
        Activity viewer = phone.top();
        // With the file already gone from the device folder, the delete request fails there; the
        // 20 s wait allows for that failure to arrive.
        assertTrue(photo.delete());
        phone.tap("action_delete");
        phone.tap("btn_ok");
        assertTrue(phone.waitFor(() -> phone.newToasts().contains("Delete failed"), 20000));
        assertEquals("2024_0115_083000_001.JPG", shownName());
        phone.back();
        // RESULT_CANCELED tells the list not to reload, so it still counts 1 photo.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
        assertEquals(1, photoCount());
    }
}
