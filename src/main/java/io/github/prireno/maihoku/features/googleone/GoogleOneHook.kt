/*
 * Hooks Activity.onResume so that each resumed activity with a FrameLayout decor view gets one
 * floating button, and hooks Activity.onDestroy to close that activity's billing session. Tapping
 * the button creates a GoogleOneBillingSession for the activity on first use and calls query on
 * it. The click listener and the destroy hook share the sessions map: the first fills it and the
 * second empties it.
 */
package io.github.prireno.maihoku.features.googleone

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.hook.BaseHook
import io.github.prireno.maihoku.hook.HookRuntime
import io.github.prireno.maihoku.hook.ModuleResources
import java.util.WeakHashMap

object GoogleOneHook : BaseHook() {
    override val name: String = "GoogleOneHook"
    private const val TAG = "GoogleOne"
    private const val BUTTON_TAG = "maihoku.googleone.offer.button"
    /**
     * Holds at most one session per activity. Weak keys keep an activity that skips onDestroy from
     * being held alive by its entry.
     */
    private val sessions = WeakHashMap<Activity, GoogleOneBillingSession>()

    override fun init(runtime: HookRuntime) {
        val hooks = runtime.hooks

        val onResume = Activity::class.java.getDeclaredMethod("onResume")
        hooks.method(onResume, "googleone.activity.resume") {
            after {
                val activity = thisObject as? Activity ?: return@after
                // The view is added through runOnUiThread because view changes must happen on the
                // UI thread.
                activity.runOnUiThread { installButton(activity) }
            }
        }

        val onDestroy = Activity::class.java.getDeclaredMethod("onDestroy")
        hooks.method(onDestroy, "googleone.activity.destroy") {
            before {
                val activity = thisObject as? Activity ?: return@before
                // This runs before the activity's own onDestroy, so the session is closed and
                // dropped while the activity is still intact.
                sessions.remove(activity)?.close()
            }
        }

        MaiHokuLog.i(TAG, "Google One offer inspector hooks installed")
    }

    private fun installButton(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        // Only a FrameLayout decor view accepts the gravity-based layout params below; otherwise
        // no button is added.
        val root = activity.window?.decorView as? FrameLayout ?: return
        // onResume fires on every return to the activity, so the tag lookup keeps a second button
        // from stacking.
        if (root.findViewWithTag<View>(BUTTON_TAG) != null) return

        val density = activity.resources.displayMetrics.density
        val button = TextView(activity).apply {
            tag = BUTTON_TAG
            text = ModuleResources.text(activity, R.string.googleone_query_button)
            contentDescription = ModuleResources.text(activity, R.string.googleone_query_button_description)
            setTextColor(Color.WHITE)
            textSize = 13f
            gravity = Gravity.CENTER
            // At density 2.625, 14 dp becomes 14 × 2.625 + 0.5 = 37.25, which truncates to 37 px.
            setPadding(dp(density, 14), dp(density, 9), dp(density, 14), dp(density, 9))
            elevation = dp(density, 6).toFloat()
            background = GradientDrawable().apply {
                setColor(Color.rgb(41, 92, 179))
                cornerRadius = dp(density, 28).toFloat()
            }
            setOnClickListener {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    // Later taps reuse the stored session rather than opening another one.
                    sessions.getOrPut(activity) { GoogleOneBillingSession(activity) }.query()
                }
            }
        }
        // The button is pinned to the bottom-end corner.
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.END or Gravity.BOTTOM,
        ).apply {
            marginEnd = dp(density, 18)
            bottomMargin = dp(density, 88)
        }
        root.addView(button, params)
    }

    // Converts dp to pixels, rounded to the nearest pixel.
    private fun dp(density: Float, value: Int): Int = (value * density + 0.5f).toInt()
}
