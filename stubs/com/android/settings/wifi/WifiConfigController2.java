// Stand-in for the Settings app's Wi-Fi dialog controller (the Settings app is not on these
// machines): it reads the dialog's SSID and password fields (tagged "ssid" and "password") and
// builds the WifiConfiguration that the dialog saves (on the saved network's id when it edits one).
package com.android.settings.wifi;

import android.net.wifi.WifiConfiguration;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import com.android.wifitrackerlib.WifiEntry;

public class WifiConfigController2 {
    private final View view;
    private final WifiEntry entry;
    private final int mode;

    public WifiConfigController2(View view, WifiEntry entry, int mode) {
        this.view = view;
        this.entry = entry;
        this.mode = mode;
    }

    public WifiConfiguration getConfig() {
        String ssid = entry != null ? entry.getSsid() : text("ssid");
        if (ssid.isEmpty()) return null;
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (entry != null && entry.isSaved()) config.networkId = entry.getWifiConfiguration().networkId;
        String password = text("password");
        if (password.isEmpty()) {
            config.setSecurityParams(WifiConfiguration.SECURITY_TYPE_OPEN);
        } else {
            config.setSecurityParams(WifiConfiguration.SECURITY_TYPE_PSK);
            config.preSharedKey = "\"" + password + "\"";
        }
        if (mode < 0) Log.w("WifiConfigController2", "Unknown phase2 method");
        return config;
    }

    private String text(String tag) {
        TextView field = view.findViewWithTag(tag);
        return field == null ? "" : field.getText().toString();
    }
}
