// Stand-in for the Settings app's Wi-Fi dialog (the Settings app is not on these machines): its
// view holds the SSID and password fields (tagged "ssid" and "password") and the controller that
// reads them.
package com.android.settings.wifi;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.android.wifitrackerlib.WifiEntry;

public class WifiDialog2 {
    private final LinearLayout view;
    private final WifiConfigController2 controller;

    public WifiDialog2(Context context, WifiEntry entry, int mode) {
        view = form(context);
        controller = new WifiConfigController2(view, entry, mode);
    }

    /** The SSID and password fields that the Settings Wi-Fi screens show. */
    static LinearLayout form(Context context) {
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        for (String tag : new String[] {"ssid", "password"}) {
            EditText field = new EditText(context);
            field.setTag(tag);
            form.addView(field);
        }
        return form;
    }

    public View getView() {
        return view;
    }

    public WifiConfigController2 getController() {
        return controller;
    }
}
