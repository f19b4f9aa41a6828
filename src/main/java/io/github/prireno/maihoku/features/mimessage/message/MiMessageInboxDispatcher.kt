/*
 * Forwards one stored message; the coordinator reports the returned Boolean as importDispatched.
 */
package io.github.prireno.maihoku.features.mimessage.message

fun interface MiMessageInboxDispatcher {
    fun dispatch(message: StoredIncomingMessage): Boolean
}
