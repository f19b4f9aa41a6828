/*
 * Uses DexKit to find the host's Wi-Fi controller classes: methods with no parameters that return
 * a WifiConfiguration and use CONFIG_FINGERPRINT, kept to one per declaring class. Each class is
 * then paired with its constructors that take a View, a Wi-Fi entry type and an int, and the
 * position of each of these parameters is recorded. Classes with no such constructor are dropped.
 * Any exception during the search yields an empty list instead of stopping the hook.
 */
package io.github.prireno.maihoku.features.wifi.host.common

import android.net.wifi.WifiConfiguration
import android.view.View
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.hook.HookRuntime

private const val TAG = "WifiAdvancedConnection"

internal fun resolveTargets(runtime: HookRuntime): List<Targets> = runCatching {
    runtime.dexKit.useBridge { bridge ->
        bridge.findMethod {
            matcher {
                returnType = "android.net.wifi.WifiConfiguration"
                paramTypes = emptyList()
                // Candidates are matched by a string literal in the method body, not by class or
                // method name.
                usingStrings(CONFIG_FINGERPRINT)
            }
        }
            .mapNotNull { runCatching { it.getMethodInstance(runtime.classLoader) }.getOrNull() }
            .filter { it.parameterCount == 0 && it.returnType == WifiConfiguration::class.java }
            .distinctBy { it.declaringClass }
            .also { MaiHokuLog.i(TAG, "DexKit found ${it.size} Wi-Fi configuration candidates") }
            .mapNotNull { config ->
                val controller = config.declaringClass
                // Both entry types are accepted and compared by class name, so either one
                // qualifies a constructor.
                val entryTypes = setOf(
                    "com.android.wifitrackerlib.WifiEntry",
                    "com.android.settingslib.wifi.AccessPoint"
                )
                // A constructor qualifies only when it has all three parameter types; if a type
                // appears more than once, its first position is the one recorded.
                val constructors = controller.declaredConstructors.filter {
                    val types = it.parameterTypes
                    View::class.java in types &&
                        types.indexOfFirst { type -> type.name in entryTypes } != -1 &&
                        Int::class.javaPrimitiveType in types
                }.map {
                    // Setting isAccessible lets non-public constructors be used through
                    // reflection.
                    it.apply { isAccessible = true }.let { constructor ->
                        val types = constructor.parameterTypes
                        // For example, parameters (Context, View, WifiEntry, int) give a View
                        // index of 1, an entry index of 2 and an int index of 3, which the hook
                        // reads as viewArg, entryArg and modeArg.
                        ControllerConstructor(
                            constructor,
                            types.indexOf(View::class.java),
                            types.indexOfFirst { type -> type.name in entryTypes },
                            types.indexOf(Int::class.javaPrimitiveType)
                        )
                    }
                }
                // A controller with no qualifying constructor is dropped, so its configuration
                // method is not hooked either.
                if (constructors.isEmpty()) null else config.also { it.isAccessible = true }
                    .also { MaiHokuLog.i(TAG, "Identified ${constructors.size} constructor overloads for ${controller.simpleName}") }
                    .let { Targets(it, constructors) }
            }
    }
}.getOrElse {
    // The empty list lets WifiSettingsHook skip the controller hooks and go on to the MIUI
    // installers.
    MaiHokuLog.w(TAG, "DexKit resolution failed", it)
    emptyList()
}

// String literal used by the targeted Wi-Fi configuration method.
const val CONFIG_FINGERPRINT = "Unknown phase2 method"
