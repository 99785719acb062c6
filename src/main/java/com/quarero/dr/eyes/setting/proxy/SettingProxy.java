/*
 * Turns setting changes and camera actions into TimaRequest objects, each holding a fixed numeric
 * command code in cmd and an optional string in param. Each request goes, with the caller's
 * ICallbackListener, to the matching method of the object returned by TimaApi.getTimaApi(). Most
 * setters build their request through createRequest, which first calls preCallAPI on the
 * SettingProxyListener given to the constructor. The mode-switch, record, record-status and Wi-Fi
 * reconnect methods build the request inline and skip that hook. Every call creates a fresh
 * request, and the only state kept is the application, its context and the proxy listener set at
 * construction.
 */
package com.quarero.dr.eyes.setting.proxy;

import android.app.Application;
import android.content.Context;

import com.quarero.dr.library.adapter.custom.protocol.CusKeywords;
import com.quarero.dr.library.framework.ICallbackListener;
import com.quarero.dr.library.framework.api.TimaApi;
import com.quarero.dr.library.framework.request.TimaRequest;

/**
 * 设备代理类
 * 
 */
public class SettingProxy {

	private static final String fileName = "SettingProxy.java";
	public Context mContext = null;
	public Application mApplication = null;

	private static SettingProxy instance = null;

	/**
	 * Hook that createRequest notifies before it builds a request. Inside the public methods,
	 * their ICallbackListener parameter is also named listener and hides this field, so only
	 * createRequest reaches it.
	 */
	private SettingProxyListener listener;

	public SettingProxy(Application application, SettingProxyListener listener) {
		mApplication = application;
		this.listener = listener;


		// Throws NullPointerException if application is null, so a proxy cannot be built without
		// one. The application context is kept for the proxy's whole lifetime.
		mContext = mApplication.getApplicationContext();
	}

	/**
	 * Shared builder for the setter methods. It calls preCallAPI before the request exists, so the
	 * hook has already run when the TimaApi call is made, whatever that call then does. If the
	 * constructor was given a null listener, every method that uses this builder throws
	 * NullPointerException. Example: setContrast("1", cb) yields a request with cmd 350 and param
	 * "1".
	 */
	private TimaRequest createRequest(int cmd, String param) {
		listener.preCallAPI();
		TimaRequest req = new TimaRequest();
		req.cmd = cmd;
		req.param = param;
		return req;
	}

	/**
	 * 切换到回放模式
	 */
	public void switchModePlayback(ICallbackListener listener) {
		// Built inline rather than through createRequest, so preCallAPI is not invoked for mode
		// switches; the record and reconnect methods below do the same. The three mode methods all
		// call switchDeviceMode and differ only in the CusKeywords constant and the command code.
		TimaRequest req = new TimaRequest();
		req.param = CusKeywords.MODE_PLAYBACK;
		req.cmd = 349;
		TimaApi.getTimaApi().switchDeviceMode(req, listener);
	}

	/**
	 * 切换到录像模式
	 */
	public void switchModeMovie(ICallbackListener listener) {
		TimaRequest req = new TimaRequest();
		req.param = CusKeywords.MODE_MOVIE;
		req.cmd = 348;
		TimaApi.getTimaApi().switchDeviceMode(req, listener);
	}

	/**
	 * 切换到拍照模式
	 */
	public void switchModePhoto(ICallbackListener listener) {
		TimaRequest req = new TimaRequest();
		req.param = CusKeywords.MODE_PHOTO;
		req.cmd = 347;
		TimaApi.getTimaApi().switchDeviceMode(req, listener);
	}

	/**
	 * 开始摄影
	 */
	public void startRecord(ICallbackListener listener) {
		TimaRequest req = new TimaRequest();
		// The parameter is fixed at "0" here and at "1" in stopRecord; the caller cannot supply a
		// value.
		req.param = "0";
		req.cmd = 101;
		TimaApi.getTimaApi().startRecord(req, listener);
	}

	/**
	 * 停止摄影
	 */
	public void stopRecord(ICallbackListener listener) {
		TimaRequest req = new TimaRequest();
		req.param = "1";
		req.cmd = 102;
		TimaApi.getTimaApi().stopRecord(req, listener);
	}

	/**
	 * 摄影状态
	 */
	public void getRecordStatus(ICallbackListener listener) {
		TimaRequest req = new TimaRequest();
		// No param is assigned, so the request carries whatever default TimaRequest gives that
		// field; reconnectWifi does the same.
		req.cmd = 104;
		TimaApi.getTimaApi().getRecordStatus(req, listener);
	}

	/**
	 * 重新连接Wi-Fi
	 */
	public void reconnectWifi(ICallbackListener listener) {
		TimaRequest req = new TimaRequest();
		req.cmd = 346;
		TimaApi.getTimaApi().reconnectWifi(req, listener);
	}

	/**
	 * 设置视频分辨率
	 */
	public void setVideoResolution(String param, ICallbackListener listener) {
		// param is passed through unchanged, with no validation or formatting in this class. The
		// caller must supply the string form that command 301 expects.
		TimaRequest req = createRequest(301, param);
		TimaApi.getTimaApi().setVideoResolution(req, listener);
	}

	/**
	 * 設定照片分辨率
	 */
	public void setPhotoResolution(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(315, param);
		TimaApi.getTimaApi().setPictureResolution(req, listener);
	}

	/**
	 * 設定移动偵測
	 */
	public void setMotionDetect(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(317, param);
		TimaApi.getTimaApi().setMotionDetect(req, listener);
	}

	/**
	 * 設定提示音
	 */
	public void setSoundIndicator(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(303, param);
		TimaApi.getTimaApi().setSoundIndicator(req, listener);
	}

	/**
	 * 設定電源頻率
	 */
	public void setFlickerFrequency(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(319, param);
		TimaApi.getTimaApi().setFlickerFrequency(req, listener);
	}

	/**
	 * 設置省電模式
	 */
	public void setPowerSaving(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(325, param);
		TimaApi.getTimaApi().setPowerSaving(req, listener);
	}

	/**
	 * 設定回捲
	 */
	public void setLoopingVideo(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(323, param);
		TimaApi.getTimaApi().setLoopingVideo(req, listener);
	}

	/**
	 * 曝光補正
	 */
	public void setExposure(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(321, param);
		TimaApi.getTimaApi().setExposure(req, listener);
	}

	/**
	 * 設定白平衡
	 */
	public void setWhiteBalance(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(329, param);
		TimaApi.getTimaApi().setWhiteBalance(req, listener);
	}

	/**
	 * 設定對比度
	 */
	public void setContrast(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(350, param);
		TimaApi.getTimaApi().setContrast(req, listener);
	}

	/**
	 * 時間
	 */
	public void setDeviceTime(String param, ICallbackListener listener) {
		// Exposed here as setDeviceTime but sent through TimaApi.setTime with command 309. The
		// time string goes through exactly as the caller formatted it.
		TimaRequest req = createRequest(309, param);
		TimaApi.getTimaApi().setTime(req, listener);
	}


	/**
	 * 設置Wifi密碼
	 */
	public void setWifiPwd(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(342, param);
		TimaApi.getTimaApi().setWifiPassword(req, listener);
	}

	/**
	 * 設置Wi-Fi SSID
	 */
	public void setWifiSSID(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(341, param);
		TimaApi.getTimaApi().setWifiName(req, listener);
	}

	/**
	 * 恢復出廠
	 */
	public void setFactoryReset(String param, ICallbackListener listener) {
		// Factory reset, and the format below, take the same preCallAPI path as ordinary setters;
		// this class adds no confirmation step.
		TimaRequest req = createRequest(339, param);
		TimaApi.getTimaApi().restoreFactory(req, listener);
	}

	/**
	 * 格式化记忆卡
	 */
	public void setFormat(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(338, param);
		TimaApi.getTimaApi().format(req, listener);
	}

	/**
	 * 倒装
	 */
	public void setUpsidedown(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(331, param);
		TimaApi.getTimaApi().setUpsidedown(req, listener);
	}

	/**
	 * 设置GSENSOR
	 */
	public void setGSensor(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(333, param);
		TimaApi.getTimaApi().setGSensor(req, listener);
	}

	/**
	 * 设置移动观察
	 */
	public void setMoveObserve(String param, ICallbackListener listener) {
		// Builds exactly the same request as setMotionDetect, command 317 sent through
		// TimaApi.setMotionDetect, so the two methods are interchangeable.
		TimaRequest req = createRequest(317, param);
		TimaApi.getTimaApi().setMotionDetect(req, listener);
	}

	/**
	 * 停车模式
	 */
	public void setParkingMode(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(335, param);
		TimaApi.getTimaApi().setParkingMode(req, listener);
	}

	/**
	 * 记录模式
	 */
	public void setRecorderMode(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(337, param);
		TimaApi.getTimaApi().setRecordMode(req, listener);
	}

	/**
	 * 自动记录
	 */
	public void setAutoRecord(String param, ICallbackListener listener) {
		// Builds the same request as setRecorderMode, command 337 sent through
		// TimaApi.setRecordMode. The two differ only in the param the caller passes.
		TimaRequest req = createRequest(337, param);
		TimaApi.getTimaApi().setRecordMode(req, listener);
	}

	/**
	 * 设置GPS
	 */
	public void setGPS(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(351, param);
		TimaApi.getTimaApi().setGps(req, listener);
	}

	/**
	 * 3G/4 G 是否打开
	 */
	public void setMobileNetwork(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(352, param);
		TimaApi.getTimaApi().setMobileNetwork(req, listener);
	}

	/**
	 * DR视频 水印
	 */
	public void setWatermark(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(345, param);
		TimaApi.getTimaApi().setWatermark(req, listener);
	}

	/**
	 * 延时摄影
	 */
	public void setTimeLapse(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(354, param);
		TimaApi.getTimaApi().setTimeLapse(req, listener);
	}

	/**
	 * WDR
	 */
	public void setWDR(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(344, param);
		TimaApi.getTimaApi().setWDRState(req, listener);
	}

	/**
	 * TV制式
	 */
	public void setTVSystem(String param, ICallbackListener listener) {
		TimaRequest req = createRequest(327, param);
		TimaApi.getTimaApi().setTVSystem(req, listener);
	}
}
