package io.github.prireno.maihoku.features.wifi.policy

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
        // Types 4, 6, 9 and 10 are always expected to report PMF as enabled.
        if (pmf != null && enabledTypes.any { pmfByType[it] != setOf(pmf || it in setOf(4, 6, 9, 10)) }) return false
        if (h2e != null && (4 !in enabledTypes || saeH2e != setOf(h2e))) return false
        if (bssidChanged && bssids != setOf(bssid?.lowercase(Locale.ROOT))) return false
        return true
    }
}
