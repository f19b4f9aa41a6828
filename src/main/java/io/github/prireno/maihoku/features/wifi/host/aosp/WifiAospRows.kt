package io.github.prireno.maihoku.features.wifi.host.aosp

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.features.wifi.core.WifiOriginalSettings
import io.github.prireno.maihoku.features.wifi.host.common.Controls
import io.github.prireno.maihoku.features.wifi.host.common.WifiConnectionState
import io.github.prireno.maihoku.features.wifi.host.common.fieldRow
import io.github.prireno.maihoku.features.wifi.host.common.hostView
import io.github.prireno.maihoku.features.wifi.host.common.s
import io.github.prireno.maihoku.features.wifi.policy.WifiSecurityMode
import io.github.prireno.maihoku.features.wifi.policy.WifiSecurityPolicyStore

/** Adds the security, PMF, H2E, BSSID and password rows to the AOSP Wi-Fi dialog of [owner]. */
internal fun injectAosp(owner: Any, view: View, mode: Int, entry: Any?, pkg: String) {
    val form = hostView(view, view.context, pkg, "wifi_advanced_fields") as? LinearLayout
        ?: view as? LinearLayout ?: return
    addWifiRows(owner, form, pkg, entry)
}

/**
 * Builds the rows in [form] and registers them for [owner]. The security spinner starts at the
 * mode stored for the saved profile, so leaving it there changes nothing.
 */
internal fun addWifiRows(owner: Any, form: LinearLayout, pkg: String, entry: Any?) {
    if (WifiConnectionState.contains(owner)) return
    val context = form.context
    val original = WifiOriginalSettings.fromEntry(entry)
    val initial = original.savedConfig?.let { WifiSecurityPolicyStore.get(context, it).ordinal } ?: 0
    val security = spinner(context, WifiSecurityMode.entries.map { modeLabel(it) }).apply { setSelection(initial) }
    val pmf = spinner(context, listOf(R.string.wifi_choice_unchanged, R.string.wifi_choice_required, R.string.wifi_choice_off))
    val h2e = spinner(context, listOf(R.string.wifi_choice_unchanged, R.string.wifi_choice_on, R.string.wifi_choice_off))
    val bssid = EditText(context).apply { setSingleLine(); original.bssid?.let { hint = it } }
    val password = EditText(context).apply {
        setSingleLine()
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
    fieldRow(context, pkg, form, R.string.wifi_security_mode_label, security)
    fieldRow(context, pkg, form, R.string.wifi_pmf_label, pmf)
    fieldRow(context, pkg, form, R.string.wifi_h2e_label, h2e)
    fieldRow(context, pkg, form, R.string.wifi_bssid_label, bssid)
    fieldRow(context, pkg, form, R.string.wifi_password_label, password)
    val ssid = runCatching { entry?.javaClass?.getMethod("getSsid")?.invoke(entry) as? String }.getOrNull()
    WifiConnectionState.put(
        owner,
        Controls(context, ssid, security, pmf, bssid, h2e, password, initial, original.securityTypes),
    )
}

private fun modeLabel(mode: WifiSecurityMode): Int = when (mode) {
    WifiSecurityMode.SYSTEM -> R.string.wifi_security_system
    WifiSecurityMode.WPA2 -> R.string.wifi_security_type_psk
    WifiSecurityMode.WPA3 -> R.string.wifi_security_type_sae
    WifiSecurityMode.TRANSITION -> R.string.wifi_security_type_psk_sae
    WifiSecurityMode.OPEN -> R.string.wifi_security_type_open
    WifiSecurityMode.OWE -> R.string.wifi_security_type_owe
}

private fun spinner(context: Context, labels: List<Int>) = Spinner(context, Spinner.MODE_DROPDOWN).apply {
    adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, labels.map { s(context, it) })
        .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

