/*
 * Checks a saved profile's reported security state against a save's expectation; expectation
 * fields left null or unset are skipped, and the others must match exactly.
 */
package io.github.prireno.maihoku.features.wifi.policy

import android.net.wifi.WifiConfiguration
import java.util.Locale

internal data class WifiSaveExpectation(
    val mode: WifiSecurityMode?,
    val pmf: Boolean? = null,
    val h2e: Boolean? = null,
    val bssidChanged: Boolean = false,
    val bssid: String? = null,
) {
    fun matches(
        enabledTypes: Set<Int>,
        pmfByType: Map<Int, Set<Boolean?>>,
        saeH2e: Set<Boolean?>,
        bssids: Set<String?>,
    ): Boolean {
        if (enabledTypes.isEmpty() || (mode != null && !WifiSavedSecurityVerification.matches(mode, enabledTypes))) return false
        // SAE, OWE, WPA3-Enterprise and OSEN are always expected to report PMF as enabled.
        val pmfAlwaysOn = setOf(
            WifiConfiguration.SECURITY_TYPE_SAE,
            WifiConfiguration.SECURITY_TYPE_OWE,
            WifiConfiguration.SECURITY_TYPE_EAP_WPA3_ENTERPRISE,
            WifiConfiguration.SECURITY_TYPE_OSEN,
        )
        // Each enabled type must report exactly one PMF value: the expected flag, or true for
        // always-on types, so pmf=false with SAE enabled needs {true}.
        if (pmf != null && enabledTypes.any { pmfByType[it] != setOf(pmf || it in pmfAlwaysOn) }) return false
        if (h2e != null && (WifiConfiguration.SECURITY_TYPE_SAE !in enabledTypes || saeH2e != setOf(h2e))) return false
        // BSSIDs compare lowercased; a null expected bssid requires the reported set to be exactly
        // {null}.
        if (bssidChanged && bssids != setOf(bssid?.lowercase(Locale.ROOT))) return false
        return true
    }
}
