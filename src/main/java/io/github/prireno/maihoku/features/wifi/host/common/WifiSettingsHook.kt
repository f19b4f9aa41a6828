/*
 * Adds advanced connection options to the host Settings app's Wi-Fi dialogs and feeds their values
 * into the WifiConfiguration the dialog builds. For each target from resolveTargets, constructor
 * hooks add the extra UI once the controller and its view exist. The configuration-method hook
 * applies the options from the state kept for that controller and stages the final config with
 * WifiPolicyCommitHook. An optional onCheckedChanged hook shows or hides the field group to match
 * the toggle. The MIUI add-network, MIUI detail and native submit-guard installers run after the
 * loop whether or not any target was found.
 */
package io.github.prireno.maihoku.features.wifi.host.common

import android.net.wifi.WifiConfiguration
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.features.wifi.host.aosp.injectAosp
import io.github.prireno.maihoku.features.wifi.host.miui.MiuiSurface
import io.github.prireno.maihoku.features.wifi.host.miui.injectMiui
import io.github.prireno.maihoku.features.wifi.host.miui.installMiuiAddNetwork
import io.github.prireno.maihoku.features.wifi.host.miui.installMiuiWifiDetail
import io.github.prireno.maihoku.features.wifi.policy.WifiPolicyCommitHook
import io.github.prireno.maihoku.hook.BaseHook
import io.github.prireno.maihoku.hook.HookRuntime

object WifiSettingsHook : BaseHook() {

    private const val TAG = "WifiAdvancedConnection"

    override val name = TAG

    @Throws(NoSuchMethodException::class)
    override fun init(runtime: HookRuntime) {
        val targets = resolveTargets(runtime)
        // An empty target list is only logged, because the MIUI installers at the end may still
        // cover the dialog.
        if (targets.isEmpty()) MaiHokuLog.w(TAG, "No structurally matching AOSP Wi-Fi controller; checking OEM fragment")
        for (target in targets) {
            val controllerName = target.configMethod.declaringClass.name
            // Each matching constructor overload gets its own hook, and the index keeps the hook
            // keys distinct when a controller has several.
            target.constructors.forEachIndexed { index, constructor ->
                runtime.hooks.method(constructor.constructor, "wifi.advanced.controller-init.$controllerName.$index") {
                    after {
                        val controller = thisObject ?: return@after
                        val view = arg(constructor.viewArg) as? View ?: return@after
                        val mode = arg(constructor.modeArg) as? Int ?: return@after
                        val entry = arg(constructor.entryArg)
                        runCatching {
                            // Only a nonzero mode can take the MIUIX path; mode 0 always goes to
                            // AOSP injection.
                            if (mode != 0) {
                                val edit = hostView(view, view.context, runtime.packageName, "l_wifidialog")
                                // Both the l_wifidialog host view and the wifi_add_network_layout
                                // resource must exist; getIdentifier returns 0 for a missing
                                // layout, and that case falls through to AOSP injection.
                                if (edit != null && view.context.resources.getIdentifier("wifi_add_network_layout", "layout", runtime.packageName) != 0) {
                                    MaiHokuLog.i(TAG, "HyperOS connection/edit dialog detected; using MIUIX UI")
                                    // The MIUIX injection is posted to the view's queue, so it
                                    // runs after the constructor returns. Its failures are caught
                                    // and logged inside the posted block because the outer
                                    // runCatching has already finished.
                                    view.post {
                                        runCatching { injectMiui(controller, view, runtime.packageName, MiuiSurface.WIFI_DIALOG, entry) }
                                            .onFailure { MaiHokuLog.w(TAG, "MIUIX Wi-Fi dialog UI injection failed", it) }
                                    }
                                    // Returning here skips injectAosp, so only one set of fields
                                    // is added.
                                    return@after
                                }
                            }
                            injectAosp(controller, view, mode, entry, runtime.packageName)
                        }.onFailure { MaiHokuLog.w(TAG, "Unable to add advanced Wi-Fi fields", it) }
                    }
                }
            }
            runtime.hooks.method(target.configMethod, "wifi.advanced.configuration.$controllerName") {
                after {
                    val controller = thisObject ?: return@after
                    val config = result as? WifiConfiguration ?: return@after
                    // With no state for this controller, the host's own result is left as it is.
                    val state = WifiConnectionState.get(controller) ?: return@after
                    // An exception from applyOptions is treated as invalid input: the result
                    // becomes null so the caller gets no configuration, and a toast tells the
                    // user. A null return from applyOptions also leaves the host's result
                    // unchanged.
                    val applied = runCatching { applyOptions(state, config) }.getOrElse {
                        result = null
                        MaiHokuLog.w(TAG, "Invalid advanced options; blocking the attempted native configuration", it)
                        Toast.makeText(state.context, moduleString(state.context, R.string.wifi_advanced_invalid), Toast.LENGTH_LONG).show()
                        return@after
                    }
                    if (applied != null) {
                        result = applied.config
                        // The config that is staged is the same object that is returned to the
                        // host.
                        WifiPolicyCommitHook.stage(applied.config, state.context, applied.ssid, applied.expectation)
                    }
                }
            }
            // Class.methods lists only public methods, inherited ones included. A controller with
            // no public onCheckedChanged(CompoundButton, boolean) gets no toggle hook.
            val nativeToggle = target.configMethod.declaringClass.methods.firstOrNull {
                it.name == "onCheckedChanged" &&
                    it.parameterTypes.contentEquals(arrayOf(CompoundButton::class.java, Boolean::class.javaPrimitiveType!!))
            }
            if (nativeToggle != null) {
                runtime.hooks.method(nativeToggle, "wifi.advanced.native-toggle.$controllerName") {
                    after {
                        val button = arg(0) as? CompoundButton ?: return@after
                        val toggleId = button.context.resources.getIdentifier("wifi_advanced_togglebox", "id", runtime.packageName)
                        // Only the host's advanced toggle is handled; a toggle id of 0 means the
                        // resource does not exist in this host.
                        if (toggleId == 0 || button.id != toggleId) return@after
                        // This runs after the host's handler, so this visibility and the field
                        // visibility below override whatever the handler set.
                        button.visibility = View.VISIBLE
                        val fieldsId = button.context.resources.getIdentifier("wifi_advanced_fields", "id", runtime.packageName)
                        // The field group is looked up from the root view so it can sit anywhere
                        // in the dialog. If it is not found, nothing changes.
                        button.rootView.findViewById<View>(fieldsId)?.visibility = if (button.isChecked) View.VISIBLE else View.GONE
                    }
                }
            }
            MaiHokuLog.i(TAG, "DexKit Wi-Fi controller installed: $controllerName")
        }
        installMiuiAddNetwork(runtime)
        installMiuiWifiDetail(runtime)
        installNativeSubmitGuards(runtime)
    }
}
