package io.github.prireno.maihoku.features.mimessage.ui

import android.content.Context
import io.github.prireno.maihoku.hook.ModuleResources

/** The module's strings for messaging screens, in the module's process or inside a host app. */
object MessagingResources {
    fun text(context: Context, id: Int, vararg args: Any?): String = ModuleResources.text(context, id, *args)
}
