/*
 * Declares one encoding hook per device command. Each hook takes a TimaRequest, which carries a
 * command code in cmd and a value in param, and returns an Object in whatever form the device
 * transport sends. The class is abstract, yet every hook has a body that returns null. A subclass
 * therefore overrides only the commands its device supports and inherits null for the rest. No
 * hook calls another, and the class keeps no state.
 */
package com.quarero.dr.library.adapter;

import com.quarero.dr.library.framework.request.TimaRequest;

/**
 * 说明：Request编码器，将Request编码为待发送的相应结构<br>
 */
public abstract class RequestEncoder {

    /**
     * Null default for a command the device does not encode. The return type is Object, so a
     * subclass may return any wire form, and whoever consumes the result must know which type to
     * expect.
     */
    public Object req4ExitPlay(TimaRequest request) {
        return null;
    }

    public Object req4TakePicture(TimaRequest request) {
        return null;
    }

    public Object req4StartRecord(TimaRequest request) {
        return null;
    }

    public Object req4StopRecord(TimaRequest request) {
        return null;
    }

    /**
     * Getter hooks such as this one are independent of the matching setter hooks. Overriding
     * req4SetX leaves req4GetX returning null until it is overridden too.
     */
    public Object req4GetRecordStatus(TimaRequest request) {
        return null;
    }

    public Object req4GetFWVersion(TimaRequest request) {
        return null;
    }

    public Object req4GetFileList(TimaRequest request) {
        return null;
    }

    public Object req4GetDeviceInfo(TimaRequest request) {
        return null;
    }

    public Object req4QueryCmds(TimaRequest request) {
        return null;
    }

    public Object req4StartSession(TimaRequest request) {
        return null;
    }

    public Object req4StopSession(TimaRequest request) {
        return null;
    }

    public Object req4TriggerLiveView(TimaRequest request) {
        return null;
    }

    public Object req4QueryMenuItem(TimaRequest request) {
        return null;
    }

    public Object req4TriggerRawEnc(TimaRequest request) {
        return null;
    }

    public Object req4QueryMovieSize(TimaRequest request) {
        return null;
    }

    public Object req4GetSDCardStatus(TimaRequest request) {
        return null;
    }

    /**
     * 获取Wi-Fi信息
     */
    public Object req4GetWifiInfo(TimaRequest request) {
        // Wi-Fi info and Wi-Fi name have separate hooks; overriding one leaves the other at its
        // null default.
        return null;
    }

    public Object req4GetWifiName(TimaRequest request) {
        return null;
    }

    public Object req4GetWhiteBalance(TimaRequest request) {
        return null;
    }

    public Object req4GetPictureResolution(TimaRequest request) {
        return null;
    }

    public Object req4GetVideoResolution(TimaRequest request) {
        return null;
    }

    public Object req4GetWatermark(TimaRequest request) {
        return null;
    }

    public Object req4GetTVSystem(TimaRequest request) {
        return null;
    }


    public Object req4GetCameraCount(TimaRequest request) {
        // Camera count has its own hook, separate from req4SetCamera further down.
        return null;
    }

    public Object req4SetUpsidedown(TimaRequest request) {
        return null;
    }

    public Object req4SetGSensor(TimaRequest request) {
        return null;
    }

    public Object req4SetMotionDetect(TimaRequest request) {
        return null;
    }

    public Object req4SetSoundIndicator(TimaRequest request) {
        return null;
    }

    public Object req4ReconnectWifi(TimaRequest request) {
        return null;
    }

    public Object req4EnterMediaList(TimaRequest request) {
        return null;
    }

    public Object req4EnterPlay(TimaRequest request) {
        return null;
    }

    public Object req4LockFile(TimaRequest request) {
        return null;
    }

    public Object req4UnlockFile(TimaRequest request) {
        return null;
    }

    public Object req4DeleteFile(TimaRequest request) {
        return null;
    }

    public Object req4SendHUDData(TimaRequest request) {
        return null;
    }

    public Object req4SetLoopingVideo(TimaRequest request) {
        return null;
    }

    public Object req4SetFlickerFrequency(TimaRequest request) {
        return null;
    }

    public Object req4SetPowerSaving(TimaRequest request) {
        return null;
    }

    public Object req4SetExposure(TimaRequest request) {
        return null;
    }

    /**
     * 设置白平衡
     */
    public Object req4SetWhiteBalance(TimaRequest request) {
        return null;
    }

    public Object req4SetContrast(TimaRequest request) {
        return null;
    }

    public Object req4SetDate(TimaRequest request) {
        // Separate from req4SetTime below; a subclass that overrides only one of them leaves the
        // other returning null.
        return null;
    }

    public Object req4SetTime(TimaRequest request) {
        return null;
    }

    public Object req4SetCamera(TimaRequest request) {
        return null;
    }

    public Object req4GetAllSettings(TimaRequest request) {
        // A single hook for reading every setting in one request. It is independent of the
        // per-setting getters, which keep their null defaults unless they are overridden as well.
        return null;
    }

    public Object req4RestoreFactory(TimaRequest request) {
        // Factory restore, and req4Format below, get no special handling at this level; any
        // confirmation or extra field is up to the override.
        return null;
    }

    public Object req4SetWifiPassword(TimaRequest request) {
        return null;
    }

    public Object req4SetWifiName(TimaRequest request) {
        return null;
    }

    public Object req4SetMobileNetwork(TimaRequest request) {
        return null;
    }

    public Object req4Format(TimaRequest request) {
        return null;
    }

    public Object req4SetPictureResolution(TimaRequest request) {
        return null;
    }

    public Object req4SetVideoResolution(TimaRequest request) {
        return null;
    }

    public Object req4SetWatermark(TimaRequest request) {
        return null;
    }

    /**
     * 设置延时拍摄
     */
    public Object req4SetTimeLapse(TimaRequest request) {
        return null;
    }

    public Object req4SetTVSystem(TimaRequest request) {
        return null;
    }

    /**
     * 获取省电设置
     */
    public Object req4GetPowerSaving(TimaRequest request) {
        return null;
    }

    public Object req4GetExposure(TimaRequest request) {
        return null;
    }

    public Object req4GetLoopingVideo(TimaRequest request) {
        return null;
    }

    public Object req4SetParkingMode(TimaRequest request) {
        return null;
    }

    public Object req4GetGSensor(TimaRequest request) {
        return null;
    }

    public Object req4GetUpsidedown(TimaRequest request) {
        return null;
    }

    public Object req4GetMotionDetect(TimaRequest request) {
        return null;
    }

    public Object req4GetSoundIndicator(TimaRequest request) {
        return null;
    }

    public Object req4GetRecordMode(TimaRequest request) {
        return null;
    }

    public Object req4GetDeviceMode(TimaRequest request) {
        return null;
    }

    public Object req4SetRecordMode(TimaRequest request) {
        return null;
    }

    /**
     * 获取电源频率
     */
    public Object req4GetFlickerFrequency(TimaRequest request) {
        return null;
    }

    public Object req4SetWDRState(TimaRequest request) {
        // WDR set and get are a separate pair of hooks, each returning null until overridden.
        return null;
    }

    public Object req4GetWDRState(TimaRequest request) {
        return null;
    }

    public Object req4GetLiveUrl(TimaRequest request) {
        return null;
    }

    /**
     * The device check has no default encoding either; a subclass that leaves it alone returns
     * null here like every other unsupported command.
     */
    public Object req4CheckDevice(TimaRequest request) {
        return null;
    }

    public Object req4SetGps(TimaRequest request) {
        return null;
    }

    public Object req4SwitchDeviceMode(TimaRequest request) {
        // Nothing here derives a mode command from request.param, so mode switching works only
        // through an override of this hook.
        return null;
    }
}
