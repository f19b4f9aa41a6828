package io.github.prireno.maihoku.features.wifi.service

import android.os.Handler
import android.os.Looper
import io.github.libxposed.api.XposedModule
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.hook.BaseHook
import io.github.prireno.maihoku.hook.HookRuntime

/**
 * Installs service-side hooks only inside the real `system_server` process.
 *
 * AOSP starts system services through `SystemServiceManager.startService(Class)`.
 * Watching that boundary lets MaiHoku patch the Wi-Fi service before it starts.
 */
internal class WifiServiceBootstrap(
    private val module: XposedModule,
    private val initialize: (HookRuntime, BaseHook) -> Unit,
) {
    private var systemServerProcess = false
    private var systemServerRetryPosted = false

    fun onModuleLoaded(isSystemServer: Boolean) {
        systemServerProcess = isSystemServer
        if (!isSystemServer) return

        MaiHokuLog.i(TAG, "Module loaded in system_server; preparing Wi-Fi service hook")
        // This first attempt can fail while SystemServiceManager is not yet visible; the retries
        // below cover that.
        trySystemServerInit(Thread.currentThread().contextClassLoader)

        // Keeps a single retry chain if this method is called again.
        if (!systemServerRetryPosted) {
            systemServerRetryPosted = true
            val mainLooper = Looper.getMainLooper()
            // Without a main looper there are no retries; only the other callbacks can install the
            // hook.
            val handler = mainLooper?.let { Handler(it) } ?: return
            var attempts = 0

            // Retry once a second on the main looper, at most 60 times, until the hook is installed.
            handler.post(
                object : Runnable {
                    override fun run() {
                        trySystemServerInit(Thread.currentThread().contextClassLoader)
                        if (!WifiServicePolicyHook.isInstalled() && ++attempts < 60) {
                            handler.postDelayed(this, 1_000)
                        }
                    }
                },
            )
        }
    }

    fun onSystemServerStarting(classLoader: ClassLoader) {
        MaiHokuLog.i(TAG, "System server starting: initializing Wi-Fi policy compatibility hook")
        systemServerProcess = true
        trySystemServerInit(classLoader)
    }

    fun onPackageReady(classLoader: ClassLoader) {
        // Package callbacks act only once this process is known to be system_server.
        if (systemServerProcess) trySystemServerInit(classLoader)
    }

    /**
     * Serializes calls from the main looper and from the hook callbacks.
     */
    @Synchronized
    private fun trySystemServerInit(preferred: ClassLoader?) {
        // Once the Wi-Fi service hook is in place, every later call returns here.
        if (!systemServerProcess || WifiServicePolicyHook.isInstalled()) return

        // Use the first of the preferred, thread context and system loaders
        // that can see SystemServiceManager.
        val loader =
            listOfNotNull(
                preferred,
                Thread.currentThread().contextClassLoader,
                ClassLoader.getSystemClassLoader(),
            ).distinct().firstOrNull { candidate ->
                runCatching {
                    candidate.loadClass("com.android.server.SystemServiceManager")
                }.isSuccess
            } ?: return

        val runtime = HookRuntime(module, "android", loader, module.moduleApplicationInfo)
        initialize(runtime, WifiServicePolicyHook)
        // Covers a Wi-Fi service that is already running, for which startService will not be
        // called again.
        WifiServicePolicyHook.tryRunningService(runtime)
    }

    private companion object {
        const val TAG = "MaiHoku"
    }
}
