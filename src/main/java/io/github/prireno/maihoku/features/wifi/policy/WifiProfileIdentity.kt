/*
 * Holds one saved Wi-Fi profile row's identity and derives its policy key through the policy
 * store.
 */
package io.github.prireno.maihoku.features.wifi.policy

internal data class WifiProfileIdentity(
    val id: Int,
    val ssid: String,
    val types: List<Int>,
    val creatorUid: Int,
    val shared: Boolean,
    val bssid: String?,
) {
    fun key(types: List<Int> = this.types): String? =
        WifiSecurityPolicyStore.keyForProfile(ssid, types, creatorUid, shared, bssid)
}
