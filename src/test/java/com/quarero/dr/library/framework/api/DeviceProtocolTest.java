/*
 * Drives TimaApi calls straight from test code, without opening any screen, and checks each answer
 * against the dashcam's state and files. Each call reports through an Answer, whose latch lets the
 * test block until the callback runs. The tests cover loading all settings; listing, deleting and
 * recording files; and the error codes for a refused command, a command the encoder lacks and an
 * unreachable device.
 */
package com.quarero.dr.library.framework.api;

import com.quarero.dr.library.adapter.DeviceFactory;
import com.quarero.dr.library.framework.ICallbackListener;
import com.quarero.dr.library.framework.request.TimaRequest;
import com.quarero.dr.library.framework.response.TimaFileListResponse;
import com.quarero.dr.library.framework.response.TimaResponse;
import com.quarero.dr.utils.PreferencesUtil;
import com.quarero.host.DashcamSetup;
import com.quarero.host.Phone;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The device protocol through the app's TimaApi, CusAdapter and HttpEngine against the dashcam
 * stand-in.
 */
public class DeviceProtocolTest extends DashcamSetup {
    @Override
    protected String address() {
        return "127.0.3.1";
    }

    /**
     * Boots the app and joins the dashcam's Wi-Fi but, unlike startPhone, launches no activity;
     * each test starts the dashcam itself so it can choose whether a card is present.
     */
    @Before
    public void setUp() throws Exception {
        phone = Phone.boot(address(), "http://" + address() + ":8081/api/getProfileV3");
        phone.joinDashcamWifi();
    }

    /** The answer of one TimaApi call. */
    private static class Answer implements ICallbackListener {
        /**
         * Counted down by whichever callback runs, so await returns after one answer.
         */
        final CountDownLatch done = new CountDownLatch(1);
        TimaResponse response;
        /**
         * Starts at Integer.MIN_VALUE so a call that never failed is told apart from any error
         * code.
         */
        int error = Integer.MIN_VALUE;

        @Override
        public void onSuccess(TimaResponse response) {
            this.response = response;
            done.countDown();
        }

        @Override
        public void onFailure(int errorCode, String message) {
            error = errorCode;
            done.countDown();
        }

        Answer await() throws InterruptedException {
            // Fails the test after 20 seconds without a callback instead of blocking it.
            assertTrue("answered", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    /**
     * A request that carries only param, used here for the device path of the file to delete.
     */
    private static TimaRequest request(String param) {
        TimaRequest request = new TimaRequest();
        request.param = param;
        return request;
    }

    @Test
    public void getAllSettingsFillsTheSettingsFromTheDevice() throws Exception {
        startDashcam(true);
        TimaRequest request = new TimaRequest();
        request.context = phone.app;
        Answer answer = new Answer();
        TimaApi.getTimaApi().getAllSettings(request, answer);
        answer.await();
        assertEquals(0, answer.response.status);

        TimaSettings settings = TimaSettings.getInstance();
        // Each value is checked against the dashcam's own state under its command number, so the
        // test needs no fixed defaults.
        assertEquals(dashcam.state("2002"), settings.mVideoRes);
        assertEquals(dashcam.state("1002"), settings.mImageRes);
        assertEquals(dashcam.state("2011"), settings.mGSensor);
        assertEquals(dashcam.state("2004"), settings.mWDR);
        assertEquals(dashcam.state("2008"), settings.mWatermark);
        assertEquals("STANDIN_V1.0.0", settings.mVersion);
        assertEquals(Phone.DASHCAM_SSID, settings.mWifiSSID);
        assertNotNull(settings.mDynamicConfig.getTexts("video_resolution"));
        assertTrue(settings.mDynamicConfig.getTexts("timestamp").contains("ON"));
        assertEquals("rtsp://" + address() + "/xxxx.mov", DeviceFactory.getInstance().mLiveUrl);
        assertTrue(PreferencesUtil.getInstance(phone.app).getBoolean("IS_RTSP_STREAMING", false));
    }

    @Test
    public void fileListDeleteAndRecordingWorkOnTheDevice() throws Exception {
        startDashcam(true);
        File clip = mediaFile("MOVIE", "2024_0115_083000_001.MP4", 3000);
        mediaFile("MOVIE/RO", "2024_0115_083300_003.MP4", 2000);
        mediaFile("PHOTO", "2024_0115_083512_004.JPG", 1000);

        List<String> names = new ArrayList<>();
        // Types 0, 1 and 3 list MOVIE, MOVIE/RO and PHOTO, as the expected list below shows; each
        // row records type, name, size and URL, so a file in the wrong list or with a wrong size
        // shows in the failure.
        for (int type : new int[]{0, 1, 3}) {
            TimaRequest request = new TimaRequest();
            request.type = type;
            Answer answer = new Answer();
            TimaApi.getTimaApi().getFileList(request, answer);
            for (TimaFileListResponse.FileInfo info : ((TimaFileListResponse) answer.await().response).mFileList) {
                names.add(type + ":" + info.name + ":" + info.size + ":" + info.url);
            }
        }
        String base = "http://" + address() + "/CARDV/";
        assertEquals(List.of("0:2024_0115_083000_001.MP4:3000:" + base + "MOVIE/2024_0115_083000_001.MP4",
                "1:2024_0115_083300_003.MP4:2000:" + base + "MOVIE/RO/2024_0115_083300_003.MP4",
                "3:2024_0115_083512_004.JPG:1000:" + base + "PHOTO/2024_0115_083512_004.JPG"), names);

        // The device path uses the A: drive and backslashes; the answer is not awaited, so the
        // test polls until the file is gone.
        TimaApi.getTimaApi().deleteFile(request("A:\\CARDV\\MOVIE\\2024_0115_083000_001.MP4"), new Answer());
        assertTrue(phone.waitFor(() -> !clip.exists(), 10000));

        TimaApi.getTimaApi().startRecord(new TimaRequest(), new Answer());
        // The instance initializer sends getRecordStatus from inside the anonymous Answer, and the
        // awaited reply must be a success before the dashcam's recording state is read.
        assertTrue(new Answer() {{ TimaApi.getTimaApi().getRecordStatus(new TimaRequest(), this); }}.await().response != null);
        assertEquals("true", dashcam.state("recording"));
        assertTrue(TimaSettings.getInstance().mIsRecording);
        Answer stop = new Answer();
        TimaApi.getTimaApi().stopRecord(new TimaRequest(), stop);
        stop.await();
        assertEquals("false", dashcam.state("recording"));
        // The filter skips the RO folder; with the clip deleted, MOVIE holds one file after the
        // recording stops.
        assertEquals(1, new File(media, "MOVIE").listFiles(File::isFile).length);
    }

    @Test
    public void errorsReachTheListener() throws Exception {
        startDashcam(false);
        // A device error status: a recording cannot start without a card.
        Answer refused = new Answer();
        TimaApi.getTimaApi().startRecord(new TimaRequest(), refused);
        assertEquals(-7, refused.await().error);
        // Nulling the field keeps stopAll from stopping the dashcam a second time.
        dashcam.stop();
        dashcam = null;

        // A command the encoder lacks fails without traffic, so even an unreachable device gives -2.
        Answer missing = new Answer();
        TimaApi.getTimaApi().getVideoResolution(new TimaRequest(), missing);
        assertEquals(-2, missing.await().error);
        // An unreachable device gives the network error.
        Answer unreachable = new Answer();
        TimaApi.getTimaApi().getRecordStatus(new TimaRequest(), unreachable);
        assertEquals(-4, unreachable.await().error);
        assertFalse(TimaSettings.getInstance().mIsConnected);
    }
}
