/*
 * Helpers that reuse a host package's layouts, styles and view ids, all looked up by name at
 * runtime. A template layout is inflated, and chosen spinner and edit rows are lifted out of it,
 * detached, and stripped of ids so they can be placed in a new form. Labelled rows are built with
 * the host's item styles and module strings. The remaining functions handle visibility checks, dp
 * conversion, hiding the IME and searching for TextViews.
 */
package io.github.prireno.maihoku.features.wifi.host.common

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.hook.ModuleResources

private const val TAG = "WifiAdvancedConnection"

/**
 * Returns null if the layout name does not resolve or inflation throws, logging only the throw;
 * the view is inflated without a parent.
 */
internal fun hostWifiTemplate(
    context: Context,
    pkg: String,
    layoutName: String = "wifi_network_config",
): View? = runCatching {
    val id = context.resources.getIdentifier(layoutName, "layout", pkg)
    if (id == 0) return null
    LayoutInflater.from(context).inflate(id, null, false)
}.onFailure {
    MaiHokuLog.w(TAG, "Unable to inflate Settings Wi-Fi style template", it)
}.getOrNull()

/**
 * The spinner's direct parent becomes the row; null if the id is not a Spinner or its parent is
 * not a ViewGroup.
 */
internal fun takeSpinnerRow(root: View, context: Context, pkg: String, name: String): HostSpinnerRow? {
    val view = hostView(root, context, pkg, name)
    return (view as? Spinner)?.let {
        val row = it.parent as? ViewGroup ?: return null
        detach(row)
        clearIds(row)
        HostSpinnerRow(row, it)
    }
}

internal fun takeEditRow(root: View, context: Context, pkg: String, name: String): HostEditRow? {
    val view = hostView(root, context, pkg, name)
    return (view as? EditText)?.let {
        var row = it.parent as? ViewGroup ?: return null
        // If the immediate parent holds no TextView label, the row climbs one level to bring the
        // label along, keeping the parent when the grandparent is not a ViewGroup.
        if (findTextDescendant(row) == null) row = row.parent as? ViewGroup ?: row
        detach(row)
        clearIds(row)
        // The row is made visible whatever its state was in the template.
        row.visibility = View.VISIBLE
        HostEditRow(row, it)
    }
}

internal fun detach(view: View) {
    (view.parent as? ViewGroup)?.removeView(view)
}

/**
 * Clears ids across the whole subtree, so moved rows cannot clash with ids in their new hierarchy.
 */
internal fun clearIds(view: View) {
    view.id = View.NO_ID
    if (view is ViewGroup) {
        for (index in 0 until view.childCount) clearIds(view.getChildAt(index))
    }
}

internal fun fieldRow(
    context: Context,
    hostPackage: String,
    parent: LinearLayout,
    labelId: Int,
    content: View,
) {
    val row = nativeRow(context, hostPackage)
    row.addView(label(context, hostPackage, labelId), LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    row.addView(content, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    parent.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
}

/**
 * hostStyle yields 0 when the style name is missing, which means no default style is applied.
 */
internal fun nativeRow(context: Context, hostPackage: String): LinearLayout = LinearLayout(
    context,
    null,
    0,
    hostStyle(context, hostPackage, "wifi_item"),
).apply { orientation = LinearLayout.VERTICAL }

internal fun label(context: Context, hostPackage: String, id: Int): TextView = TextView(
    context,
    null,
    0,
    hostStyle(context, hostPackage, "wifi_item_label"),
).apply { text = moduleString(context, id) }

internal fun moduleString(context: Context, id: Int, vararg args: Any): String = ModuleResources.text(context, id, *args)

internal fun hostStyle(context: Context, pkg: String, name: String): Int = context.resources.getIdentifier(name, "style", pkg)

internal fun hostView(view: View, context: Context, pkg: String, name: String): View? {
    val id = context.resources.getIdentifier(name, "id", pkg)
    return if (id == 0) null else view.findViewById(id)
}

/**
 * Walks up from child, including child itself; any non-VISIBLE view on the way, or never reaching
 * formRoot, gives false.
 */
internal fun isVisibleInForm(child: View, formRoot: View): Boolean {
    var current: View? = child
    while (current != null) {
        if (current.visibility != View.VISIBLE) return false
        if (current === formRoot) return true
        current = current.parent as? View
    }
    return false
}

/**
 * Rounds to the nearest pixel; for example, 3 dp at density 1.5 gives 4.5 + 0.5, which becomes 5.
 */
internal fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()

internal fun hideIme(context: Context, view: View) {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * Depth-first search for the first TextView; an EditText also counts, since it is a TextView.
 */
internal fun findTextDescendant(view: ViewGroup): TextView? {
    for (index in 0 until view.childCount) {
        when (val child = view.getChildAt(index)) {
            is TextView -> return child
            is ViewGroup -> return findTextDescendant(child) ?: continue
        }
    }
    return null
}

/**
 * Same search, but children are scanned last-to-first, so it finds the last TextView.
 */
internal fun findLastTextDescendant(view: ViewGroup): TextView? {
    for (index in view.childCount - 1 downTo 0) {
        when (val child = view.getChildAt(index)) {
            is TextView -> return child
            is ViewGroup -> findLastTextDescendant(child)?.let { return it }
        }
    }
    return null
}
