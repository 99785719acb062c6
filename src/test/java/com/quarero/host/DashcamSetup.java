package com.quarero.host;

import com.quarero.dr.library.framework.api.TimaSettings;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

import standin.DashcamStandIn;

import static org.junit.Assert.assertTrue;

/**
 * A phone with the app, and the dashcam stand-in on a loopback address of the test class's own, so
 * test classes never share a device.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {Phone.WifiService.class, Phone.ToastWatch.class})
public abstract class DashcamSetup {
    // A new folder per test, so media files never carry over.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected DashcamStandIn dashcam;
    protected File media;
    protected Phone phone;

    /** The dashcam's loopback address for this test class. */
    protected abstract String address();

    protected DashcamStandIn startDashcam(boolean cardPresent) throws Exception {
        if (media == null) {
            media = folder.newFolder("dashcam");
        }
        dashcam = DashcamStandIn.start(address(), media, cardPresent);
        return dashcam;
    }

    /** Writes a file into the dashcam's media folder (MOVIE, MOVIE/RO or PHOTO). */
    protected File mediaFile(String folderName, String name, int size) throws Exception {
        File dir = new File(media, folderName);
        dir.mkdirs();
        File file = new File(dir, name);
        byte[] bytes = new byte[size];
        // Seeded from the name, so a given file gets the same bytes every run.
        new java.util.Random(name.hashCode()).nextBytes(bytes);
        java.nio.file.Files.write(file.toPath(), bytes);
        return file;
    }

    /** Starts the app on a phone joined to the dashcam's Wi-Fi, at its home screen. */
    protected Phone startPhone() throws Exception {
        // The profile URL points at port 8081 on the dashcam's address, where a test may start its
        // profile server.
        phone = Phone.boot(address(), "http://" + address() + ":8081/api/getProfileV3");
        phone.joinDashcamWifi();
        phone.launch();
        return phone;
    }

    /** Home → connect; waits until the app is connected and back on the home screen. */
    protected void connect() {
        phone.tap("btn_connect");
        // Matched by class name; the connect screen must have returned to home.
        assertTrue("connected", phone.waitFor(() -> TimaSettings.getInstance().mIsConnected
                && phone.top().getClass().getSimpleName().equals("MainActivity"), 15000));
    }

    @After
    public void stopAll() {
        // Either may be null, since a test may never start one or may stop and clear it itself.
        if (phone != null) {
            phone.shutdown();
        }
        if (dashcam != null) {
            dashcam.stop();
        }
    }
}
