/*
 * Tells whether the security types enabled on a saved profile are exactly those a chosen mode
 * should produce.
 */
package io.github.prireno.maihoku.features.wifi.policy

import android.net.wifi.WifiConfiguration.SECURITY_TYPE_OPEN
import android.net.wifi.WifiConfiguration.SECURITY_TYPE_OWE
import android.net.wifi.WifiConfiguration.SECURITY_TYPE_PSK
import android.net.wifi.WifiConfiguration.SECURITY_TYPE_SAE

internal object WifiSavedSecurityVerification {
    fun matches(mode: WifiSecurityMode, enabledTypes: Set<Int>): Boolean = when (mode) {
        // SYSTEM accepts any non-empty set.
        WifiSecurityMode.SYSTEM -> enabledTypes.isNotEmpty()
        // Extra enabled types make every fixed mode fail.
        WifiSecurityMode.WPA2 -> enabledTypes == setOf(SECURITY_TYPE_PSK)
        WifiSecurityMode.WPA3 -> enabledTypes == setOf(SECURITY_TYPE_SAE)
        // TRANSITION requires both PSK and SAE and nothing else.
        WifiSecurityMode.TRANSITION -> enabledTypes == setOf(SECURITY_TYPE_PSK, SECURITY_TYPE_SAE)
        WifiSecurityMode.OPEN -> enabledTypes == setOf(SECURITY_TYPE_OPEN)
        WifiSecurityMode.OWE -> enabledTypes == setOf(SECURITY_TYPE_OWE)
    }
}
