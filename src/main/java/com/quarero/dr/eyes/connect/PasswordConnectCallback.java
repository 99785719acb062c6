/*
 * Password-dialog callback that asks Connector to join one scan result with the submitted
 * password, toasts whether that request was accepted, then has the activity reload its list.
 */
package com.quarero.dr.eyes.connect;

import android.net.wifi.ScanResult;

import com.quarero.dr.eyes.R;
import com.quarero.dr.utils.ToastUtil;

class PasswordConnectCallback extends WifiActivity.PasswordDialogCallback {
    final WifiActivity activity;
    final ScanResult scanResult;

    PasswordConnectCallback(WifiActivity activity, ScanResult scanResult){
        // PasswordDialogCallback is a non-static inner class of WifiActivity, so its constructor
        // must be given an enclosing WifiActivity instance this way.
        activity.super();
        this.activity = activity;
        this.scanResult = scanResult;
    }

    @Override
    public void onSubmit(String password) {
        if(Connector.connectWifi(activity.wifiManager, scanResult, password)){
            ToastUtil.showToast(activity, activity.getString(R.string.connecting_please_wait));
        }else {
            ToastUtil.showToast(activity, activity.getString(R.string.connecting_failed));
        }
        activity.loadScanResults();
    }
}
