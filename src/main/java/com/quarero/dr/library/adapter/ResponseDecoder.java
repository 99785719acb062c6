/*
 * Declares one decoding hook per device command, each receiving the original TimaRequest together
 * with the device's TimaResponse. isCmdSuccess is the only abstract member. Every res4 hook's
 * default body just calls it and discards its boolean, so a subclass that implements only
 * isCmdSuccess still has it invoked for every command. The hooks return void, so anything a
 * subclass reads from a response has to be written into the passed objects or stored elsewhere.
 */
package com.quarero.dr.library.adapter;

import com.quarero.dr.library.framework.request.TimaRequest;
import com.quarero.dr.library.framework.response.TimaResponse;

/**
 * 说明：Response解码器，将返回的Response解码，方便应用程序读取。<br>
 */
public abstract class ResponseDecoder {

    /**
     * Every subclass must implement this. It receives the request as well as the response, so it
     * can judge success per command, for instance by the request's cmd. Any side effect it
     * performs happens on every default hook call.
     */
    public abstract boolean isCmdSuccess(TimaRequest request, TimaResponse response);

    public void res4ExitPlay(TimaRequest request, TimaResponse response) {
        // The returned boolean is dropped. An override that needs the outcome has to call
        // isCmdSuccess itself, since calling super yields nothing.
        isCmdSuccess(request, response);
    }

    public void res4TakePicture(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4StartRecord(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4StopRecord(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetRecordStatus(TimaRequest request, TimaResponse response) {
        // Status-reading hooks such as this one inherit only the success call. No status value is
        // extracted unless a subclass overrides the hook.
        isCmdSuccess(request, response);
    }

    public void res4GetFWVersion(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetFileList(TimaRequest request, TimaResponse response) {
        // The same holds for the file list: the default reads nothing from the response beyond
        // what isCmdSuccess itself examines.
        isCmdSuccess(request, response);
    }

    public void res4GetDeviceInfo(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4QueryCmds(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4StartSession(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4StopSession(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4TriggerLiveView(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4QueryMenuItem(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4TriggerRawEnc(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4QueryMovieSize(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetSDCardStatus(TimaRequest request, TimaResponse response) {
        // The SD-card status reply is likewise left undecoded by the default; only isCmdSuccess
        // looks at it.
        isCmdSuccess(request, response);
    }

    public void res4GetWifiInfo(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetWifiName(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetWhiteBalance(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetPictureResolution(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetVideoResolution(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetWatermark(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetTVSystem(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetCameraCount(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SetUpsidedown(TimaRequest request, TimaResponse response) {
        // Setter hooks default to the same call as getters. A subclass can leave a setter
        // un-overridden if success is all it needs to know.
        isCmdSuccess(request, response);
    }

    public void res4SetGSensor(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SetMotionDetect(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SetSoundIndicator(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4ReconnectWifi(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4EnterMediaList(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4EnterPlay(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4LockFile(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4UnlockFile(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4DeleteFile(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SendHUDData(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SetLoopingVideo(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SetFlickerFrequency(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SetPowerSaving(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SetExposure(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SetWhiteBalance(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SetContrast(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SetDate(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SetTime(TimaRequest request, TimaResponse response) {
        // Time replies have their own hook, separate from res4SetDate above, mirroring the
        // separate req4SetDate and req4SetTime encoders.
        isCmdSuccess(request, response);
    }

    public void res4SetCamera(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetAllSettings(TimaRequest request, TimaResponse response) {
        // One hook for an all-settings reply, independent of the per-setting getter hooks around
        // it.
        isCmdSuccess(request, response);
    }

    public void res4RestoreFactory(TimaRequest request, TimaResponse response) {
        // Factory restore replies, like res4Format below, get no handling beyond the isCmdSuccess
        // call.
        isCmdSuccess(request, response);
    }

    public void res4SetWifiPassword(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SetWifiName(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SetMobileNetwork(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4Format(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SetPictureResolution(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SetVideoResolution(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SetWatermark(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SetTimeLapse(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SetTVSystem(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetPowerSaving(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetExposure(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetLoopingVideo(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SetParkingMode(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetGSensor(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetUpsidedown(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetMotionDetect(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetSoundIndicator(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetRecordMode(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetFlickerFrequency(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SetWDRState(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetWDRState(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetLiveUrl(TimaRequest request, TimaResponse response) {
        // The default extracts no URL, so nothing in this base class fills the live URL fields
        // that DeviceFactory holds.
        isCmdSuccess(request, response);
    }

    public void res4CheckDevice(TimaRequest request, TimaResponse response) {
        // The default tells its caller nothing about the device check, since the method is void
        // and the boolean from isCmdSuccess is discarded.
        isCmdSuccess(request, response);
    }

    public void res4SetGps(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4GetDeviceMode(TimaRequest request, TimaResponse response) {
        isCmdSuccess(request, response);
    }

    public void res4SetRecordMode(TimaRequest request, TimaResponse response) {
        // Record-mode replies are decoded here, separately from res4GetRecordMode, which only
        // reads the mode.
        isCmdSuccess(request, response);
    }

    public void res4SwitchDeviceMode(TimaRequest request, TimaResponse response) {
        // Both request and response are passed, so an override can learn what was asked for, such
        // as the request's param, without the response having to echo it.
        isCmdSuccess(request, response);
    }
}
