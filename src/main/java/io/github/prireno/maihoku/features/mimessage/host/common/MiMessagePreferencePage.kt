package io.github.prireno.maihoku.features.mimessage.host.common

import android.content.Context

/** A host app's preference screen as MiMessageSettingsController drives it. */
interface MiMessagePreferencePage {
    val context: Context?
    val isVisible: Boolean
    fun find(key: String): Any?
    fun summary(preference: Any, text: String)
    fun enabled(preference: Any, enabled: Boolean)
    fun onClick(preference: Any, action: () -> Unit)
}
