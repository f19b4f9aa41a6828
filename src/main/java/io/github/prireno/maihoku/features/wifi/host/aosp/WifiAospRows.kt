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
import io.github.prireno.maihoku.features.wifi.host.common.findTextDescendant
import io.github.prireno.maihoku.features.wifi.host.common.hostView
import io.github.prireno.maihoku.features.wifi.host.common.hostWifiTemplate
import io.github.prireno.maihoku.features.wifi.host.common.moduleString
import io.github.prireno.maihoku.features.wifi.host.common.takeEditRow
import io.github.prireno.maihoku.features.wifi.host.common.takeSpinnerRow
import io.github.prireno.maihoku.features.wifi.host.miui.miuiSpinner
import io.github.prireno.maihoku.features.wifi.host.miui.updateMiuiEditLabel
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
 * mode stored for the saved profile, so leaving it there changes nothing. Each row is taken from
 * the host's own Wi-Fi template where it has one (with MIUIX widgets when [miui]), else a plain
 * row is built.
 */
internal fun addWifiRows(owner: Any, form: LinearLayout, pkg: String, entry: Any?, miui: Boolean = false) {
    if (WifiConnectionState.contains(owner)) return
    val context = form.context
    val original = WifiOriginalSettings.fromEntry(entry)
    val initial = original.savedConfig?.let { WifiSecurityPolicyStore.get(context, it).ordinal } ?: 0
    val security = spinnerRow(form, pkg, miui, R.string.wifi_security_mode_label, WifiSecurityMode.entries.map { modeLabel(it) })
        .apply { setSelection(initial) }
    val pmf = spinnerRow(form, pkg, miui, R.string.wifi_pmf_label, listOf(R.string.wifi_choice_unchanged, R.string.wifi_choice_required, R.string.wifi_choice_off))
    val h2e = spinnerRow(form, pkg, miui, R.string.wifi_h2e_label, listOf(R.string.wifi_choice_unchanged, R.string.wifi_choice_on, R.string.wifi_choice_off))
    val bssid = editRow(form, pkg, miui, R.string.wifi_bssid_label).apply {
        inputType = InputType.TYPE_CLASS_TEXT
        original.bssid?.let { hint = it }
    }
    val password = editRow(form, pkg, miui, R.string.wifi_password_label).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
    val ssid = runCatching { entry?.javaClass?.getMethod("getSsid")?.invoke(entry) as? String }.getOrNull()
    WifiConnectionState.put(
        owner,
        Controls(context, ssid, security, pmf, bssid, h2e, password, initial, original.securityTypes),
    )
}

/** A spinner row: the host template's security row relabelled, or a plain row. */
private fun spinnerRow(form: LinearLayout, pkg: String, miui: Boolean, labelId: Int, labels: List<Int>): Spinner {
    val context = form.context
    val row = hostWifiTemplate(context, pkg)?.let { takeSpinnerRow(it, context, pkg, "security") }
        ?: return spinner(context, labels).also { fieldRow(context, pkg, form, labelId, it) }
    val choices = labels.map { moduleString(context, it) }
    if (miui) return miuiSpinner(context, pkg, form, labelId, choices.toTypedArray(), row)
    findTextDescendant(row.row)?.text = moduleString(context, labelId)
    row.spinner.adapter = choiceAdapter(context, choices)
    form.addView(row.row)
    return row.spinner
}

/** An edit row: the host template's password row relabelled, or a plain row. */
private fun editRow(form: LinearLayout, pkg: String, miui: Boolean, labelId: Int): EditText {
    val context = form.context
    val row = hostWifiTemplate(context, pkg)?.let { takeEditRow(it, context, pkg, "password") }
        ?: return EditText(context).apply { setSingleLine() }.also { fieldRow(context, pkg, form, labelId, it) }
    val label = moduleString(context, labelId)
    // A MIUIX edit field carries its own label; elsewhere the row's first text is the label.
    if (!(miui && updateMiuiEditLabel(row.input, label))) {
        findTextDescendant(row.row)?.takeIf { it !== row.input }?.text = label
    }
    form.addView(row.row)
    return row.input
}

private fun modeLabel(mode: WifiSecurityMode): Int = when (mode) {
    WifiSecurityMode.SYSTEM -> R.string.wifi_security_system
    WifiSecurityMode.WPA2 -> R.string.wifi_security_type_psk
    WifiSecurityMode.WPA3 -> R.string.wifi_security_type_sae
    WifiSecurityMode.TRANSITION -> R.string.wifi_security_type_psk_sae
    WifiSecurityMode.OPEN -> R.string.wifi_security_type_open
    WifiSecurityMode.OWE -> R.string.wifi_security_type_owe
}

private fun choiceAdapter(context: Context, choices: List<String>) =
    ArrayAdapter(context, android.R.layout.simple_spinner_item, choices)
        .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

private fun spinner(context: Context, labels: List<Int>) = Spinner(context, Spinner.MODE_DROPDOWN).apply {
    adapter = choiceAdapter(context, labels.map { moduleString(context, it) })
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

