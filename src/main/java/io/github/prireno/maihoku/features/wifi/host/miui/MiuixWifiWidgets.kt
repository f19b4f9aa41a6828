/*
 * Builds Wi-Fi settings widgets in the host's MIUIX style. Host layouts and colors are found by
 * name in the host package, and MIUIX classes are reached by reflection through the context's
 * class loader. Each reflective call is wrapped, so a failure is logged and comes back as null or
 * false instead of being thrown. When the host lacks a resource, the code falls back to a platform
 * layout or a zero color. miuiSpinner adds a host row to the parent and then tries the host's own
 * spinner press hook, which gets its color from nativeMiuiHighlightColor.
 */
package io.github.prireno.maihoku.features.wifi.host.miui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.InsetDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.features.wifi.host.common.HostSpinnerRow
import io.github.prireno.maihoku.features.wifi.host.common.dp
import io.github.prireno.maihoku.features.wifi.host.common.findTextDescendant
import io.github.prireno.maihoku.features.wifi.host.common.moduleString

private const val TAG = "WifiAdvancedConnection"

/**
 * Tries both template names in order and returns the first that resolves and inflates to a
 * CompoundButton root. A missing id, an inflation exception or a root of another type moves on to
 * the next name, and null comes back when neither works.
 */
fun inflateNativeMiuixSwitch(context: Context, pkg: String): CompoundButton? {
    val names = listOf("miuix_preference_widget_switch", "miuix_preference_widget_switch_compat")
    var choice: Pair<String, CompoundButton>? = null
    for (name in names) {
        val resId = context.resources.getIdentifier(name, "layout", pkg)
        if (resId == 0) continue
        val inflated = runCatching {
            LayoutInflater.from(context).inflate(resId, null, false) as? CompoundButton
        }.onFailure { MaiHokuLog.w(TAG, "MIUIX switch template $name failed", it) }
            .getOrNull()
        if (inflated != null) {
            choice = name to inflated
            break
        }
    }
    val (templateName, base) = choice ?: return null
    MaiHokuLog.i(TAG, "MIUIX native sliding switch inflated from $templateName: ${base.javaClass.name}")
    return base
}

fun updateMiuiEditLabel(input: EditText, label: String): Boolean {
    // Takes the first public method named setLabel or setLabelText with one CharSequence or String
    // parameter, in the order getMethods lists them. If none exists, the label is untouched and
    // false is returned; a throwing call also gives false.
    val method = input.javaClass.methods.firstOrNull {
        it.parameterCount == 1 &&
            it.name in setOf("setLabel", "setLabelText") &&
            it.parameterTypes[0] in listOf(CharSequence::class.java, String::class.java)
    } ?: return false
    return runCatching {
        method.invoke(input, label)
        true
    }.getOrElse {
        MaiHokuLog.w(TAG, "Could not replace MIUIX StateEditText label", it)
        false
    }
}

fun nativeMiuiHighlightColor(context: Context, pkg: String): Int {
    val id = context.resources.getIdentifier("bg_spinner_parent", "color", pkg)
    // A missing color gives 0, which is the same int as Color.TRANSPARENT.
    return if (id != 0) context.getColor(id) else 0
}

/**
 * Returns a handler to be fed each touch event on row. Folme methods are resolved once here, not
 * once per event.
 */
fun installMiuiTouchFeedback(
    row: View,
    highlight: Int
): (MotionEvent) -> Unit {
    val folme = runCatching {
        val loader = row.context.classLoader
        val folmeClass = Class.forName("miuix.animation.Folme", false, loader)
        // Empty arrays supply the exact array classes the varargs methods are declared with, since
        // getMethod matches parameter types exactly. The same empty configs are reused later as
        // call arguments.
        val emptyViews = java.lang.reflect.Array.newInstance(View::class.java, 0)
        val emptyConfigs = java.lang.reflect.Array.newInstance(
            Class.forName("miuix.animation.base.AnimConfig", false, loader),
            0
        )
        val styleHolder = folmeClass.getMethod("useAt", emptyViews.javaClass)
            .invoke(null, arrayOf(row))!!
        val touch = styleHolder.javaClass.getMethod("touch").invoke(styleHolder)!!
        val emptyTypes = java.lang.reflect.Array.newInstance(
            Class.forName("miuix.animation.ITouchStyle\$TouchType", false, loader),
            0
        )
        touch.javaClass.getMethod(
            "setScale",
            Float::class.javaPrimitiveType,
            emptyTypes.javaClass
        ).invoke(touch, 1f, emptyTypes)
        val down = touch.javaClass.getMethod("touchDown", emptyConfigs.javaClass)
        val up = touch.javaClass.getMethod("touchUp", emptyConfigs.javaClass)
        Triple(touch, down to up, emptyConfigs)
    }.onFailure { MaiHokuLog.w(TAG, "MIUIX header Folme methods unavailable", it) }.getOrNull()

    return { event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                folme?.let { (touch, methods, emptyConfigs) ->
                    runCatching {
                        methods.first.invoke(touch, emptyConfigs)
                    }.onFailure { MaiHokuLog.w(TAG, "MIUIX header touchDown failed", it) }
                }
                // This sits outside the Folme block, so the highlight still shows when Folme is
                // unavailable or its call fails.
                row.setBackgroundColor(highlight)
            }
            // Cancel is treated like release so the row does not stay highlighted; other actions
            // such as MOVE change nothing.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                folme?.let { (touch, methods, emptyConfigs) ->
                    runCatching {
                        methods.second.invoke(touch, emptyConfigs)
                    }.onFailure { MaiHokuLog.w(TAG, "MIUIX header touchUp failed", it) }
                }
                row.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }
}

/**
 * Needs a MiuiUtils singleton plus a setSpinnerDisplayLocation whose first parameter accepts this
 * spinner and whose second is a primitive int. If no such method exists, it returns false without
 * a warning; a throwing step returns false with one.
 */
private fun installNativeMiuiSpinnerPress(context: Context, pkg: String, spinner: Spinner): Boolean =
    runCatching {
        val utilsClass = Class.forName("com.android.settings.MiuiUtils", false, context.classLoader)
        val utils = utilsClass.getMethod("getInstance").invoke(null)
        val setLocation = utilsClass.methods.firstOrNull {
            it.name == "setSpinnerDisplayLocation" &&
                it.parameterCount == 2 &&
                it.parameterTypes[0].isInstance(spinner) &&
                it.parameterTypes[1] == Int::class.javaPrimitiveType
        } ?: return@runCatching false
        setLocation.invoke(utils, spinner, nativeMiuiHighlightColor(context, pkg))
        true
    }.onFailure {
        MaiHokuLog.w(TAG, "Stock MiuiUtils spinner press unavailable", it)
    }.getOrDefault(false)

internal fun miuiSpinner(
    context: Context,
    pkg: String,
    parent: LinearLayout,
    labelId: Int,
    choices: Array<String>,
    row: HostSpinnerRow
): Spinner {
    val hostRow = row.row
    // The label goes on the first text descendant; a row without one stays unlabeled.
    findTextDescendant(hostRow)?.text = moduleString(context, labelId)
    val currentLayout = context.resources.getIdentifier(
        "miuix_appcompat_simple_spinner_layout_integrated",
        "layout",
        pkg
    ).takeIf { it != 0 } ?: android.R.layout.simple_spinner_item
    val currentDropDown = context.resources.getIdentifier(
        "miuix_appcompat_simple_spinner_dropdown_item",
        "layout",
        pkg
    ).takeIf { it != 0 } ?: android.R.layout.simple_spinner_dropdown_item
    val adapter = object : ArrayAdapter<String>(context, currentLayout, android.R.id.text1, choices) {
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getDropDownView(position, convertView, parent)
            val textView = view as? CheckedTextView
            // Skipping an existing InsetDrawable keeps a recycled convertView from being wrapped
            // again. Without that check, a view reused three times would sit 36dp in instead of
            // 12dp.
            val checkMark = textView?.checkMarkDrawable
            // Wrap the check mark once in a 12dp left inset.
            if (textView != null && checkMark != null && checkMark !is InsetDrawable) {
                textView.checkMarkDrawable = InsetDrawable(checkMark, dp(context, 12), 0, 0, 0)
            }
            return view
        }
    }
    adapter.setDropDownViewResource(currentDropDown)
    row.spinner.adapter = adapter
    hostRow.visibility = View.VISIBLE
    // addView throws if hostRow already has a parent, so a row can be added only once. The row's
    // own layout params are kept when present.
    parent.addView(hostRow, hostRow.layoutParams ?: LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    // The spinner is returned whether or not the press hook installs.
    installNativeMiuiSpinnerPress(context, pkg, row.spinner)
    return row.spinner
}
