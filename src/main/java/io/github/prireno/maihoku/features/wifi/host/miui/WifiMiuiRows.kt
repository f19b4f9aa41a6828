package io.github.prireno.maihoku.features.wifi.host.miui

import android.view.View
import android.widget.LinearLayout
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.features.wifi.host.aosp.addWifiRows
import io.github.prireno.maihoku.features.wifi.host.common.WifiConnectionState
import io.github.prireno.maihoku.features.wifi.host.common.hostView
import io.github.prireno.maihoku.features.wifi.host.common.label
import io.github.prireno.maihoku.features.wifi.host.common.nativeRow

/**
 * Adds the Wi-Fi security rows to a MIUI/HyperOS surface's form and registers them for [owner].
 * Where the host has its MIUIX switch, the rows sit in a section that a header with that switch
 * expands and collapses (with Folme where it is available); the section starts open when the
 * saved profile has a stored mode.
 */
internal fun injectMiui(owner: Any, root: View, pkg: String, surface: MiuiSurface, entry: Any? = null) {
    val formName = if (surface == MiuiSurface.WIFI_DIALOG) "l_wifidialog" else "wifi_add_network_layout"
    val form = hostView(root, root.context, pkg, formName) as? LinearLayout ?: root as? LinearLayout ?: return
    if (WifiConnectionState.contains(owner)) return
    val context = form.context
    val switch = inflateNativeMiuixSwitch(context, pkg) ?: return addWifiRows(owner, form, pkg, entry, miui = true)
    val section = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    addWifiRows(owner, section, pkg, entry, miui = true)
    val header = nativeRow(context, pkg).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(label(context, pkg, R.string.wifi_advanced_options), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(switch)
    }
    val feedback = installMiuiTouchFeedback(header, nativeMiuiHighlightColor(context, pkg))
    header.setOnTouchListener { _, event -> feedback(event); false }
    header.setOnClickListener { switch.toggle() }
    form.addView(header)
    form.addView(section)
    val expansion = createNativeMiuixFolmeExpansion(section)
    fun show(open: Boolean, animated: Boolean) {
        section.measure(View.MeasureSpec.makeMeasureSpec(form.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        val height = if (open) section.measuredHeight else 0
        expansion?.cancel?.invoke()
        val moved = expansion != null && if (animated) expansion.animate(height, open) else expansion.snap(height, open)
        // Without Folme the section is simply shown or hidden.
        if (!moved) section.visibility = if (open) View.VISIBLE else View.GONE
    }
    switch.isChecked = WifiConnectionState.get(owner)?.initialSecurity?.let { it != 0 } == true
    show(switch.isChecked, animated = false)
    switch.setOnCheckedChangeListener { _, checked -> show(checked, animated = true) }
}
