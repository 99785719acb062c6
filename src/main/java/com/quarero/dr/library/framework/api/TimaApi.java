package com.quarero.dr.library.framework.api;

import com.quarero.dr.library.adapter.DeviceFactory;
import com.quarero.dr.library.framework.ICallbackListener;
import com.quarero.dr.library.framework.request.TimaRequest;

/**
 * Singleton facade over the device adapter. Each call looks up the current adapter through
 * DeviceFactory at call time, so switching adapters affects later calls with no need to rebuild
 * this object.
 */
public class TimaApi {
    /**
     * Kinds of media URL a file can be addressed by: HTTP for download or playback, RTSP for live
     * play or playback.
     */
    public enum FILE_TYPE {HTTP_URL, HTTP_URL_PLAYBACK, RTSP_URL_PLAY, RTSP_URL_PALYBACK}

    private static TimaApi instance = null;

    private TimaApi() {
    }

    /**
     * In order to finish the operation, we must get the singleton instance of Api for example:<BR>
     * <TT>TimaApi.getTimaApi().startRecord(...<TT>
     */
    public static synchronized TimaApi getTimaApi() {
        if (null == instance) {
            instance = new TimaApi();
        }
        return instance;
    }

    /**
     * If objects been set, the request will check the reachability of device
     */
    public void checkDevice(TimaRequest req, ICallbackListener listener) {
        // Every method below follows the same pattern: it forwards the request and listener
        // unchanged to the matching adap4 method of the current adapter, and the result arrives
        // through the listener.
        DeviceFactory.getInstance().getAdapter().adap4CheckDevice(req, listener);
    }

    /**
     * If objects been set, the request will delete the selected file list in the device
     */
    public void deleteFile(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4DeleteFile(req, listener);
    }

    /**
     * If objects been set, this request will let the device enters media list mode.
     */

    public void enterMediaList(TimaRequest req, ICallbackListener listener){
        DeviceFactory.getInstance().getAdapter().adap4EnterMediaList(req, listener);
    }

    /**
     * Switches the device into playback.
     */
    public void enterPlay(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4EnterPlay(req, listener);
    }

    /**
     * Leaves the playback state entered by enterPlay.
     */
    public void exitPlay(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4ExitPlay(req, listener);
    }

    /**
     * If objects been set, the request will format the device
     */
    public void format(TimaRequest req, ICallbackListener listener) {
        // Formatting erases the device storage; TimaSettings keeps an mIsFormatDone flag for this
        // operation.
        DeviceFactory.getInstance().getAdapter().adap4Format(req, listener);
    }

    /**
     * If objects been set, the request will acquire current settings of device
     */
    public void getAllSettings(TimaRequest req, ICallbackListener listener) {
        // CusConnectService calls this during device initialization and sets
        // TimaSettings.mIsGetAllSettings from the callback.
        DeviceFactory.getInstance().getAdapter().adap4GetAllSettings(req, listener);
    }

    /**
     * If objects been set, the request will request the total number of camera's.
     */

    public void getCameraCount(TimaRequest req, ICallbackListener listener){
        DeviceFactory.getInstance().getAdapter().adap4GetCameraCount(req, listener);
    }

    /**
     * Requests device information such as model and version.
     */
    public void getDeviceInfo(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4GetDeviceInfo(req, listener);
    }

    /**
     * Reads the current device mode; switchDeviceMode changes it.
     */
    public void getDeviceMode(TimaRequest req, ICallbackListener listener){
        DeviceFactory.getInstance().getAdapter().adap4GetDeviceMode(req, listener);
    }

    public void getExposure(TimaRequest req, ICallbackListener listener){
        DeviceFactory.getInstance().getAdapter().adap4GetExposure(req, listener);
    }

    /**
     * If objects been set, the request will acquire current firmware version of device
     */
    public void getFWVersion(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4GetFWVersion(req, listener);
    }

    /**
     * If objects been set, the request will acquire the list of video files in the device
     */
    public void getFileList(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4GetFileList(req, listener);
    }

    public void getFlickerFrequency(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4GetFlickerFrequency(req, listener);
    }

    /**
     * If objects been set, the request will acquire the setting of G-Sensor in device
     */
    public void getGSensor(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4GetGSensor(req, listener);
    }

    /**
     * If objects been set, the request will acquire the live stream url of device
     */
    public void getLiveUrl(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4GetLiveUrl(req, listener);
    }

    public void getLoopingVideo(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4GetLoopingVideo(req, listener);
    }

    public void getMotionDetect(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4GetMotionDetect(req, listener);
    }

    public void getPictureResolution(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4GetPictureResolution(req, listener);
    }

    public void getPowerSaving(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4GetPowerSaving(req, listener);
    }

    /**
     * Reads whether the device is currently recording.
     */
    public void getRecordStatus(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4GetRecordStatus(req, listener);
    }

    /**
     * Reads the SD card state; TimaSettings keeps an mSDCardReady flag for it.
     */
    public void getSDCardStatus(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4GetSDCardStatus(req, listener);
    }

    public void getSoundIndicator(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4GetSoundIndicator(req, listener);
    }

    public void getTVSystem(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4GetTVSystem(req, listener);
    }

    public void getUpsidedown(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4GetUpsidedown(req, listener);
    }

    /**
     * if objects been set, the request will acquire video's resolution.
     */
    public void getVideoResolution(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4GetVideoResolution(req, listener);
    }

    public void getWDRState(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4GetWDRState(req, listener);
    }

    public void getWatermark(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4GetWatermark(req, listener);
    }

    public void getWhiteBalance(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4GetWhiteBalance(req, listener);
    }

    /**
     * If objects been set, the request will get the setting of WIFI in device
     */
    public void getWifiInfo(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4GetWifiInfo(req, listener);
    }

    /**
     * If objects been set, the request will get the SSID of WIFI in device
     */
    public void getWifiName(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4GetWifiName(req, listener);
    }

    /**
     * If objects been set, the request will lock the selected video files
     */

    public void lockFile(TimaRequest req, ICallbackListener listener){
        DeviceFactory.getInstance().getAdapter().adap4LockFile(req, listener);
    }

    /**
     * reconnect the wifi
     */
    public void reconnectWifi(TimaRequest timaRequest, ICallbackListener callback) {
        // Asks the device adapter to re-establish the Wi-Fi link.
        DeviceFactory.getInstance().getAdapter().adap4ReconnectWifi(timaRequest, callback);
    }

    /**
     * Restore all device settings to factory defaults.
     */
    public void restoreFactory(TimaRequest req, ICallbackListener listener) {
        // Resets every setting on the device, so values cached in TimaSettings may need to be
        // fetched again.
        DeviceFactory.getInstance().getAdapter().adap4RestoreFactory(req, listener);
    }

    /**
     * If objects been set, the request will send the basic HUD data to device
     */
    public void sendHUDData(TimaRequest req, ICallbackListener listener) {
        // Sends basic head-up display data to the device.
        DeviceFactory.getInstance().getAdapter().adap4SendHUDData(req, listener);
    }

    /**
     * Selects the active camera view; TimaSettings keeps mIsFrontCamera and mSwitchCamera for it.
     */
    public void setCamera(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4SetCamera(req, listener);
    }

    public void setContrast(TimaRequest req, ICallbackListener listener){
        DeviceFactory.getInstance().getAdapter().adap4SetContrast(req, listener);
    }

    public void setExposure(TimaRequest req, ICallbackListener listener){
        DeviceFactory.getInstance().getAdapter().adap4SetExposure(req, listener);
    }

    public void setFlickerFrequency(TimaRequest req, ICallbackListener listener){
        DeviceFactory.getInstance().getAdapter().adap4SetFlickerFrequency(req, listener);
    }

    /**
     * If objects been set, the request will set the settings of G-Sensor in device
     */
    public void setGSensor(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4SetGSensor(req, listener);
    }

    /**
     * Changes the GPS setting on the device.
     */
    public void setGps(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4SetGps(req, listener);
    }

    public void setLoopingVideo(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4SetLoopingVideo(req, listener);
    }

    /**
     * Changes the mobile network setting on the device.
     */
    public void setMobileNetwork(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4SetMobileNetwork(req, listener);
    }

    public void setMotionDetect(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4SetMotionDetect(req, listener);
    }

    /**
     * Changes the parking mode setting on the device.
     */
    public void setParkingMode(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4SetParkingMode(req, listener);
    }

    public void setPictureResolution(TimaRequest req, ICallbackListener listener){
        DeviceFactory.getInstance().getAdapter().adap4SetPictureResolution(req, listener);
    }

    public void setPowerSaving(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4SetPowerSaving(req, listener);
    }

    /**
     * Changes the recording mode setting on the device.
     */
    public void setRecordMode(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4SetRecordMode(req, listener);
    }

    public void setSoundIndicator(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4SetSoundIndicator(req, listener);
    }

    public void setTVSystem(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4SetTVSystem(req, listener);
    }

    /**
     * access the device time settings
     */
    public void setTime(TimaRequest timaRequest, ICallbackListener callback) {
        // Sets the device clock from the values in the request.
        DeviceFactory.getInstance().getAdapter().adap4SetTime(timaRequest, callback);
    }

    /**
     * Changes the time-lapse setting on the device.
     */
    public void setTimeLapse(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4SetTimeLapse(req, listener);
    }

    public void setUpsidedown(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4SetUpsidedown(req, listener);
    }

    /**
     * If objects been set, the request will set the settings of resolution in device
     */
    public void setVideoResolution(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4SetVideoResolution(req, listener);
    }

    public void setWDRState(TimaRequest req, ICallbackListener listener){
        DeviceFactory.getInstance().getAdapter().adap4SetWDRState(req, listener);
    }

    public void setWatermark(TimaRequest req, ICallbackListener listener){
        DeviceFactory.getInstance().getAdapter().adap4SetWatermark(req, listener);
    }

    public void setWhiteBalance(TimaRequest req, ICallbackListener listener){
        DeviceFactory.getInstance().getAdapter().adap4SetWhiteBalance(req, listener);
    }

    /**
     * If objects been set,the request will set the SSID of WIFIs in device
     */
    public void setWifiName(TimaRequest req, ICallbackListener listener) {
        // Changing the SSID can drop the current Wi-Fi link to the device.
        DeviceFactory.getInstance().getAdapter().adap4SetWifiName(req, listener);
    }

    /**
     * If objects been set, the request will set the password of WIFI in device
     */
    public void setWifiPassword(TimaRequest req, ICallbackListener listener) {
        // Changing the password can drop the current Wi-Fi link to the device.
        DeviceFactory.getInstance().getAdapter().adap4SetWifiPassword(req, listener);
    }

    /**
     * If objects been set, this request will trigger device recording
     */
    public void startRecord(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4StartRecord(req, listener);
    }

    /**
     * to start a new connect session with device
     */
    public void startSession(TimaRequest req, ICallbackListener listener) {
        // Opens a connect session with the device; stopSession closes it.
        DeviceFactory.getInstance().getAdapter().adap4StartSession(req, listener);
    }

    /**
     * If objects been set, this request will stop device recording
     */
    public void stopRecord(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4StopRecord(req, listener);
    }

    /**
     * to stop the connect session with device
     */
    public void stopSession(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4StopSession(req, listener);
    }

    /**
     * Switches the device mode; getDeviceMode reads the result.
     */
    public void switchDeviceMode(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4SwitchDeviceMode(req, listener);
    }

    /**
     * If objects been set, this request will let the device take a picture.
     */

    public void takePicture(TimaRequest req, ICallbackListener listener){
        DeviceFactory.getInstance().getAdapter().adap4TakePicture(req, listener);
    }

    /**
     * Forwards a raw encode trigger to the adapter.
     */
    public void triggerRawEnc(TimaRequest req, ICallbackListener listener){
        DeviceFactory.getInstance().getAdapter().adap4TriggerRawEnc(req, listener);
    }


    /**
     * If objects been set, the request will unlock the selected video files
     */
    public void unlockFile(TimaRequest req, ICallbackListener listener) {
        DeviceFactory.getInstance().getAdapter().adap4UnlockFile(req, listener);
    }

}
