package com.quarero.dr.eyes.connect;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Joins, leaves and forgets Wi-Fi networks through WifiManager.
 */
public class Connector {
    /**
     * Security classes of a scanned network, as returned by getSecurity.
     */
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;

    /**
     * Strips the quotes that WifiManager puts around an SSID; null stays null.
     */
    public static String removeQuotedString(String string) {
        // The length test leaves a lone quote as it is. For example, "\"Cam\"" becomes "Cam".
        if (string != null && string.length() > 1 && string.startsWith("\"") && string.endsWith("\"")) {
            return string.substring(1, string.length() - 1);
        }
        return string;
    }

    /**
     * Tested in the order WEP, PSK, EAP, so a network listing both PSK and EAP counts as PSK. Null
     * or unmatched capabilities count as open.
     */
    public static int getSecurity(ScanResult result) {
        String capabilities = result.capabilities == null ? "" : result.capabilities;
        if (capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (capabilities.contains("PSK")) {
            return SECURITY_PSK;
        } else if (capabilities.contains("EAP")) {
            return SECURITY_EAP;
        }
        return SECURITY_NONE;
    }

    /**
     * The scanned SSID has no quotes, so the saved one is stripped before comparing.
     */
    public static boolean isSameWifi(WifiConfiguration config, ScanResult result) {
        return result.SSID != null && result.SSID.equals(removeQuotedString(config.SSID));
    }

    /**
     * The saved configuration of the scanned network, or null.
     */
    public static WifiConfiguration getWifiConfiguration(WifiManager wifiManager, ScanResult result) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (isSameWifi(config, result)) {
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * Reuses the saved configuration, or adds one with the password (null for an open network),
     * then joins it. True when WifiManager accepted the request; progress arrives as broadcasts.
     */
    public static boolean connectWifi(WifiManager wifiManager, ScanResult result, String password) {
        WifiConfiguration config = getWifiConfiguration(wifiManager, result);
        int networkId;
        // A saved configuration is reused only when no password is given. With a password, a new
        // configuration is always added.
        if (config != null && password == null) {
            networkId = config.networkId;
        } else {
            config = new WifiConfiguration();
            // WifiManager expects the SSID inside quotes.
            config.SSID = "\"" + result.SSID + "\"";
            switch (getSecurity(result)) {
                case SECURITY_WEP:
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                    config.wepKeys[0] = "\"" + password + "\"";
                    config.wepTxKeyIndex = 0;
                    break;
                case SECURITY_PSK:
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    config.preSharedKey = "\"" + password + "\"";
                    break;
                // Open and EAP networks both get key management NONE.
                default:
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    break;
            }
            networkId = wifiManager.addNetwork(config);
            // -1 means WifiManager refused the configuration.
            if (networkId == -1) {
                return false;
            }
        }
        return wifiManager.enableNetwork(networkId, true);
    }

    /**
     * Leaves the current network. The only caller passes false for the flag, which changes
     * nothing here.
     */
    public static boolean disConnectWifi(WifiManager wifiManager, boolean disable) {
        return wifiManager.disconnect();
    }

    /**
     * Forgets the saved configuration of the scanned network.
     */
    public static boolean removeWifi(WifiManager wifiManager, ScanResult result) {
        WifiConfiguration config = getWifiConfiguration(wifiManager, result);
        // Short-circuits: nothing is saved when no configuration matches or the removal fails.
        return config != null && wifiManager.removeNetwork(config.networkId) && wifiManager.saveConfiguration();
    }
}
