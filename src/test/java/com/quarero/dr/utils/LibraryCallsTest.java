package com.quarero.dr.utils;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.quarero.dr.library.network.NetworkMgr;
import com.quarero.host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Library calls that nothing in the app calls yet, where they have a rule or an error path. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LibraryCallsTest {
    private Phone phone;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // No dashcam here; the address is used only for the phone and its profile URL.
        phone = Phone.boot("127.0.9.2", "http://127.0.9.2:8081/api/getProfileV3");
        app = phone.app;
    }

    /** An APK goes to the installer as a content URI of the app's provider; a missing or empty one does not. */
    @Test
    public void installHandsTheApkToTheInstaller() throws Exception {
        File apk = new File(Environment.getExternalStorageDirectory(), "update/app.apk");
        apk.getParentFile().mkdirs();

        // A missing file and an empty file are both refused, each with a toast, and no installer
        // starts.
        assertFalse(ApkUtil.install(app, apk));
        Files.write(apk.toPath(), new byte[0]);
        assertFalse(ApkUtil.install(app, apk));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // Two bytes are enough to make the file non-empty.
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        assertTrue(ApkUtil.install(app, apk));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The URI uses the app package as provider authority and "external" for external storage.
        assertEquals("content://com.quarero.dr.eyes/external/update/app.apk", intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(ApkUtil.isPkgInstalled(app, app.getPackageName()));
        assertFalse(ApkUtil.isPkgInstalled(app, "com.example.absent"));
    }

    /** The identify code takes its system and chip codes from assets/identify.xml. */
    @Test
    public void identifyCodesComeFromTheAsset() {
        // Example: LINUX and NTFF give MVL00NTFFD00000M0001.
        assertEquals("MVL00NTFFD00000M0001", IdentifyUtil.getIdentify(app, null, null, "LINUX", "NTFF", null));
        // An unknown chip gives "0000".
        assertEquals("0000", IdentifyUtil.getIcChipCode(app, "UNKNOWN", null));
    }

    /** removeBrackets drops the brackets and newlines only; deleteFolder empties a folder and skips a missing one. */
    @Test
    public void textAndFolderHelpers() throws Exception {
        // "[a\nb]" becomes "ab".
        assertEquals("ab", TimaUtil.removeBrackets("[a\nb]"));
        File dir = new File(app.getCacheDir(), "tree/sub");
        dir.mkdirs();
        Files.write(new File(dir, "clip.MP4").toPath(), new byte[1]);
        MediaUtils.deleteFolder(dir.getParentFile());
        // The subfolder is still there but empty, since list() would return null for a deleted
        // one.
        assertEquals(0, dir.list().length);
        // Must return without throwing for a folder that does not exist.
        MediaUtils.deleteFolder(new File(app.getCacheDir(), "missing"));
    }

    /** An observer that leaves during its update does not keep the next one from being told. */
    @Test
    public void networkObserverLeavingDuringUpdate() throws Exception {
        NetworkMgr.init(app);
        NetworkMgr mgr = NetworkMgr.getInstance();
        // Removes itself while being told of Wi-Fi, during the same round of updates.
        mgr.addObserver(new NetworkMgr.INetworkObserver() {
            @Override
            public void update(int status) {
                if (status == NetworkMgr.NETWORK_WIFI) {
                    mgr.deleteObserver(this);
                }
            }
        });
        List<Integer> told = new ArrayList<>();
        mgr.addObserver(told::add);
        phone.connectWifi(Phone.DASHCAM_SSID, 0, phone.phoneIp());
        // Runs the pending main-thread work so the update is delivered before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The second observer still gets WIFI in the round where the first one left.
        assertEquals(List.of(NetworkMgr.NETWORK_3G_4G, NetworkMgr.NETWORK_WIFI), told);
    }
}
