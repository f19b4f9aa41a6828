/*
 * Hooks the Settings app's Wi-Fi submit actions so a submit is skipped when explicit advanced
 * edits leave the controller unable to produce a WifiConfiguration. The first guard wraps
 * AddNetworkFragment.handleSubmitAction and reaches the controller through a fragment field. The
 * second wraps each onSubmit in WifiSettings and WifiDialogActivity and gets the controller from
 * the dialog's getController. Both then look up per-controller state in WifiConnectionState and
 * pass straight through unless hasExplicitEdits holds.
 */
package io.github.prireno.maihoku.features.wifi.host.common

import android.net.wifi.WifiConfiguration
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.hook.HookRuntime

private const val TAG = "WifiAdvancedConnection"

internal fun installNativeSubmitGuards(runtime: HookRuntime) {
    runCatching {
        val addNetworkFragment = runtime.classLoader.loadClass("com.android.settings.wifi.AddNetworkFragment")
        val handleSubmitAction = addNetworkFragment.getDeclaredMethod("handleSubmitAction")
        // If zero or several fields match, this returns normally, so neither the installed nor the
        // unavailable message is logged.
        val controllerField = addNetworkFragment.declaredFields.singleOrNull { field ->
            field.type.declaredMethods.any { method ->
                method.parameterCount == 0 &&
                    method.returnType == WifiConfiguration::class.java &&
                    method.name == "getConfig"
            }
        }?.apply { isAccessible = true } ?: return@runCatching
        runtime.hooks.around(handleSubmitAction, "wifi.advanced.validate-add-network-submit") {
            val fragment = thisObject ?: return@around proceed()
            // Any failure while reading the controller falls back to the original call, so lookup
            // errors never block a submit.
            val controller = runCatching { controllerField.get(fragment) }.getOrNull() ?: return@around proceed()
            val controls = WifiConnectionState.get(controller) ?: return@around proceed()
            if (!hasExplicitEdits(controls)) return@around proceed()
            // getConfig runs here only as a check; the built config is not handed to the original
            // method.
            val config = runCatching {
                controller.javaClass.getMethod("getConfig").invoke(controller) as? WifiConfiguration
            }.onFailure {
                MaiHokuLog.w(TAG, "AddNetwork submit validation failed", it)
            }.getOrNull()
            // Returning null without calling proceed skips the original submit entirely.
            if (config == null) {
                MaiHokuLog.w(TAG, "AddNetwork submit blocked by invalid explicit advanced edit")
                null
            } else {
                proceed()
            }
        }
        MaiHokuLog.i(TAG, "AOSP AddNetworkFragment submit validation installed")
    }.onFailure {
        MaiHokuLog.d(TAG, "AOSP AddNetworkFragment submit guard not available on this ROM")
    }

    // A class missing on this ROM is skipped without logging.
    listOf(
        "com.android.settings.wifi.WifiSettings",
        "com.android.settings.wifi.WifiDialogActivity"
    ).forEach { name ->
        val hostClass = runCatching { runtime.classLoader.loadClass(name) }.getOrNull() ?: return@forEach
        // Parameters are matched by simple name, so either dialog variant is accepted.
        val submits = hostClass.declaredMethods.filter { method ->
            method.name == "onSubmit" &&
                method.parameterCount == 1 &&
                method.parameterTypes[0].simpleName in setOf("WifiDialog", "WifiDialog2")
        }
        submits.forEach { submit ->
            runtime.hooks.around(
                submit,
                "wifi.advanced.validate-submit.${submit.declaringClass.name}.${submit.parameterTypes[0].simpleName}"
            ) {
                val dialog = arg(0) ?: return@around proceed()
                // getMethod finds only public methods, inherited ones included.
                val controller = runCatching { dialog.javaClass.getMethod("getController").invoke(dialog) }.getOrNull()
                    ?: return@around proceed()
                val controls = WifiConnectionState.get(controller) ?: return@around proceed()
                if (!hasExplicitEdits(controls)) return@around proceed()
                val config = runCatching {
                    controller.javaClass.getMethod("getConfig").invoke(controller) as? WifiConfiguration
                }.onFailure {
                    MaiHokuLog.w(TAG, "Wi-Fi connection preview failed", it)
                }.getOrNull()
                if (config == null) {
                    MaiHokuLog.w(TAG, "Blocked native submit with invalid advanced Wi-Fi options")
                    null
                } else {
                    proceed()
                }
            }
        }
        // Logged even when no onSubmit matched and the count is zero.
        MaiHokuLog.i(TAG, "Native Wi-Fi submit guards installed for ${hostClass.simpleName}: ${submits.size}")
    }
}
