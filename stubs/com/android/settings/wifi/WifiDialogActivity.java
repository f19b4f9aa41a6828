// Stand-in for the Settings app's Wi-Fi dialog activity (the Settings app is not on these
// machines): its submit saves the configuration that the dialog's controller builds through
// WifiManager, updating a saved network and adding a new one.
package com.android.settings.wifi;

import android.app.Activity;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

public class WifiDialogActivity extends Activity {
    public void onSubmit(WifiDialog2 dialog) {
        WifiConfiguration config = dialog.getController().getConfig();
        WifiManager wifi = getSystemService(WifiManager.class);
        if (config.networkId >= 0) {
            wifi.updateNetwork(config);
        } else {
            wifi.addNetwork(config);
        }
    }
}
