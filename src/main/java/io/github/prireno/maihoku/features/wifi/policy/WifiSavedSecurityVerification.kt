package io.github.prireno.maihoku.features.wifi.policy

internal object WifiSavedSecurityVerification {
    fun matches(mode: WifiSecurityMode, enabledTypes: Set<Int>): Boolean = when (mode) {
        WifiSecurityMode.SYSTEM -> enabledTypes.isNotEmpty()
        WifiSecurityMode.WPA2 -> enabledTypes == setOf(2)
        WifiSecurityMode.WPA3 -> enabledTypes == setOf(4)
        WifiSecurityMode.TRANSITION -> enabledTypes == setOf(2, 4)
        WifiSecurityMode.OPEN -> enabledTypes == setOf(0)
        WifiSecurityMode.OWE -> enabledTypes == setOf(6)
    }
}
