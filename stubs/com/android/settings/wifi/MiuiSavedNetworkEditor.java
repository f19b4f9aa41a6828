// Stand-in for MIUI/HyperOS Settings' saved-network editor (the host app is not on these
// machines): a fragment on EditPreferenceFragment that edits a saved WifiEntry and saves a copy
// of its stored configuration under "config".
package com.android.settings.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import com.android.wifitrackerlib.WifiEntry;

public class MiuiSavedNetworkEditor extends EditPreferenceFragment {
    private final WifiEntry entry;
    private LinearLayout view;

    public MiuiSavedNetworkEditor(Context context, WifiEntry entry) {
        super(context);
        this.entry = entry;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        // The host reads the network's vendor state from its Wi-Fi service here.
        Log.d("AmlMiuiWifiService", "Editing " + entry.getSsid());
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
    }

    public View getView() {
        return view;
    }

    public void onSave(boolean connect) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("config", new WifiConfiguration(entry.getWifiConfiguration()));
        onSave(bundle);
    }
}
