/*
 * Adapts the shared Adapter request flow to a device reached through the IP address held by
 * DeviceFactory. It builds the stream URLs from that address and checks whether RTSP or HTTP
 * streaming answers. Settings changes that must not happen during live view are wrapped between a
 * switch to photo mode and a switch back to movie mode. The clock is set as a date command
 * followed by a time command. Loading all settings first runs a command query, once, whose reply
 * turns on optional movie-size and menu-item queries, then hands off to the base class.
 */
package com.quarero.dr.library.adapter.custom;

import android.content.Context;
import android.text.TextUtils;

import com.quarero.dr.library.adapter.Adapter;
import com.quarero.dr.library.adapter.DeviceFactory;
import com.quarero.dr.library.adapter.RequestEncoder;
import com.quarero.dr.library.adapter.ResponseDecoder;
import com.quarero.dr.library.adapter.custom.protocol.CusCommand;
import com.quarero.dr.library.adapter.custom.protocol.CusKeywords;
import com.quarero.dr.library.adapter.custom.request.CusRequestEncoder;
import com.quarero.dr.library.adapter.custom.response.CusResponseDecoder;
import com.quarero.dr.library.framework.ICallbackListener;
import com.quarero.dr.library.framework.api.TimaApi;
import com.quarero.dr.library.framework.api.TimaErrorCode;
import com.quarero.dr.library.framework.api.TimaSettings;
import com.quarero.dr.library.framework.request.TimaRequest;
import com.quarero.dr.library.framework.response.TimaGeneralResponse;
import com.quarero.dr.library.framework.response.TimaResponse;
import com.quarero.dr.utils.PreferencesUtil;
import com.quarero.dr.utils.WifiUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CusAdapter extends Adapter {

    /**
     * Shared by every instance; adap4SetTime uses them to format the current moment into the date
     * and time strings it sends.
     */
    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat timeFormat;

    static {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        timeFormat = new SimpleDateFormat("HH:mm:ss");
    }

    /**
     * The device check is the record-status query, so whatever that query reports goes to the
     * listener.
     */
    @Override
    public void adap4CheckDevice(TimaRequest request, ICallbackListener listener) {
        adap4GetRecordStatus(request, listener);
    }

    /**
     * Entering the media list means switching to playback mode; the request's param is
     * overwritten, so any value the caller set is lost.
     */
    @Override
    public void adap4EnterMediaList(TimaRequest request, final ICallbackListener listener) {
        request.param = CusKeywords.MODE_PLAYBACK;
        adap4SwitchDeviceMode(request, listener);
    }

    @Override
    public void adap4EnterPlay(TimaRequest request, ICallbackListener listener) {
        request.param = CusKeywords.MODE_MOVIE;
        adap4SwitchDeviceMode(request, listener);
    }

    /**
     * Leaving play is done by starting recording.
     */
    @Override
    public void adap4ExitPlay(TimaRequest request, final ICallbackListener listener) {
        adap4StartRecord(request, listener);
    }

    /**
     * The steps below run in order with null listeners, so their results only reach shared state
     * such as DeviceFactory's URLs. The live URLs must be built first because the stream-type
     * probe reads mLiveUrl2 and mDeviceIp. A failed probe reports failure to the listener, but
     * execution still continues into the remaining steps.
     */
    @Override
    public void adap4GetAllSettings(final TimaRequest request, final ICallbackListener listener) {
        adap4GetLiveUrl(request, null);
        if (!detectLiveStreamType(request.context))
            listener.onFailure(TimaErrorCode.TIMA_ERROR_CMD_EXEC_FAIL, "Check Live Stream Type Falied!");
        adap4GetRecordStatus(request, null);
        adap4GetWifiName(request, null);
        adap4GetFWVersion(request, null);
        // The clock-sync result is ignored, but an empty listener is still needed because
        // adap4SetTime calls listener.onFailure directly when the date command fails.
        adap4SetTime(request, new ICallbackListener() {
            @Override
            public void onSuccess(TimaResponse response) {
            }

            @Override
            public void onFailure(int errorType, String errorMsg) {
            }
        });

        // The command query runs only while mQueryCmdsDone is false. Later calls go straight to
        // the settings load and reuse the support flags it left behind.
        if (!TimaSettings.getInstance().mQueryCmdsDone)
            queryCmdsThenLoadSettings(request, listener);
        else
            loadAllSettingsAfterQuery(request, listener);
    }

    @Override
    public void adap4GetLiveUrl(TimaRequest request, ICallbackListener listener) {
        TimaResponse response = new TimaGeneralResponse();
        response.param = CusKeywords.RTSP_PREFIX + DeviceFactory.getInstance().mDeviceIp + "/xxxx.mov";
        response.param2 = CusKeywords.HTTP_PREFIX + DeviceFactory.getInstance().mDeviceIp + ":8192";
        DeviceFactory.getInstance().mLiveUrl = response.param;
        DeviceFactory.getInstance().mLiveUrl2 = response.param2;
        response.status = 0;
        dispatchResponse(response, listener);
    }

    @Override
    public void adap4GetWifiName(TimaRequest request, ICallbackListener listener) {
        TimaResponse response = createResponse(RESPONSE_TYPE.RESPONSE_TYPE_GENERAL);
        // The name is read locally through WifiUtils rather than by a device command; the decoder
        // then fills the response before it is dispatched.
        response.param = WifiUtils.getInstance().getSSID();
        getDecoder().res4GetWifiName(request, response);
        dispatchResponse(response, listener);
    }

    /**
     * Live view is stopped by switching to photo mode before the reset is sent. If that switch
     * fails, the reset is never sent and the error goes to the listener.
     */
    @Override
    public void adap4RestoreFactory(final TimaRequest request, final ICallbackListener listener) {
        // stop live view first
        triggerLiveViewWithParam(CusKeywords.MODE_PHOTO, new ICallbackListener() {
            @Override
            public void onSuccess(TimaResponse response) {
                // The reset is issued, and movie-mode live view is requested straight after
                // without waiting for the reset reply; the result of that resume is not reported.
                CusAdapter.super.adap4RestoreFactory(request, new ICallbackListener() {
                    @Override
                    public void onSuccess(TimaResponse response) {
                        dispatchResponse(response, listener);
                    }

                    @Override
                    public void onFailure(int errorType, String errorMsg) {
                        handleNetworkError(errorType, errorMsg, listener);
                    }
                });
                // resume live view
                triggerLiveViewWithParam(CusKeywords.MODE_MOVIE, null);
            }

            @Override
            public void onFailure(int errorType, String errorMsg) {
                handleNetworkError(errorType, errorMsg, listener);
            }
        });
    }

    @Override
    public void adap4SetTime(TimaRequest request, final ICallbackListener listener) {
        // Both strings come from one Date captured before the date command, so the time sent is
        // the moment of this call, not of the date reply. The time is sent only after the date
        // succeeds.
        Date now = new Date();
        final String timeStr = timeFormat.format(now);
        TimaRequest dateRequest = new TimaRequest();
        dateRequest.param = dateFormat.format(now);
        super.adap4SetDate(dateRequest, new ICallbackListener() {

            @Override
            public void onSuccess(TimaResponse response) {
                TimaRequest timeRequest = new TimaRequest();
                timeRequest.param = timeStr;
                CusAdapter.super.adap4SetTime(timeRequest, listener);
            }

            @Override
            public void onFailure(int errorType, String errorMsg) {
                // Called without a null check, so callers must pass a listener.
                listener.onFailure(errorType, errorMsg);
            }
        });
    }

    /**
     * Same stop, change and resume sequence as the factory reset, so the resolution is changed
     * while live view is off.
     */
    @Override
    public void adap4SetVideoResolution(final TimaRequest request, final ICallbackListener listener) {
        // stop live view first
        triggerLiveViewWithParam(CusKeywords.MODE_PHOTO, new ICallbackListener() {
            @Override
            public void onSuccess(TimaResponse response) {
                CusAdapter.super.adap4SetVideoResolution(request, new ICallbackListener() {
                    @Override
                    public void onSuccess(TimaResponse response) {
                        dispatchResponse(response, listener);
                    }

                    @Override
                    public void onFailure(int errorType, String errorMsg) {
                        handleNetworkError(errorType, errorMsg, listener);
                    }
                });
                // resume live view
                triggerLiveViewWithParam(CusKeywords.MODE_MOVIE, null);
            }

            @Override
            public void onFailure(int errorType, String errorMsg) {
                handleNetworkError(errorType, errorMsg, listener);
            }
        });
    }

    @Override
    public void doRequest(Object requestParamsObject, TimaResponse response, ICallbackListener callbackListener) {
        // Every request goes through the engine's synchronous path, and the callback is passed
        // through unchanged.
        DeviceFactory.getInstance().getEngine().doSyncRequest(requestParamsObject, response, callbackListener);
    }

    @Override
    public ResponseDecoder getDecoder() {
        // Created on first use and kept in the inherited field for later calls.
        if (mDecoder == null) {
            mDecoder = new CusResponseDecoder();
        }
        return mDecoder;
    }

    @Override
    public RequestEncoder getEncoder() {
        if (mEncoder == null) {
            mEncoder = new CusRequestEncoder();
        }
        return mEncoder;
    }

    /**
     * Returns an empty string when no device IP is known, and for any file type other than the two
     * handled. Unlike mLiveUrl2, this HTTP URL carries no port.
     */
    @Override
    public String getUrl(TimaApi.FILE_TYPE file_type) {
        String url = "";
        if (TextUtils.isEmpty(DeviceFactory.getInstance().mDeviceIp)) {
            return url;
        }
        switch (file_type) {
            case RTSP_URL_PLAY:
                url = CusKeywords.RTSP_PREFIX + DeviceFactory.getInstance().mDeviceIp + "/xxxx.mov";
                break;
            case HTTP_URL:
                url = CusKeywords.HTTP_PREFIX + DeviceFactory.getInstance().mDeviceIp;
                break;
        }
        return url;
    }

    /**
     * On success the done flag is set, and the raw reply is searched for the decimal command
     * numbers 3030 and 3031 to turn on the optional queries; an empty reply leaves both flags
     * unchanged. On failure the flag stays false, so the next load queries again, and loading
     * continues either way.
     */
    private void queryCmdsThenLoadSettings(final TimaRequest request, final ICallbackListener listener) {
        super.adap4QueryCmds(new TimaRequest(), new ICallbackListener() {

            @Override
            public void onSuccess(TimaResponse response) {
                TimaSettings.getInstance().mQueryCmdsDone = true;
                String reply = response.rawString;
                if (!TextUtils.isEmpty(reply)) {
                    TimaSettings.getInstance().mSupportNewMovieSize = reply.contains(String.valueOf(CusCommand.CMD_WIFIAPP_CMD_QUERY_MOVIE_SIZE));
                    TimaSettings.getInstance().mSupportNewMenuItem = reply.contains(String.valueOf(CusCommand.CMD_WIFIAPP_CMD_QUERY_MENUITEM));
                }
                loadAllSettingsAfterQuery(request, listener);
            }

            @Override
            public void onFailure(int error, String errorstr) {
                loadAllSettingsAfterQuery(request, listener);
            }
        });
    }

    /**
     * Any HTTP response code, even an error status, counts as reachable. Only an IOException,
     * including a malformed mLiveUrl2 or a connect that exceeds 5000 ms, gives false.
     */
    private boolean isHttpReachable() {
        boolean reachable = false;
        try {
            URL url = new URL(DeviceFactory.getInstance().mLiveUrl2);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.getResponseCode();
            connection.disconnect();
            reachable = true;
        } catch (IOException e) {
            e.printStackTrace();
            reachable = false;
        }
        return reachable;
    }

    /**
     * A TCP connect to port 554 on the device IP that completes within 5000 ms counts as
     * reachable; the socket is closed right after.
     */
    private boolean isRtspReachable() {
        boolean reachable = false;
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(DeviceFactory.getInstance().mDeviceIp, 554), 5000);
            socket.close();
            reachable = true;
        } catch (IOException e) {
            e.printStackTrace();
            reachable = false;
        }
        return reachable;
    }

    /**
     * Probes the stored preferred type first and falls back to the other one; with no stored
     * value, RTSP is preferred. For example, if RTSP is preferred but closed and HTTP answers,
     * false is stored and true is returned. The preference is written only on success, and each
     * probe can block for up to 5 s.
     */
    private boolean detectLiveStreamType(Context context) {
        PreferencesUtil preferencesUtil = PreferencesUtil.getInstance(context);
        boolean isRtsp = preferencesUtil.getBoolean("IS_RTSP_STREAMING", true);
        boolean success = false;
        if (isRtsp) {
            if (isRtspReachable()) {
                success = true;
            } else if (isHttpReachable()) {
                isRtsp = false;
                success = true;
            } else {
                success = false;
            }
        } else {
            if (isHttpReachable()) {
                isRtsp = false;
                success = true;
            } else if (isRtspReachable()) {
                isRtsp = true;
                success = true;
            } else {
                success = false;
            }
        }
        if (success) {
            preferencesUtil.putBoolean("IS_RTSP_STREAMING", isRtsp);
        }
        return success;
    }

    /**
     * Sends a live-view trigger whose param selects the mode: MODE_PHOTO is used to stop live view
     * and MODE_MOVIE to resume it.
     */
    private void triggerLiveViewWithParam(String param, ICallbackListener listener) {
        TimaRequest request = new TimaRequest();
        request.param = param;
        adap4TriggerLiveView(request, listener);
    }

    /**
     * The optional queries run with null listeners, using the support flags set by the query step,
     * before the base class loads all settings.
     */
    private void loadAllSettingsAfterQuery(TimaRequest request, ICallbackListener listener) {
        if (TimaSettings.getInstance().mSupportNewMovieSize)
            adap4QueryMovieSize(new TimaRequest(), null);
        if (TimaSettings.getInstance().mSupportNewMenuItem)
            adap4QueryMenuItem(new TimaRequest(), null);
        // get all after query cmds
        super.adap4GetAllSettings(request, listener);
    }
}
