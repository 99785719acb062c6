package com.quarero.dr.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.quarero.dr.eyes.connect.Connector;
import com.quarero.helper.App;

import java.util.List;

/**
 * Wi-Fi state of the phone, read through the application's WifiManager and ConnectivityManager.
 * SSIDs are returned without their quotes.
 */
public class WifiUtils {
    private static WifiUtils instance = null;
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;

    private WifiUtils(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Created lazily from App.app, which must be set before the first call. Synchronized so that
     * two threads cannot create two instances.
     */
    public static synchronized WifiUtils getInstance() {
        if (instance == null) {
            instance = new WifiUtils(App.app);
        }
        return instance;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public boolean openWifi() {
        return wifiManager.setWifiEnabled(true);
    }

    /**
     * True when the active network is a connected Wi-Fi network.
     */
    public boolean isWifiConnected() {
        // A Wi-Fi link that is up but is not the active network gives false.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * SSID of the current connection, or null when there is none.
     */
    public String getSSID() {
        WifiInfo info = wifiManager.getConnectionInfo();
        // WifiManager reports UNKNOWN_SSID when there is no connection or the SSID may not be
        // read. Both cases give null here.
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return null;
        }
        return Connector.removeQuotedString(info.getSSID());
    }

    /**
     * SSID of a configured network, or null when no network has that id (e.g. -1).
     */
    public String getSSID(int networkId) {
        WifiConfiguration config = getConfiguration(networkId);
        return config == null ? null : Connector.removeQuotedString(config.SSID);
    }

    public int getNetworkId() {
        WifiInfo info = wifiManager.getConnectionInfo();
        // -1 is also what WifiManager reports when there is no current network.
        return info == null ? -1 : info.getNetworkId();
    }

    public boolean isNetworkIdExists(int networkId) {
        return getConfiguration(networkId) != null;
    }

    /**
     * Joins the configured network with this id, leaving the others enabled.
     */
    public boolean enableWifi(int networkId) {
        return wifiManager.enableNetwork(networkId, true);
    }

    public boolean disableWifi(int networkId) {
        return wifiManager.disableNetwork(networkId);
    }

    /**
     * Dotted IPv4 address of the Wi-Fi link, or null without one.
     */
    public String getWifiIP() {
        WifiInfo info = wifiManager.getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        // 0 means no address has been assigned. For example, 0x0100A8C0 gives 192.168.0.1. The &
        // 0xff removes the sign that >> carries down, so bytes above 127 still print correctly.
        if (ip == 0) {
            return null;
        }
        // The address is stored with its first byte lowest.
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    /**
     * Linear search over the saved networks. Returns null when the list is unavailable or no id
     * matches.
     */
    private WifiConfiguration getConfiguration(int networkId) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (config.networkId == networkId) {
                    return config;
                }
            }
        }
        return null;
    }
}
