/*
 * Captures a Wi-Fi network's security setup from an untyped entry object so it can be compared or
 * restored later. `fromEntry` reaches every entry and configuration member through reflection, and
 * each call sits in `runCatching`. A missing method or a wrong type therefore gives null or an
 * empty list rather than an exception. It reads the saved flag, then the saved
 * `WifiConfiguration`, then that configuration's security params and private PMF field, and folds
 * them into one value. `securityLabelId` turns the resulting type list into a string resource id.
 */
package io.github.prireno.maihoku.features.wifi.core

import android.net.wifi.WifiConfiguration
import io.github.prireno.maihoku.R

/**
 * Snapshot of one network's security state. A null in a nullable field means the value could not
 * be read, not that it is false.
 */
data class WifiOriginalSettings(
    val securityTypes: List<Int>,
    val pmfRequired: Boolean?,
    val bssid: String?,
    val saeH2eOnly: Boolean?,
    val hasSavedConfiguration: Boolean,
    val savedConfig: WifiConfiguration?
) {
    companion object {
        fun fromEntry(entry: Any?): WifiOriginalSettings {
            // This is null when the entry is null, lacks `isSaved` or returns a non-Boolean. Only
            // a true result goes on to fetch the configuration.
            val isSaved = runCatching {
                entry?.javaClass?.getMethod("isSaved")?.invoke(entry) as? Boolean
            }.getOrNull()
            val config = if (isSaved == true) {
                runCatching {
                    entry?.javaClass?.getMethod("getWifiConfiguration")?.invoke(entry) as? WifiConfiguration
                }.getOrNull()
            } else {
                null
            }

            // Elements that are not `Int` are dropped, and any failure yields an empty list.
            val entryTypes =
                runCatching {
                    (entry?.javaClass?.getMethod("getSecurityTypes")?.invoke(entry) as? List<*>)
                        ?.filterIsInstance<Int>()
                }.getOrNull().orEmpty()
            val securityFromEntry =
                runCatching {
                    // A missing `getSecurity` or an unmapped code both end as null here.
                    securityFromWifiEntry(entry?.javaClass?.getMethod("getSecurity")?.invoke(entry) as? Int)
                }.getOrNull()
            val securityParams =
                if (config != null) {
                    // The params list is read by reflection on `WifiConfiguration` itself. Null
                    // elements are removed.
                    runCatching {
                        (WifiConfiguration::class.java
                            .getMethod("getSecurityParamsList")
                            .invoke(config) as? List<*>)
                            ?.filterNotNull()
                    }.getOrNull().orEmpty()
                } else {
                    emptyList()
                }
            // An unreadable `isEnabled` counts as enabled, and an unreadable auto-upgrade flag
            // counts as false, so such params are kept. For example, PSK enabled plus SAE added by
            // auto-upgrade gives [PSK].
            val securityTypes =
                securityParams
                    .filter { param ->
                        val enabled =
                            runCatching { param.javaClass.getMethod("isEnabled").invoke(param) as Boolean }
                                .getOrNull()
                                ?: true
                        val autoUpgrade =
                            runCatching { param.javaClass.getMethod("isAddedByAutoUpgrade").invoke(param) as Boolean }
                                .getOrNull()
                                ?: false
                        enabled && !autoUpgrade
                    }.mapNotNull { param ->
                        runCatching { param.javaClass.getMethod("getSecurityType").invoke(param) as Int }.getOrNull()
                    }.distinct()
            // This reads the first SAE param from the unfiltered list, so it may be disabled or
            // auto-upgraded. With no SAE param the value is null.
            val saeH2eOnly =
                securityParams
                    .firstOrNull { param ->
                        runCatching {
                            param.javaClass.getMethod("getSecurityType").invoke(param) ==
                                WifiConfiguration.SECURITY_TYPE_SAE
                        }.getOrNull() ?: false
                    }?.let { param ->
                        runCatching { param.javaClass.getMethod("isSaeH2eOnlyMode").invoke(param) as Boolean }
                            .getOrNull()
                    }
            // Fall back to the entry's own security code, then to its reported security types
            val resolvedTypes =
                if (securityTypes.isNotEmpty()) {
                    securityTypes
                } else {
                    // Example: with no saved config and an entry code of 5, the result is [SAE]. A
                    // code of 9 maps to null, so the entry's type list is used, possibly empty.
                    listOfNotNull(securityFromEntry).ifEmpty { entryTypes }
                }
            val requirePmf =
                if (config != null) {
                    runCatching {
                        // `requirePmf` is read as a declared field made accessible. Any reflection
                        // failure gives null.
                        val field = WifiConfiguration::class.java.getDeclaredField("requirePmf")
                        field.isAccessible = true
                        field.getBoolean(config)
                    }.getOrNull()
                } else {
                    null
                }
            // `hasSavedConfiguration` is true exactly when the configuration was fetched, so
            // `savedConfig` is non-null whenever it is true.
            return WifiOriginalSettings(
                securityTypes = resolvedTypes,
                pmfRequired = requirePmf,
                bssid = config?.BSSID,
                saeH2eOnly = saeH2eOnly,
                hasSavedConfiguration = config != null,
                savedConfig = config
            )
        }

        // Maps the entry's security code to a WifiConfiguration security type
        fun securityFromWifiEntry(code: Int?): Int? {
            // WifiEntry's codes: NONE 0, WEP 1, PSK 2, EAP 3, OWE 4, SAE 5, EAP_SUITE_B 6 and
            // EAP_WPA3_ENTERPRISE 7; null or any other code gives null.
            return when (code) {
                0 -> WifiConfiguration.SECURITY_TYPE_OPEN
                1 -> WifiConfiguration.SECURITY_TYPE_WEP
                2 -> WifiConfiguration.SECURITY_TYPE_PSK
                3 -> WifiConfiguration.SECURITY_TYPE_EAP
                4 -> WifiConfiguration.SECURITY_TYPE_OWE
                // Codes 6 and 7 map to the same 192-bit type, so the two cannot be told apart
                // afterwards.
                6, 7 -> WifiConfiguration.SECURITY_TYPE_EAP_WPA3_ENTERPRISE_192_BIT
                5 -> WifiConfiguration.SECURITY_TYPE_SAE
                else -> null
            }
        }

        /**
         * The first matching branch wins, so combined types must be tested before single ones.
         * [PSK, SAE] gives the PSK/SAE label, [SAE, OWE] gives SAE, and an empty list gives null.
         */
        fun securityLabelId(types: List<Int>): Int? {
            return when {
                types.contains(WifiConfiguration.SECURITY_TYPE_PSK) &&
                    types.contains(WifiConfiguration.SECURITY_TYPE_SAE) ->
                    R.string.wifi_security_type_psk_sae

                types.contains(WifiConfiguration.SECURITY_TYPE_SAE) ->
                    R.string.wifi_security_type_sae

                types.contains(WifiConfiguration.SECURITY_TYPE_PSK) ->
                    R.string.wifi_security_type_psk

                // An OWE type alongside OPEN gets the combined open/OWE label rather than the
                // plain OWE one.
                types.contains(WifiConfiguration.SECURITY_TYPE_OWE) &&
                    types.contains(WifiConfiguration.SECURITY_TYPE_OPEN) ->
                    R.string.wifi_security_type_open_owe

                types.contains(WifiConfiguration.SECURITY_TYPE_OWE) ->
                    R.string.wifi_security_type_owe

                types.contains(WifiConfiguration.SECURITY_TYPE_OPEN) ->
                    R.string.wifi_security_type_open

                types.contains(WifiConfiguration.SECURITY_TYPE_EAP_WPA3_ENTERPRISE_192_BIT) ->
                    R.string.wifi_security_type_wpa3_enterprise

                types.contains(WifiConfiguration.SECURITY_TYPE_EAP) ->
                    R.string.wifi_security_type_wpa2_enterprise

                types.contains(WifiConfiguration.SECURITY_TYPE_WEP) ->
                    R.string.wifi_security_type_wep

                else -> null
            }
        }
    }
}
