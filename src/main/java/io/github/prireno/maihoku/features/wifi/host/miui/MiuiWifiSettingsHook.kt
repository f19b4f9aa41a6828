/*
 * Hooks a Xiaomi Settings app's Wi-Fi screens, finding the saved-network editor and the
 * add-network fragment through DexKit fingerprints instead of fixed class names. For each screen,
 * a hook on onActivityCreated defers injectMiui onto the fragment's view, and the save path is
 * wrapped so that options held in WifiConnectionState are merged into the WifiConfiguration by
 * applyOptions and then staged with WifiPolicyCommitHook. When applyOptions throws, a toast is
 * shown and the save is not completed, so the editor stays open. Each installer stops early,
 * without hooking, when no target or more than one target matches.
 */
package io.github.prireno.maihoku.features.wifi.host.miui

import android.net.wifi.WifiConfiguration
import android.os.Bundle
import android.view.View
import android.widget.Toast
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.features.wifi.host.common.WifiConnectionState
import io.github.prireno.maihoku.features.wifi.host.common.applyOptions
import io.github.prireno.maihoku.features.wifi.host.common.hasExplicitEdits
import io.github.prireno.maihoku.features.wifi.host.common.moduleString
import io.github.prireno.maihoku.features.wifi.policy.WifiPolicyCommitHook
import io.github.prireno.maihoku.hook.HookRuntime
import org.luckypray.dexkit.query.FindMethod
import org.luckypray.dexkit.query.matchers.MethodMatcher

private const val TAG = "WifiAdvancedConnection"

fun installMiuiWifiDetail(runtime: HookRuntime) {
    // Any DexKit or reflection failure inside this block is logged and becomes an empty list, so
    // installation then ends at the empty check below.
    val classes = runCatching {
        runtime.dexKit.useBridge { bridge ->
            val matcher = MethodMatcher.create().apply {
                returnType = "void"
                paramTypes = listOf("android.os.Bundle")
                // Candidates are void methods taking a Bundle that use this string; each one is
                // kept only if its declaring class has a superclass whose simple name is
                // EditPreferenceFragment and declares onSave(boolean).
                usingStrings("AmlMiuiWifiService")
            }
            bridge.findMethod(FindMethod.create().matcher(matcher))
                .mapNotNull { method -> runCatching { method.getMethodInstance(runtime.classLoader) }.getOrNull() }
                .filter {
                    val cls = it.declaringClass
                    cls.superclass?.simpleName == "EditPreferenceFragment" &&
                        cls.declaredMethods.any { m -> m.name == "onSave" && m.parameterTypes.contentEquals(arrayOf(Boolean::class.javaPrimitiveType!!)) }
                }
                .map { it.declaringClass }
                .distinct()
        }
    }
        .onFailure { MaiHokuLog.w(TAG, "DexKit Xiaomi edit-network fingerprint failed", it) }
        .getOrNull().orEmpty()
    if (classes.isEmpty()) { MaiHokuLog.i(TAG, "No Xiaomi saved-network editor recognized"); return }
    // With two or more matching classes there is no way to choose one, so nothing is hooked.
    if (classes.size != 1) {
        MaiHokuLog.w(TAG, "Multiple Xiaomi saved-network editors matched; skipping unsafe injection")
        return
    }
    val owner = classes.single()
    // getMethod also finds inherited public methods, but it throws NoSuchMethodException outside
    // the runCatching above if the method is absent.
    val onCreate = owner.getMethod("onActivityCreated", Bundle::class.java)
    val getView = owner.getMethod("getView")
    // The Bundle-based save of the editor is declared in its base fragment
    val onSave = owner.superclass.getDeclaredMethod("onSave", Bundle::class.java).apply { isAccessible = true }
    // If no field has the WifiEntry type, entryField is null and injection receives a null entry.
    val entryField = owner.declaredFields.firstOrNull { it.type.name == "com.android.wifitrackerlib.WifiEntry" }
        ?.apply { isAccessible = true }

    runtime.hooks.method(onCreate, "wifi.advanced.miui.detail-init") {
        after {
            val fragment = thisObject ?: return@after
            val view = runCatching { getView.invoke(fragment) as? View }.getOrNull() ?: return@after
            // Posting runs the injection after onActivityCreated returns; the entry field is read
            // at that later moment, not at hook time.
            view.post {
                val entry = runCatching { entryField?.get(fragment) }.getOrNull()
                runCatching {
                    injectMiui(fragment, view, runtime.packageName, MiuiSurface.SAVED_EDIT, entry)
                }.onFailure { MaiHokuLog.w(TAG, "Xiaomi saved Wi-Fi editor UI injection failed", it) }
            }
        }
    }

    // onSave(Bundle) lives in the base class, so other subclasses also reach this hook; the
    // isInstance check lets them, and fragments without injected state, save unchanged.
    runtime.hooks.around(onSave, "wifi.advanced.miui.detail-save") {
        val fragment = thisObject
        val state = fragment?.let(WifiConnectionState::get)
        if (fragment?.let(owner::isInstance) != true || state == null) return@around proceed()
        val bundle = args.firstOrNull() as? Bundle ?: return@around proceed()
        // The edited network is carried in the Bundle under "config"; without it the native save
        // runs untouched.
        val original = bundle.getParcelable<WifiConfiguration>("config") ?: return@around proceed()
        // applyOptions has three outcomes: throwing means the input is invalid, null means there
        // is nothing to change, and a value carries the new config together with the ssid and
        // expectation.
        val edited = runCatching { applyOptions(state, original) }
            .onFailure { MaiHokuLog.w(TAG, "Rejected invalid saved Wi-Fi edits; retaining Settings editor", it) }
            .getOrElse {
                Toast.makeText(state.context, moduleString(state.context, R.string.wifi_advanced_invalid), Toast.LENGTH_LONG).show()
                // Returning null without calling proceed skips the native save, which keeps the
                // invalid edits in the open editor.
                return@around null
            }
        if (edited == null) {
            MaiHokuLog.d(TAG, "Xiaomi saved Wi-Fi editor preserving original configuration")
        } else {
            // The Bundle is rewritten before proceed so that the native save persists the edited
            // config instead of the original.
            bundle.putParcelable("config", edited.config)
            WifiPolicyCommitHook.stage(edited.config, state.context, edited.ssid, edited.expectation)
            MaiHokuLog.i(TAG, "Xiaomi saved Wi-Fi editor passed explicitly changed fields to native save")
        }
        proceed()
    }
    MaiHokuLog.i(TAG, "DexKit installed Xiaomi saved-network editor hooks: ${owner.name}")
}

fun installMiuiAddNetwork(runtime: HookRuntime) {
    val methods = runCatching {
        runtime.dexKit.useBridge { bridge ->
            val matcher = MethodMatcher.create().apply {
                // Candidates are no-argument methods that build a WifiConfiguration and use both
                // strings; the filter also requires the declaring class to expose
                // onActivityCreated(Bundle) and a getView that returns a View.
                returnType = "android.net.wifi.WifiConfiguration"
                paramTypes = emptyList()
                usingStrings("MiuiAddNetworkFragment", "Unknown phase2 method")
            }
            bridge.findMethod(FindMethod.create().matcher(matcher))
                .mapNotNull { method -> runCatching { method.getMethodInstance(runtime.classLoader) }.getOrNull() }
                .filter { method ->
                    method.parameterCount == 0 &&
                        method.returnType == WifiConfiguration::class.java &&
                        method.declaringClass.methods.any { it.name == "onActivityCreated" && it.parameterTypes.contentEquals(arrayOf(Bundle::class.java)) } &&
                        method.declaringClass.methods.any { it.name == "getView" && it.parameterCount == 0 && View::class.java.isAssignableFrom(it.returnType) }
                }
                .distinct()
        }
    }.onFailure { MaiHokuLog.w(TAG, "MIUI DexKit target resolution failed", it) }.getOrNull().orEmpty()

    // Finding no add-network target is not logged, unlike the saved-network path.
    if (methods.isEmpty()) return
    if (methods.size != 1) {
        MaiHokuLog.w(TAG, "Ambiguous MIUI add-network configuration targets; leaving native Settings untouched")
        return
    }
    val configurationMethod = methods.single()
    val owner = configurationMethod.declaringClass
    val onActivityCreated = owner.getMethod("onActivityCreated", Bundle::class.java)
    val getView = owner.getMethod("getView")

    runtime.hooks.method(onActivityCreated, "wifi.advanced.miui.onActivityCreated") {
        after {
            val fragment = thisObject ?: return@after
            val root = runCatching { getView.invoke(fragment) as? View }.getOrNull()
            if (root == null) {
                MaiHokuLog.w(TAG, "MIUI view unavailable after onActivityCreated")
                return@after
            }
            root.post {
                // Manual add has no existing WifiEntry, so injection uses its default entry.
                runCatching { injectMiui(fragment, root, runtime.packageName, MiuiSurface.MANUAL_ADD) }
                    .onFailure { MaiHokuLog.w(TAG, "Unable to attach native MIUI Wi-Fi fields", it) }
            }
        }
    }

    // Replacing the builder's result means every caller of the builder receives the edited config,
    // or null when the options are invalid.
    runtime.hooks.method(configurationMethod, "wifi.advanced.miui.configuration") {
        after {
            val fragment = thisObject ?: return@after
            val original = result as? WifiConfiguration ?: return@after
            val state = WifiConnectionState.get(fragment) ?: return@after
            runCatching { applyOptions(state, original) }
                .onSuccess {
                    if (it != null) {
                        result = it.config
                        WifiPolicyCommitHook.stage(it.config, state.context, it.ssid, it.expectation)
                    }
                }
                .onFailure {
                    // A null result stops the native flow from submitting the unedited
                    // configuration.
                    result = null
                    MaiHokuLog.w(TAG, "Invalid MIUI Wi-Fi settings; refusing to submit native configuration", it)
                    Toast.makeText(state.context, moduleString(state.context, R.string.wifi_advanced_invalid), Toast.LENGTH_LONG).show()
                }
        }
    }

    // This is the no-argument onSave declared on the fragment itself, unlike the Bundle variant
    // used by the saved-network editor.
    val onSave = owner.getDeclaredMethod("onSave")
    runtime.hooks.around(onSave, "wifi.advanced.miui.validate-before-save") {
        val fragment = thisObject ?: return@around proceed()
        val state = WifiConnectionState.get(fragment) ?: return@around proceed()
        // Without explicit edits, the save goes ahead with no extra validation.
        if (!hasExplicitEdits(state)) return@around proceed()
        // The builder is called once ahead of the save; a null result or an exception stops the
        // save and keeps the editor open.
        val config = runCatching { configurationMethod.invoke(fragment) as? WifiConfiguration }
            .onFailure { MaiHokuLog.w(TAG, "MIUI pre-save config validation failed", it) }
            .getOrNull()
        if (config == null) {
            MaiHokuLog.w(TAG, "MIUI advanced validation rejected save; keeping editor open")
            return@around null
        }
        proceed()
    }
    MaiHokuLog.i(TAG, "DexKit installed MIUI native add-network hooks: ${owner.name}")
}
