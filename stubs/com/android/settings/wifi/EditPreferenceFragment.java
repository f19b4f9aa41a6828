// Stand-in for the base fragment of MIUI/HyperOS Settings' saved-network editor (the host app is
// not on these machines): its Bundle save stores the "config" WifiConfiguration through
// WifiManager.
package com.android.settings.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;

public class EditPreferenceFragment {
    protected final Context context;

    public EditPreferenceFragment(Context context) {
        this.context = context;
    }

    protected void onSave(Bundle bundle) {
        WifiConfiguration config = bundle.getParcelable("config", WifiConfiguration.class);
        context.getSystemService(WifiManager.class).updateNetwork(config);
    }
}
