package com.quarero.dr.eyes.medialist;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quarero.dr.eyes.R;
import com.quarero.dr.eyes.medialist.config.MediaConfig;
import com.quarero.dr.utils.MediaUtils;
import com.quarero.host.DashcamSetup;

import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertTrue;

/**
 * The gallery seen by a user: dashcam files with their times, rows found by a text they show, and
 * the colour a preview shows (the stand-in's thumbnails are plain colours), so native graphics.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GalleryCase extends DashcamSetup {
    /** The stand-in's thumbnail colours: normal clips, event clips, photos. */
    protected static final int BLUE = 0x3060B0;
    /**
     * Plain thumbnail colours by kind: blue for normal clips, red for event clips, green for
     * photos.
     */
    protected static final int RED = 0xB03030;
    protected static final int GREEN = 0x30A050;

    /** A dashcam file whose time (the stand-in reports the file's time) is "yyyy-MM-dd HH:mm". */
    protected File clip(String folderName, String name, int size, String time) throws Exception {
        File file = mediaFile(folderName, name, size);
        file.setLastModified(at(time));
        return file;
    }

    /** A real JPEG of one colour, as small photos load their whole file as the preview. */
    protected File photo(String name, int rgb, String time) throws Exception {
        // Writes a real JPEG so its own pixels can be compared with the preview.
        File file = jpeg(new File(new File(media, "PHOTO"), name), rgb);
        file.setLastModified(at(time));
        return file;
    }

    protected static File jpeg(File file, int rgb) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // The rgb argument is 24-bit; this adds a fully opaque alpha.
        bitmap.eraseColor(0xFF000000 | rgb);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    protected static long at(String time) throws Exception {
        // Parsed in the default time zone, matching the file times set in clip() and photo().
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime();
    }

    /** The day header the list shows for that time. */
    protected static String day(String time) throws Exception {
        // Uses the default locale's short date, so the expected header follows the locale running
        // the test.
        return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(at(time)));
    }

    /** The app's copy of a downloaded file: videos/ or photos/ under its root, "<ms>_tima_<name>". */
    protected static File appFile(String folderName, String time, String name) throws Exception {
        // The root path is joined with no separator, so it must already end with one. File name:
        // "<ms>_tima_<name>".
        return new File(MediaConfig.getRootPath() + folderName + "/" + at(time) + "_tima_" + name);
    }

    /** The phone with the app's folders empty, as a fresh install has them. */
    protected void startFresh() throws Exception {
        startPhone();
        // Runs after startPhone, so folders made at startup are emptied too.
        deleteTree(new File(MediaConfig.getRootPath()));
    }

    protected void startConnected() throws Exception {
        startFresh();
        connect();
    }

    /** A file of that size in the app's folder, as an earlier download left it. */
    protected static File appFile(String folderName, String time, String name, int size) throws Exception {
        File file = appFile(folderName, time, name);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[size]);
        return file;
    }

    protected static String size(File file) {
        return MediaUtils.formatFileSize(file.length());
    }

    private static void deleteTree(File file) {
        // Null for a plain file or a missing path; delete() failures are ignored, so a missing
        // root is not an error.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    protected String getString(int id, Object... args) {
        return phone.app.getString(id, args);
    }

    protected boolean shows(String text) {
        // The quotes mean only a whole shown text matches, so "08:30" does not match inside a
        // longer text.
        return phone.describe().contains('"' + text + '"');
    }

    protected void waitShown(String text) {
        // Fails with the full screen description, so the message shows what was actually on
        // screen.
        assertTrue(text + " not on " + phone.describe(), phone.waitFor(() -> shows(text), 15000));
    }

    /** The list row on screen that shows the text. */
    protected View row(String text) {
        View view = find(phone.top().getWindow().getDecorView(), text);
        // Climbs to the direct child of the RecyclerView, which is the row itself. Returns null if
        // no visible view shows the text.
        while (view != null && !(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View find(View view, String text) {
        // Skips hidden and off-screen views, so a recycled or scrolled-away row is never matched.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected boolean checked(String text) {
        CheckBox box = row(text).findViewById(R.id.checkbox);
        return box.isShown() && box.isChecked();
    }

    /** Whether the preview of the row showing the text shows about that colour. */
    protected boolean previewIs(String text, int rgb) {
        View preview = row(text).findViewById(R.id.preview);
        Bitmap bitmap = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(bitmap));
        // Samples one pixel in the centre column, a third of the way down.
        int pixel = bitmap.getPixel(preview.getWidth() / 2, preview.getHeight() / 3);
        // Each channel may differ by up to 19, to allow for JPEG loss and scaling.
        return Math.abs(Color.red(pixel) - Color.red(rgb)) < 20 && Math.abs(Color.green(pixel) - Color.green(rgb)) < 20
                && Math.abs(Color.blue(pixel) - Color.blue(rgb)) < 20;
    }

    protected void waitPreview(String text, int rgb) {
        // Previews can appear after their row does, so this polls for up to 15 s.
        assertTrue("preview of " + text, phone.waitFor(() -> previewIs(text, rgb), 15000));
    }
}
