// Stand-in for the Settings app's WifiEntry (the Settings app is not on these machines): the
// network a Wi-Fi dialog is opened for, saved when it is given its stored WifiConfiguration.
package com.android.wifitrackerlib;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import java.util.ArrayList;
import java.util.List;

public class WifiEntry {
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_OWE = 4;
    public static final int SECURITY_SAE = 5;

    private final String ssid;
    private final WifiConfiguration config;

    public WifiEntry(String ssid) {
        this(ssid, null);
    }

    public WifiEntry(String ssid, WifiConfiguration config) {
        this.ssid = ssid;
        this.config = config;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isSaved() {
        return config != null;
    }

    public WifiConfiguration getWifiConfiguration() {
        return config;
    }

    /** The security types of the saved network's profiles, as WifiInfo names them. */
    public List<Integer> getSecurityTypes() {
        List<Integer> types = new ArrayList<>();
        if (config == null) return types;
        for (android.net.wifi.SecurityParams params : config.getSecurityParamsList()) {
            types.add(params.getSecurityType());
        }
        return types;
    }

    /** The strongest of those types, in the entry's own codes. */
    public int getSecurity() {
        List<Integer> types = getSecurityTypes();
        if (types.contains(WifiInfo.SECURITY_TYPE_SAE)) return SECURITY_SAE;
        if (types.contains(WifiInfo.SECURITY_TYPE_PSK)) return SECURITY_PSK;
        if (types.contains(WifiInfo.SECURITY_TYPE_OWE)) return SECURITY_OWE;
        return SECURITY_NONE;
    }
}
