/*
 * Resolves the host's MIUIX Folme state style for one view and wraps its to, setTo and cancel
 * methods as NativeMiuiExpansion lambdas. Every lookup happens once, at creation. If any lookup
 * throws, the result is null. Afterwards each lambda catches its own failure, either returning
 * false or only logging it.
 */
package io.github.prireno.maihoku.features.wifi.host.miui

import android.view.View
import io.github.prireno.maihoku.MaiHokuLog

private const val TAG = "WifiAdvancedConnection"

fun createNativeMiuixFolmeExpansion(viewport: View): NativeMiuiExpansion? {
    return runCatching {
        val loader = viewport.context.classLoader
        val folmeClass = Class.forName("miuix.animation.Folme", false, loader)
        val propertyClass = Class.forName("miuix.animation.property.ViewProperty", false, loader)
        // Static fields are read with a null receiver, and they serve as the property keys in each
        // target array below.
        val height = propertyClass.getField("HEIGHT").get(null)
        val alpha = propertyClass.getField("ALPHA").get(null)
        val styleHolder = folmeClass
            .getMethod("useAt", Array<View>::class.java)
            .invoke(null, arrayOf(viewport))!!
        val state = styleHolder.javaClass.getMethod("state").invoke(styleHolder)!!
        state.javaClass
            .getMethod("setEase", Int::class.javaPrimitiveType, FloatArray::class.java)
            .invoke(state, -2, floatArrayOf(1f, 0.2f))
        // These take Object varargs, so the targets go in as one array argument.
        val to = state.javaClass.getMethod("to", Array<Any>::class.java)
        val setTo = state.javaClass.getMethod("setTo", Array<Any>::class.java)
        val cancel = state.javaClass.getMethod("cancel")
        MaiHokuLog.i(
            TAG,
            "Native MIUIX Folme IStateStyle installed: state=${state.javaClass.name} height=${height != null} alpha=${alpha != null}"
        )
        // For example, animate(480, false) sends [HEIGHT, 480, ALPHA, 0f] through to, while snap
        // sends the same array through setTo. Both return true only when the call does not throw.
        NativeMiuiExpansion(
            animate = { targetHeight, targetAlpha ->
                runCatching {
                    to.invoke(
                        state,
                        arrayOf(height, targetHeight, alpha, if (targetAlpha) 1f else 0f)
                    )
                    true
                }.onFailure { MaiHokuLog.w(TAG, "Native Folme state.to failed", it) }
                    .getOrDefault(false)
            },
            cancel = {
                runCatching {
                    cancel.invoke(state)
                }.onFailure { MaiHokuLog.w(TAG, "Native Folme cancel failed", it) }
            },
            snap = { targetHeight, targetAlpha ->
                runCatching {
                    setTo.invoke(
                        state,
                        arrayOf(height, targetHeight, alpha, if (targetAlpha) 1f else 0f)
                    )
                    true
                }.onFailure { MaiHokuLog.w(TAG, "Native Folme snap failed", it) }
                    .getOrDefault(false)
            }
        )
    }.onFailure {
        MaiHokuLog.w(TAG, "Native MIUIX Folme animation unavailable", it)
    }.getOrNull()
}
