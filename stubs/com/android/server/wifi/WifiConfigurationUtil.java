// Stand-in for the Wi-Fi service's WifiConfigurationUtil in system_server (the Wi-Fi APEX is not
// on these machines): the automatic upgrade that adds SAE beside PSK and OWE beside OPEN.
package com.android.server.wifi;

import android.net.wifi.SecurityParams;
import android.net.wifi.WifiConfiguration;

public final class WifiConfigurationUtil {
    private WifiConfigurationUtil() {
    }

    public static boolean addUpgradableSecurityTypeIfNecessary(WifiConfiguration config) {
        int upgrade;
        if (config.isSecurityType(WifiConfiguration.SECURITY_TYPE_PSK)) {
            upgrade = WifiConfiguration.SECURITY_TYPE_SAE;
        } else if (config.isSecurityType(WifiConfiguration.SECURITY_TYPE_OPEN)) {
            upgrade = WifiConfiguration.SECURITY_TYPE_OWE;
        } else {
            return false;
        }
        if (config.isSecurityType(upgrade)) return false;
        SecurityParams params = SecurityParams.createSecurityParamsBySecurityType(upgrade);
        params.setIsAddedByAutoUpgrade(true);
        try {
            config.addSecurityParams(params);
        } catch (IllegalArgumentException error) {
            throw new IllegalStateException("Failed to add upgradable security type", error);
        }
        return true;
    }
}
