/*
 * Immutable outcome flags for one inbound message: stored, acknowledged, import dispatched.
 */
package io.github.prireno.maihoku.features.mimessage.message

data class MiMessageInboxReceiveResult(
    val inserted: Boolean,
    val ackFrameWritten: Boolean,
    val importDispatched: Boolean,
)
