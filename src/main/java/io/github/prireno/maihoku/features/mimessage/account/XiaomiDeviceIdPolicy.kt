/*
 * Decides, from plain inputs, whether IMEI access counts as restricted and which identifier
 * sources to try, in order. XiaomiDeviceIdProvider supplies the device facts and walks the
 * returned list.
 */
package io.github.prireno.maihoku.features.mimessage.account

internal object XiaomiDeviceIdPolicy {
    private val oaidDeviceWhitelist = setOf(
        "cmi", "umi", "lmi", "picasso", "phoenix", "phoenixin", "vangogh", "monet",
        "toco", "merlin", "curtana", "durandal", "excalibur", "joyeuse", "gram",
    )

    /**
     * Below API 29 the result is false. A property value of "1", or a MIUI tablet on API 30 or
     * higher, makes it true; otherwise only API 31 and above is restricted. Example: API 30,
     * property null, not a tablet gives false.
     */
    fun isImeiRestricted(apiLevel: Int, restrictImeiProperty: String?, isMiuiTablet: Boolean): Boolean = when {
        apiLevel < 29 -> false
        restrictImeiProperty == "1" -> true
        isMiuiTablet && apiLevel >= 30 -> true
        else -> apiLevel >= 31
    }

    fun isOaidPreferredDevice(device: String): Boolean = device.lowercase() in oaidDeviceWhitelist

    /**
     * Example: restricted with device "CMI" lowercases to a set entry, giving oaid,
     * xiaomi_cloud_id, android_id_fallback. Unrestricted without telephony gives only
     * wifi_mac_fallback.
     */
    fun candidateOrder(restricted: Boolean, device: String, hasTelephony: Boolean, miuiApiAvailable: Boolean): List<String> = when {
        restricted -> buildList {
            if (isOaidPreferredDevice(device)) add("oaid")
            add("xiaomi_cloud_id")
            add("android_id_fallback")
        }

        hasTelephony && miuiApiAvailable -> listOf("miui_device_id")
        hasTelephony -> listOf("xiaomi_cloud_id", "android_id_fallback")
        else -> listOf("wifi_mac_fallback")
    }
}
