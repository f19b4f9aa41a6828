/*
 * Two install paths feed one synchronized installer: a before-hook on
 * `SystemServiceManager.startService` that catches Wi-Fi service classes as they start, and
 * `tryRunningService`, which finds a Wi-Fi service already registered with `ServiceManager`. Both
 * pass that service's class loader to `installWifiServiceHook`, which resolves the upgrade method,
 * registers an after-hook on it and then sets `installed`. The after-hook reads the profile's mode
 * through `WifiSecurityPolicyStore` using the Wi-Fi service's own context, found by reflection.
 * Each later call returns early once `installed` is true, so the hook is registered at most once.
 */
package io.github.prireno.maihoku.features.wifi.service

import android.content.Context
import android.net.wifi.WifiConfiguration
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.features.wifi.core.WifiConfigurationOverride
import io.github.prireno.maihoku.features.wifi.policy.WifiSecurityMode
import io.github.prireno.maihoku.features.wifi.policy.WifiSecurityPolicyStore
import io.github.prireno.maihoku.hook.BaseHook
import io.github.prireno.maihoku.hook.HookRuntime
import org.luckypray.dexkit.query.FindMethod
import org.luckypray.dexkit.query.matchers.MethodMatcher
import java.io.File
import java.lang.reflect.Method

/**
 * Suppresses the Wi-Fi service's automatic security upgrade for profiles whose
 * stored policy is WPA2 or OPEN.
 *
 * The upgrade method is looked up by its AOSP name first, then by a DexKit
 * string fingerprint in the Wi-Fi service jar.
 */
internal object WifiServicePolicyHook : BaseHook() {
    private const val TAG = "WifiPolicyService"

    override val name = "WifiSecurityPolicyService"

    /**
     * Read without a lock through `isInstalled`, including by the bootstrap's retry loop, and
     * written only inside the synchronized installer after the hook is registered, so a failed
     * resolution leaves it false and a later trigger tries again.
     */
    @Volatile
    private var installed = false

    fun isInstalled(): Boolean = installed

    override fun init(runtime: HookRuntime) {
        val startService =
            runtime.classLoader
                .loadClass("com.android.server.SystemServiceManager")
                .getDeclaredMethod("startService", Class::class.java)

        // A before-hook runs ahead of the service's start, so the upgrade method can be hooked
        // first; the Wi-Fi class loader is taken from the service class passed as the argument.
        runtime.hooks.method(startService, "wifi.policy.service-loader") { before {
                val type = arg(0) as? Class<*> ?: return@before
                // This is a case-insensitive substring test, so more than one service class can
                // pass; the `installed` guard turns each later pass into a no-op.
                if (!type.name.contains("wifi", ignoreCase = true)) return@before
                val loader = type.classLoader ?: return@before
                // Failures are caught here so they are logged instead of being thrown into
                // `startService`.
                try {
                    installWifiServiceHook(runtime, loader)
                } catch (failure: Throwable) {
                    MaiHokuLog.e(TAG, "Failed to install per-SSID Wi-Fi policy", failure)
                }
            } }
        MaiHokuLog.i(TAG, "Waiting for the APEX Wi-Fi service ClassLoader")
    }

    fun tryRunningService(runtime: HookRuntime) {
        if (installed) return
        runCatching {
            // `checkService` yields null while no "wifi" service is registered, and this method
            // then returns without logging.
            val service =
                Class
                    .forName("android.os.ServiceManager")
                    .getMethod("checkService", String::class.java)
                    .invoke(null, "wifi")
                    ?: return
            val loader = service.javaClass.classLoader ?: return
            // Only a class in the Wi-Fi server package supplies the loader; any other class ends
            // the attempt quietly.
            if (!service.javaClass.name.startsWith("com.android.server.wifi.")) return
            installWifiServiceHook(runtime, loader)
        }.onFailure { failure ->
            MaiHokuLog.w(TAG, "Late Wi-Fi service discovery failed", failure)
        }
    }

    /**
     * The startup hook and late discovery may call in from different threads, so `installed` is
     * checked again under the lock.
     */
    @Synchronized
    private fun installWifiServiceHook(
        runtime: HookRuntime,
        loader: ClassLoader,
    ) {
        if (installed) return
        val method = resolveUpgradeMethod(runtime, loader) ?: run {
            MaiHokuLog.w(
                TAG,
                "Unable to identify a unique Wi-Fi auto-upgrade method; original service unchanged",
            )
            return
        }

        // After the upgrade method ran, keep only the type chosen for this profile.
        runtime.hooks.method(method, "wifi.policy.suppress-auto-upgrade") { after {
                // As an after-hook it runs once the original method has added its types, so it can
                // cut them back whatever the original added.
                val configuration = arg(0) as? WifiConfiguration ?: return@after
                val ssid = configuration.SSID ?: return@after
                if (ssid.isBlank()) return@after
                // Any failure is logged and the configuration keeps whatever the original method
                // left in it.
                runCatching {
                    val context = serviceContext(loader) ?: return@after
                    // A non-null pending mode wins over the stored one.
                    val mode = WifiSecurityPolicyStore.pendingMode(context, configuration)
                        ?: WifiSecurityPolicyStore.get(context, configuration)
                    val securityType =
                        when (mode) {
                            WifiSecurityMode.WPA2 -> WifiConfiguration.SECURITY_TYPE_PSK
                            WifiSecurityMode.OPEN -> WifiConfiguration.SECURITY_TYPE_OPEN
                            else -> return@after
                        }
                    if (
                        WifiConfigurationOverride.keepOnlySecurityType(
                            configuration,
                            securityType,
                        )
                    ) {
                        // Logged only when `keepOnlySecurityType` returns true.
                        MaiHokuLog.d(TAG, "Excluded automatic security upgrade for a ${mode.value} network")
                    }
                }.onFailure { failure ->
                    MaiHokuLog.w(
                        TAG,
                        "Cannot enforce security selection; keeping stock Wi-Fi behavior",
                        failure,
                    )
                }
            } }
        installed = true
        MaiHokuLog.i(TAG, "Per-profile security policy installed on Wi-Fi APEX ClassLoader")
    }

    private fun resolveUpgradeMethod(
        runtime: HookRuntime,
        loader: ClassLoader,
    ): Method? {
        // The named method is accepted only if it returns a primitive boolean; otherwise the
        // search moves on to DexKit.
        runCatching {
            loader
                .loadClass("com.android.server.wifi.WifiConfigurationUtil")
                .getDeclaredMethod(
                    "addUpgradableSecurityTypeIfNecessary",
                    WifiConfiguration::class.java,
                ).takeIf { it.returnType == Boolean::class.javaPrimitiveType }
        }.getOrNull()?.let {
            MaiHokuLog.i(TAG, "Found Wi-Fi auto-upgrade method using verified AOSP signature")
            return it
        }

        // Fall back to a DexKit string fingerprint in the Wi-Fi service jar;
        // an ambiguous match stops the search.
        val candidatePaths =
            listOf(
                "/apex/com.android.wifi/javalib/service-wifi.jar",
                "/system/framework/service-wifi.jar",
            )

        // The APEX jar is tried before the framework jar, and any path that is not a regular file
        // is skipped.
        for (path in candidatePaths) {
            if (!File(path).isFile) continue

            val methods =
                runCatching {
                    runtime.dexKit.useBridgeForPath(path) { bridge ->
                        bridge
                            .findMethod(
                                FindMethod
                                    .create()
                                    .matcher(
                                        MethodMatcher
                                            .create()
                                            .apply {
                                                returnType = "boolean"
                                                paramTypes = listOf("android.net.wifi.WifiConfiguration")
                                                usingStrings("Failed to add upgradable security type")
                                            },
                                    ),
                            ).mapNotNull { result -> runCatching { result.getMethodInstance(loader) }.getOrNull() }
                            .filter { method ->
                                method.returnType == Boolean::class.javaPrimitiveType &&
                                    method.parameterTypes.contentEquals(arrayOf(WifiConfiguration::class.java))
                            }.distinct()
                    }
                }.onFailure {
                    MaiHokuLog.w(TAG, "Wi-Fi DexKit scan not available", it)
                }.getOrNull()

            // With exactly one match the search ends here; with no match, or a failed scan, the
            // next path is tried.
            if (methods != null && methods.size == 1) {
                MaiHokuLog.i(TAG, "Found auto-upgrade method using DexKit Wi-Fi APEX fingerprint")
                return methods.single()
            }
            if (methods != null && methods.size > 1) {
                MaiHokuLog.w(
                    TAG,
                    "Ambiguous Wi-Fi upgrade fingerprint; skipping unsafe method selection",
                )
                // With more than one match the loop stops, so the method returns null without
                // checking the remaining paths.
                break
            }
        }

        return null
    }

    /**
     * Reflection errors are not caught here; they reach the caller's `runCatching`. A null
     * `WifiInjector` instance yields null.
     */
    private fun serviceContext(loader: ClassLoader): Context? {
        val injector = loader.loadClass("com.android.server.wifi.WifiInjector")
        val instance =
            injector
                .getDeclaredMethod("getInstance")
                .invoke(null)
                ?: return null
        return injector
            .getDeclaredMethod("getContext")
            .invoke(instance) as? Context
    }
}
