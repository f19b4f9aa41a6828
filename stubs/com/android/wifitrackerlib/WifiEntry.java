// Stand-in for the Settings app's WifiEntry (the Settings app is not on these machines): the
// network a Wi-Fi dialog is opened for.
package com.android.wifitrackerlib;

public class WifiEntry {
    private final String ssid;

    public WifiEntry(String ssid) {
        this.ssid = ssid;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isSaved() {
        return false;
    }
}
