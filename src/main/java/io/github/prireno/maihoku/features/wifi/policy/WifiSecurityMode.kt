package io.github.prireno.maihoku.features.wifi.policy

import android.net.wifi.WifiConfiguration

/**
 * The security a profile is pinned to, in the order of the security spinner. [value] is the text
 * stored in Settings.Global; [securityType] is the single WifiConfiguration security type the mode
 * sets, or null when it sets none (SYSTEM) or several (TRANSITION).
 */
enum class WifiSecurityMode(val value: String, val securityType: Int?) {
    SYSTEM("system", null),
    WPA2("wpa2", WifiConfiguration.SECURITY_TYPE_PSK),
    WPA3("wpa3", WifiConfiguration.SECURITY_TYPE_SAE),
    TRANSITION("transition", null),
    OPEN("open", WifiConfiguration.SECURITY_TYPE_OPEN),
    OWE("owe", WifiConfiguration.SECURITY_TYPE_OWE);

    companion object {
        /** An unknown stored value leaves the profile to the system. */
        fun fromStorage(value: String): WifiSecurityMode = entries.firstOrNull { it.value == value } ?: SYSTEM
    }
}
