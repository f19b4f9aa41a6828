// Stand-in for the Wi-Fi system service that system_server starts through SystemServiceManager
// (the Wi-Fi APEX is not on these machines). Starting it creates the WifiInjector.
package com.android.server.wifi;

import android.content.Context;
import com.android.server.SystemService;

public final class WifiService extends SystemService {
    public WifiService(Context context) {
        super(context);
        new WifiInjector(context);
    }

    @Override
    public void onStart() {
    }
}
