/*
 * Holds the last known device settings and state flags in one lazily created instance shared by
 * the whole process. Callers read and write the fields directly, and CusConnectService.initDevice
 * sets mIsGetAllSettings. The string settings stay null until they are filled, while the flags and
 * numbers start at the values declared here.
 */
package com.quarero.dr.library.framework.api;

import com.quarero.dr.eyes.setting.config.DynamicConfig;
import com.quarero.dr.library.adapter.custom.protocol.CusKeywords;

public class TimaSettings {
	private static TimaSettings instance = null;

	public String mDeviceMode;
	public String mEventPath;
	public String mImageRes;
	public String mMobileNetwork;
	public String mGSensor;
	public String mVideoRes;
	public String mPhotoPath;
	public String mVideoPath;
	public String mModel;
	public String mVersion;
	public String mWifiSSID;
	public String mWifiPSW;
	public String mLoopingVideo;
	public String mUpsidedown;
	public String mDeviceId;
	public int mToken;
	public boolean mIsRecording = false;
	public boolean mSDCardReady = false;
	public boolean mIsConnected = false;
	public boolean mIsFrontCamera = true;
	/**
	 * Starts at the CusKeywords.SwitchCamera constant shown, so the field holds a value before the
	 * device reports one.
	 */
	public int mSwitchCamera = CusKeywords.SwitchCamera.PIP_STYLE_1T1F;
	/**
	 * Set true when the all-settings fetch in CusConnectService.initDevice ends, whether it
	 * succeeded or failed.
	 */
	public boolean mIsGetAllSettings = false;

	public boolean mIsFormatDone = false;
	public boolean mIsMultiCam = false;	
	public boolean mQueryCmdsDone = false;

	public boolean mSupportNewMovieSize = false;
	public boolean mSupportNewMenuItem = false;
	/**
	 * Built together with the instance, so unlike the string fields it is not null at the start.
	 */
	public DynamicConfig mDynamicConfig = new DynamicConfig();

	public String mTimeLapse;
	public String mSoundIndicator;
	public String mPowerSaving;
	public String mParkingMode;
	public String mMotionDetect;
	public String mEV; //exposure value
	public String mWDR;
	public String mAWB; //auto white balance
	public String mTVSystem;
	public String mContrast;
	public String mGps;
	public String mRecordMode;
	public String mWatermark;
	public String mFlicker;//Flicker Frequency


	private TimaSettings() {
	}

	/**
	 * get common settings. Here is the singleton mode.
	 */
	public static synchronized TimaSettings getInstance() {
		// Because the method is synchronized, concurrent first calls create only one instance, and
		// every later call returns that same object.
		if (null == instance) {
			instance = new TimaSettings();
		}
		return instance;
	}

}
