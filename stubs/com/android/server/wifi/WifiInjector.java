// Stand-in for the Wi-Fi service's WifiInjector in system_server (the Wi-Fi APEX is not on these
// machines): the service's context, created when the service starts.
package com.android.server.wifi;

import android.content.Context;

public final class WifiInjector {
    private static WifiInjector instance;
    private final Context context;

    public WifiInjector(Context context) {
        this.context = context;
        instance = this;
    }

    public static WifiInjector getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }
}
