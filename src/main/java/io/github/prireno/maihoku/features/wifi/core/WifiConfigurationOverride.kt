/*
 * Edits a WifiConfiguration's security settings by reflection on non-public platform members. Most
 * edits either call a setter or getter keyed by security type, or copy the security params list,
 * change the copies and write the whole list back through setSecurityParamsList. Changes to copies
 * reach the configuration only when that list is set again. savedFlags and verifySaeH2eOnly only
 * read state back.
 */
package io.github.prireno.maihoku.features.wifi.core

import android.net.wifi.WifiConfiguration
import android.os.Build
import io.github.prireno.maihoku.features.wifi.policy.WifiSecurityMode

/**
 * Overrides Wi-Fi security behaviour through hidden platform APIs.
 */
object WifiConfigurationOverride {
    private val configClass = WifiConfiguration::class.java

    /**
     * Resolved on first use and then cached, so if the hidden method is absent, the lookup throws
     * at that first call.
     */
    private val setByType by lazy {
        configClass.getDeclaredMethod("setSecurityParams", Int::class.javaPrimitiveType)
            .apply { isAccessible = true }
    }

    private val getByType by lazy {
        configClass.getDeclaredMethod("getSecurityParams", Int::class.javaPrimitiveType).apply {
            isAccessible = true
        }
    }

    /**
     * Applies the target security type to the provided [WifiConfiguration].
     *
     * For system mode the configuration is left untouched. For all other modes,
     * SecurityParams are configured; open and OWE modes also clear the pre-shared key.
     */
    fun applySecurity(config: WifiConfiguration, mode: WifiSecurityMode) {
        when (mode) {
            WifiSecurityMode.SYSTEM -> Unit

            WifiSecurityMode.WPA2,
            WifiSecurityMode.WPA3,
            WifiSecurityMode.OPEN,
            WifiSecurityMode.OWE -> setByType.invoke(config, mode.securityType!!)

            // PSK is set first and SAE params from the static factory are then appended, so the
            // configuration holds both types; addSecurityParams is looked up by the runtime class
            // of the created object.
            WifiSecurityMode.TRANSITION -> {
                setByType.invoke(config, WifiConfiguration.SECURITY_TYPE_PSK)
                val extra = createSecurityParams(WifiConfiguration.SECURITY_TYPE_SAE)
                configClass.getDeclaredMethod("addSecurityParams", extra.javaClass)
                    .apply { isAccessible = true }
                    .invoke(config, extra)
            }
        }

        // Runs after the params are set, so open and OWE configurations carry no pre-shared key.
        if (mode == WifiSecurityMode.OPEN || mode == WifiSecurityMode.OWE) {
            config.preSharedKey = null
        }
    }

    /**
     * PMF is set on copies of every params entry, and a sensitive type keeps PMF even when
     * required is false. With PSK plus SAE and required=false, PSK gets false and SAE gets true.
     * With only SAE, the call throws, since no entry could drop PMF.
     */
    fun applyPmf(config: WifiConfiguration, required: Boolean) {
        val params = securityParamsCopies(config)
        check(params.isNotEmpty()) { "Missing security parameters" }
        val types = params.map { it.javaClass.getMethod("getSecurityType").invoke(it) as Int }
        // Security types for which PMF is always required
        val sensitive = setOf(
            WifiConfiguration.SECURITY_TYPE_SAE,
            WifiConfiguration.SECURITY_TYPE_OWE,
            WifiConfiguration.SECURITY_TYPE_EAP_WPA3_ENTERPRISE,
            WifiConfiguration.SECURITY_TYPE_OSEN
        )
        if (!required && types.all { it in sensitive }) {
            throw IllegalArgumentException("All selected security types require PMF")
        }
        params.zip(types).forEach { (param, type) ->
            param.javaClass.getMethod("setRequirePmf", Boolean::class.javaPrimitiveType)
                .invoke(param, required || type in sensitive)
        }
        setSecurityParamsList(config, params)
        // Also sets a direct requirePmf field where one exists; any failure here is ignored.
        runCatching {
            val field = configClass.getDeclaredField("requirePmf")
            field.isAccessible = true
            field.setBoolean(config, required)
        }
    }

    fun applySaeH2eOnly(config: WifiConfiguration, enabled: Boolean) {
        val method = configClass.getDeclaredMethod("enableSaeH2eOnlyMode", Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }
        // A configuration without SAE params fails with IllegalArgumentException before
        // enableSaeH2eOnlyMode runs.
        getByType.invoke(config, WifiConfiguration.SECURITY_TYPE_SAE)
            ?: throw IllegalArgumentException("SAE security parameters not present")
        method.invoke(config, enabled)
    }

    fun verifySaeH2eOnly(config: WifiConfiguration, expected: Boolean): Boolean {
        val params = getByType.invoke(config, WifiConfiguration.SECURITY_TYPE_SAE) ?: return false
        val method = params.javaClass.getMethod("isSaeH2eOnlyMode")
        // A null or non-Boolean result never equals expected, so it yields false, as does a
        // missing SAE entry.
        return (method.invoke(params) as? Boolean) == expected
    }

    fun securityParamsCopies(config: WifiConfiguration): List<Any> {
        val read = configClass.getDeclaredMethod("getSecurityParamsList").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val raw = read.invoke(config) as List<Any>
        // Each entry is duplicated through its class's copy constructor, so callers can edit the
        // results without touching the configuration.
        return raw.map { params ->
            params.javaClass.getConstructor(params.javaClass).newInstance(params)
        }
    }

    fun setSecurityParamsList(config: WifiConfiguration, params: List<Any>) {
        // singleOrNull also yields null when several overloads match, so both zero and multiple
        // List-taking matches end in NoSuchMethodException.
        val method = configClass.declaredMethods.singleOrNull { method ->
            method.name == "setSecurityParams" &&
                method.parameterTypes.size == 1 &&
                List::class.java.isAssignableFrom(method.parameterTypes[0])
        } ?: throw NoSuchMethodException("setSecurityParams(List)")
        method.isAccessible = true
        method.invoke(config, params)
    }

    fun applyMacRandomization(config: WifiConfiguration, setting: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) throw UnsupportedOperationException("MAC randomization configuration requires API 33")
        config.macRandomizationSetting = setting
    }

    /**
     * Returns false and leaves the list unchanged when the target type has no params; otherwise
     * that single entry replaces the list.
     */
    fun keepOnlySecurityType(config: WifiConfiguration, targetType: Int): Boolean {
        val params = getByType.invoke(config, targetType) ?: return false
        setSecurityParamsList(config, listOf(params))
        return true
    }

    /**
     * pmf and h2e are null when their value could not be read, and h2e is read only for SAE
     * entries.
     */
    data class SavedFlags(val type: Int, val pmf: Boolean?, val h2e: Boolean?)

    /**
     * Only enabled entries are reported, and any reflection failure during the read returns an
     * empty list instead of throwing.
     */
    fun savedFlags(config: WifiConfiguration): List<SavedFlags> = runCatching {
        securityParamsCopies(config)
            .filter { it.javaClass.getMethod("isEnabled").invoke(it) == true }
            .map { params ->
                val type = params.javaClass.getMethod("getSecurityType").invoke(params) as Int
                SavedFlags(
                    type = type,
                    pmf = runCatching { params.javaClass.getMethod("isRequirePmf").invoke(params) as Boolean }.getOrNull(),
                    h2e = if (type == WifiConfiguration.SECURITY_TYPE_SAE)
                        runCatching { params.javaClass.getMethod("isSaeH2eOnlyMode").invoke(params) as Boolean }.getOrNull()
                    else null
                )
            }
    }.getOrElse { emptyList() }

    private fun createSecurityParams(type: Int): Any {
        val clazz = Class.forName("android.net.wifi.SecurityParams")
        return clazz.getMethod("createSecurityParamsBySecurityType", Int::class.javaPrimitiveType)
            .invoke(null, type)
    }
}
