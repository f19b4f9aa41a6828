package io.github.prireno.maihoku.features.mimessage.ui

import android.content.Context

/** A module string and its format arguments, resolved later; a MessagingText argument is resolved first. */
data class MessagingText(val id: Int, val args: List<Any> = emptyList()) {
    fun resolve(context: Context): String =
        MessagingResources.text(context, id, *args.map { if (it is MessagingText) it.resolve(context) else it }.toTypedArray())
}
