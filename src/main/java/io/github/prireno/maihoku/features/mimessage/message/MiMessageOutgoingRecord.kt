/*
 * Immutable snapshot of one outgoing message request: target number, text, a plain status string,
 * optional packet, recipient and error fields, and timestamps.
 */
package io.github.prireno.maihoku.features.mimessage.message

data class MiMessageOutgoingRecord(
    val requestId: String,
    val hostPackage: String,
    val phoneNumber: String,
    val body: String,
    val status: String,
    val packetId: String?,
    val recipientMid: String?,
    val error: String?,
    val createdAt: Long,
    val updatedAt: Long,
)
