package io.github.prireno.maihoku.features.wifi.host.miui

import android.view.View
import android.widget.LinearLayout
import io.github.prireno.maihoku.features.wifi.host.aosp.addWifiRows
import io.github.prireno.maihoku.features.wifi.host.common.hostView

/** Adds the Wi-Fi security rows to a MIUI/HyperOS surface's form and registers them for [owner]. */
internal fun injectMiui(owner: Any, root: View, pkg: String, surface: MiuiSurface, entry: Any? = null) {
    val formName = if (surface == MiuiSurface.WIFI_DIALOG) "l_wifidialog" else "wifi_add_network_layout"
    val form = hostView(root, root.context, pkg, formName) as? LinearLayout ?: root as? LinearLayout ?: return
    addWifiRows(owner, form, pkg, entry)
}
