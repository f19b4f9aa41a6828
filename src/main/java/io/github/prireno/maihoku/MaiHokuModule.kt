package io.github.prireno.maihoku

import io.github.libxposed.api.ModuleLoadedParam
import io.github.libxposed.api.PackageLoadedParam
import io.github.libxposed.api.SystemServerLoadedParam
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.prireno.maihoku.features.googleone.GoogleOneHook
import io.github.prireno.maihoku.features.mimessage.host.aosp.AospMessagingHook
import io.github.prireno.maihoku.features.mimessage.host.google.GoogleMessagesHook
import io.github.prireno.maihoku.features.wifi.host.common.WifiSettingsHook
import io.github.prireno.maihoku.features.wifi.policy.WifiPolicyCommitHook
import io.github.prireno.maihoku.features.wifi.service.WifiServiceBootstrap
import io.github.prireno.maihoku.hook.BaseHook
import io.github.prireno.maihoku.hook.HookRuntime

/**
 * The module's entry class, registered in META-INF/xposed/java_init.list. The framework creates it
 * once per process and reports each loaded package; each host package gets its features.
 */
class MaiHokuModule(base: XposedInterface, param: ModuleLoadedParam) : XposedModule(base, param) {
    private val wifiService = WifiServiceBootstrap(this, ::initialize)

    init {
        wifiService.onModuleLoaded(param.isSystemServer)
    }

    override fun onSystemServerLoaded(param: SystemServerLoadedParam) {
        wifiService.onSystemServerStarting(param.classLoader)
    }

    override fun onPackageLoaded(param: PackageLoadedParam) {
        wifiService.onPackageReady(param.classLoader)
        // Only a host's own package gets hooks, not the other packages loaded into its process.
        if (!param.isFirstPackage) return
        val hooks = when (param.packageName) {
            SETTINGS -> listOf(WifiSettingsHook, WifiPolicyCommitHook)
            GOOGLE_ONE -> listOf(GoogleOneHook)
            GOOGLE_MESSAGES -> listOf(GoogleMessagesHook)
            AOSP_MESSAGING -> listOf(AospMessagingHook)
            else -> return
        }
        val runtime = HookRuntime(this, param.packageName, param.classLoader, moduleApplicationInfo)
        hooks.forEach { initialize(runtime, it) }
    }

    private fun initialize(runtime: HookRuntime, hook: BaseHook) {
        runCatching { hook.init(runtime) }
            .onSuccess { MaiHokuLog.i(TAG, "Installed ${hook.name} in ${runtime.packageName}") }
            .onFailure { MaiHokuLog.e(TAG, "Could not install ${hook.name} in ${runtime.packageName}", it) }
    }

    companion object {
        private const val TAG = "MaiHoku"
        const val SETTINGS = "com.android.settings"
        const val GOOGLE_ONE = "com.google.android.apps.subscriptions.red"
        const val GOOGLE_MESSAGES = "com.google.android.apps.messaging"
        const val AOSP_MESSAGING = "com.android.messaging"
    }
}
