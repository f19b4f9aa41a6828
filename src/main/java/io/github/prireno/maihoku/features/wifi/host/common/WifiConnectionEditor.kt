/*
 * Checks the user's edits from the advanced Wi-Fi controls and turns them into an edited copy of a
 * WifiConfiguration. A quick check decides whether anything changed. If so, the inputs are
 * validated, a failing field gets its error set, and an IllegalArgumentException is thrown. Only
 * the fields the user explicitly changed are then written onto a copy, and the result is returned
 * with a WifiSaveExpectation describing what the save should produce.
 */
package io.github.prireno.maihoku.features.wifi.host.common

import android.net.wifi.WifiConfiguration
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.features.wifi.core.WifiConfigurationOverride
import io.github.prireno.maihoku.features.wifi.core.WifiEditDetection
import io.github.prireno.maihoku.features.wifi.policy.WifiSaveExpectation
import io.github.prireno.maihoku.features.wifi.policy.WifiSecurityMode
import io.github.prireno.maihoku.features.wifi.policy.WifiSecurityPolicy
import java.util.Locale

private const val TAG = "WifiAdvancedConnection"

/**
 * Feeds WifiEditDetection the same inputs as the gate in applyOptions: the BSSID is trimmed, and a
 * missing password field counts as an empty password.
 */
internal fun hasExplicitEdits(state: Controls): Boolean = WifiEditDetection.hasChanges(
    initialSecurity = state.initialSecurity,
    selectedSecurity = state.security.selectedItemPosition,
    selectedPmf = state.pmf.selectedItemPosition,
    selectedH2e = state.h2e.selectedItemPosition,
    bssidText = state.bssid.text.toString().trim(),
    additionalPassword = state.password?.text?.toString().orEmpty(),
)

/**
 * Returns null when nothing changed or when neither the config nor the entry supplies an SSID;
 * invalid input throws after marking the offending field.
 */
internal fun applyOptions(state: Controls, config: WifiConfiguration): EditedConfig? {
    val securityChanged = state.security.selectedItemPosition != state.initialSecurity
    // Position 0 on the PMF and H2E spinners means leave unchanged; position 1 later applies true
    // and any other nonzero position applies false.
    val pmfChanged = state.pmf.selectedItemPosition != 0
    val h2eChanged = state.h2e.selectedItemPosition != 0
    val bssidText = state.bssid.text.toString().trim()
    val passwordText = state.password?.text?.toString().orEmpty()
    if (!WifiEditDetection.hasChanges(
            initialSecurity = state.initialSecurity,
            selectedSecurity = state.security.selectedItemPosition,
            selectedPmf = state.pmf.selectedItemPosition,
            selectedH2e = state.h2e.selectedItemPosition,
            bssidText = bssidText,
            additionalPassword = passwordText,
        )
    ) {
        MaiHokuLog.d(TAG, "No user changes: leaving the native WifiConfiguration and policy untouched")
        return null
    }
    val ssid = config.SSID ?: state.ssidFromEntry ?: return null
    // The spinner position indexes WifiSecurityMode.entries directly, so the spinner's item order
    // must match the enum order.
    val securityMode = WifiSecurityMode.entries[state.security.selectedItemPosition]

    // A password is demanded only when switching to a PSK-type mode and neither the existing
    // config nor the field holds one.
    if (securityChanged && securityMode in setOf(WifiSecurityMode.WPA2, WifiSecurityMode.WPA3, WifiSecurityMode.TRANSITION) &&
        config.preSharedKey.isNullOrBlank() && passwordText.isBlank()
    ) {
        state.password?.error = moduleString(state.context, R.string.wifi_password_invalid)
        throw IllegalArgumentException("Security mode requires a password")
    }
    if (bssidText.isNotEmpty() && bssidText != "*" && !WifiSecurityPolicy.isValidBssid(bssidText)) {
        state.bssid.error = moduleString(state.context, R.string.wifi_bssid_invalid)
        throw IllegalArgumentException("Invalid BSSID")
    }
    // With security unchanged, PMF counts as required for SAE without PSK or OWE without OPEN; for
    // example {SAE} is required, while {PSK, SAE} is not.
    val existingPmfRequired = !securityChanged && (
        state.initialSecurityTypes.contains(WifiConfiguration.SECURITY_TYPE_SAE) && !state.initialSecurityTypes.contains(WifiConfiguration.SECURITY_TYPE_PSK) ||
            state.initialSecurityTypes.contains(WifiConfiguration.SECURITY_TYPE_OWE) && !state.initialSecurityTypes.contains(WifiConfiguration.SECURITY_TYPE_OPEN)
        )
    val pmfRequired = if (securityChanged) securityMode == WifiSecurityMode.WPA3 || securityMode == WifiSecurityMode.OWE else existingPmfRequired
    // Position 2, which turns PMF off, is refused whenever PMF is required.
    if (state.pmf.selectedItemPosition == 2 && pmfRequired) {
        throw IllegalArgumentException("The selected Wi-Fi security mode requires PMF")
    }
    // A 64-hex-digit key passes only under WPA2; otherwise the length must be 8 to 63, so a
    // 7-character password fails, and so does 64 hex digits under WPA3.
    if (passwordText.isNotEmpty() &&
        !(securityMode == WifiSecurityMode.WPA2 && passwordText.matches(Regex("^[0-9a-fA-F]{64}$"))) &&
        passwordText.length !in 8..63
    ) {
        state.password?.error = moduleString(state.context, R.string.wifi_password_invalid)
        throw IllegalArgumentException("Invalid pre-shared key length")
    }

    // Apply the modifications to an isolated copy so the passed configuration stays untouched.
    val edited = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        WifiConfiguration(config)
    } else {
        // Below Android R there is no copy constructor, so the copy is made by a parcel round
        // trip; the position is rewound before reading and the parcel is recycled even on failure.
        val parcel = Parcel.obtain()
        try {
            config.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            @Suppress("UNCHECKED_CAST")
            val creator = WifiConfiguration::class.java.getField("CREATOR").get(null) as Parcelable.Creator<WifiConfiguration>
            creator.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }
    if (securityChanged) WifiConfigurationOverride.applySecurity(edited, securityMode)
    if (passwordText.isNotEmpty()) {
        // A WPA2 hex key is stored raw, while a passphrase is wrapped in double quotes as
        // WifiConfiguration expects.
        edited.preSharedKey = when {
            securityMode == WifiSecurityMode.WPA2 && passwordText.matches(Regex("^[0-9a-fA-F]{64}$")) -> passwordText
            else -> "\"$passwordText\""
        }
    }
    // "*" clears the BSSID, and any other non-empty value is stored lowercased with Locale.ROOT so
    // the result does not depend on locale.
    if (bssidText == "*") edited.BSSID = null else if (bssidText.isNotEmpty()) edited.BSSID = bssidText.lowercase(Locale.ROOT)
    if (pmfChanged) WifiConfigurationOverride.applyPmf(edited, state.pmf.selectedItemPosition == 1)
    if (h2eChanged) WifiConfigurationOverride.applySaeH2eOnly(edited, state.h2e.selectedItemPosition == 1)
    MaiHokuLog.i(TAG, "Prepared only explicitly modified Wi-Fi fields (no policy committed yet)")

    // Expectation entries stay null for untouched settings; bssid reports the resulting value,
    // which is null after "*".
    return EditedConfig(
        config = edited,
        ssid = ssid,
        expectation = WifiSaveExpectation(
            mode = securityMode.takeIf { securityChanged },
            pmf = (state.pmf.selectedItemPosition == 1).takeIf { pmfChanged },
            h2e = (state.h2e.selectedItemPosition == 1).takeIf { h2eChanged },
            bssidChanged = bssidText.isNotEmpty(),
            bssid = edited.BSSID,
        ),
    )
}
