/*
 * Process-wide singleton that creates one CusAdapter as its Adapter and one HttpEngine as its
 * Engine on first request and then reuses them. It holds the device address and the live-stream
 * URLs as public mutable fields that callers set and read. getHttpPrefix and getConnectIntent
 * build fresh values on each call.
 */
package com.quarero.dr.library.adapter;

import android.content.Context;
import android.content.Intent;

import com.quarero.dr.library.adapter.custom.CusAdapter;
import com.quarero.dr.library.connect.custom.CusConnectService;
import com.quarero.dr.library.network.Engine;
import com.quarero.dr.library.network.HttpEngine;

public class DeviceFactory {
    private static DeviceFactory instance = null;

    private Adapter adapter = null;
    private Engine engine = null;
    public String mDeviceIp = "192.168.1.254";
    public int mDevicePort = 0;
    /**
     * 直播地址
     */
    public String mLiveUrl = "";
    /**
     * 第二直播地址
     */
    public String mLiveUrl2 = "";

    private DeviceFactory() {
    }

    public static synchronized DeviceFactory getInstance() {
        if (instance == null) {
            instance = new DeviceFactory();
        }
        return instance;
    }

    public Adapter getAdapter() {
        if (adapter == null) {
            adapter = new CusAdapter();
        }
        return adapter;
    }

    public Engine getEngine() {
        if (engine == null) {
            engine = new HttpEngine();
        }
        return engine;
    }

    public String getHttpPrefix() {
        return "http://" + mDeviceIp;
    }

    public Intent getConnectIntent(Context context) {
        return new Intent(context, CusConnectService.class);
    }

}
