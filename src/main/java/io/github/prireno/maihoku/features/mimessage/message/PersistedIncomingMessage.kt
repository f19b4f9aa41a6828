/*
 * Wraps a StoredIncomingMessage together with a Boolean inserted flag.
 */
package io.github.prireno.maihoku.features.mimessage.message

data class PersistedIncomingMessage(
    val message: StoredIncomingMessage,
    val inserted: Boolean,
)
