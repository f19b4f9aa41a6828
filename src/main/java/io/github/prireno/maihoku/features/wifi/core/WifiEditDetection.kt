/*
 * Decides whether a Wi-Fi edit form differs from its starting state.
 */
package io.github.prireno.maihoku.features.wifi.core

object WifiEditDetection {
    /**
     * Nonzero PMF or H2E selections count as changes, as does any non-blank BSSID.
     */
    fun hasChanges(
        initialSecurity: Int,
        selectedSecurity: Int,
        selectedPmf: Int,
        selectedH2e: Int,
        bssidText: String,
        additionalPassword: String,
    ): Boolean = initialSecurity != selectedSecurity ||
        selectedPmf != 0 ||
        selectedH2e != 0 ||
        bssidText.isNotBlank() ||
        additionalPassword.isNotEmpty()
}
