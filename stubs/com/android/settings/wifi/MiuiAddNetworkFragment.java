// Stand-in for the MIUI/HyperOS Settings add-network screen (the host app is not on these
// machines): its view holds SSID and password fields (tagged "ssid" and "password"); onSave
// saves the configuration that getConfig builds through WifiManager.
package com.android.settings.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class MiuiAddNetworkFragment {
    private static final String TAG = "MiuiAddNetworkFragment";
    private final Context context;
    private LinearLayout view;

    public MiuiAddNetworkFragment(Context context) {
        this.context = context;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        view = WifiDialog2.form(context);
    }

    public View getView() {
        return view;
    }

    public WifiConfiguration getConfig() {
        String ssid = ((EditText) view.findViewWithTag("ssid")).getText().toString();
        String password = ((EditText) view.findViewWithTag("password")).getText().toString();
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (password.isEmpty()) {
            config.setSecurityParams(WifiConfiguration.SECURITY_TYPE_OPEN);
        } else {
            config.setSecurityParams(WifiConfiguration.SECURITY_TYPE_PSK);
            config.preSharedKey = "\"" + password + "\"";
        }
        if (ssid.isEmpty()) Log.w(TAG, "Unknown phase2 method");
        return config;
    }

    public void onSave() {
        WifiConfiguration config = getConfig();
        if (config != null) context.getSystemService(WifiManager.class).addNetwork(config);
    }
}
