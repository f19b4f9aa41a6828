/*
 * Builds preference keys for per-network security settings by hashing the SSID with SHA-256 under
 * a versioned prefix, and validates BSSID strings.
 */
package io.github.prireno.maihoku.features.wifi.policy

import java.security.MessageDigest
import java.util.Locale

internal object WifiSecurityPolicy {
    const val PREF_PREFIX = "maihoku.wifi.security.v1."

    /**
     * Strips one pair of surrounding quotes, so "Home" and Home give the same key; a lone quote
     * character is kept.
     */
    fun normalizeSsid(ssid: String): String =
        if (ssid.length >= 2 && ssid.first() == '"' && ssid.last() == '"') ssid.substring(1, ssid.lastIndex) else ssid

    fun keyForSsid(ssid: String): String = PREF_PREFIX + hashIdentity(normalizeSsid(ssid))

    /**
     * Lowercase hex, 64 characters.
     */
    fun hashIdentity(identity: String): String =
        MessageDigest.getInstance("SHA-256").digest(identity.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { String.format(Locale.ROOT, "%02x", it.toInt() and 0xff) }

    fun isValidBssid(raw: String): Boolean {
        if (!Regex("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$").matches(raw)) return false
        val octets = raw.split(':').map { it.toInt(16) }
        // Rejects multicast and all-zero addresses.
        return (octets[0] and 1) == 0 && octets.any { it != 0 }
    }
}
