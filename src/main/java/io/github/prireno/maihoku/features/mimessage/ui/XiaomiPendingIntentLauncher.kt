package io.github.prireno.maihoku.features.mimessage.ui

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Bundle

/** A PendingIntent stored in a bridge reply under [key], or null. */
fun Bundle.pendingIntent(key: String): PendingIntent? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelable(key, PendingIntent::class.java)
    else @Suppress("DEPRECATION") getParcelable(key)

/** Starts the module's screens from a host app after a tap in that app. */
object XiaomiPendingIntentLauncher {
    fun sendFromUserInteraction(context: Context, intent: PendingIntent) {
        // From Android 14 the sender must allow a background start of the module's activity.
        val options = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityOptions.makeBasic()
                .setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                .toBundle()
        } else {
            null
        }
        intent.send(context, 0, null, null, null, null, options)
    }
}
