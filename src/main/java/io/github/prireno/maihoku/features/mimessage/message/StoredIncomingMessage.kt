/*
 * Immutable record of one received message: its ids, addresses, body, timestamps and subscription,
 * plus acknowledgement and telephony-import progress with their last errors; copy() yields updated
 * versions.
 */
package io.github.prireno.maihoku.features.mimessage.message

data class StoredIncomingMessage(
    val messageId: String,
    val packetId: String,
    val senderMid: String,
    val senderJid: String,
    val recipientMid: String,
    val address: String,
    val body: String,
    val sentAt: Long,
    val receivedAt: Long,
    val subscriptionId: Int,
    val ackSentAt: Long,
    val ackAttempts: Int,
    val lastAckError: String?,
    val telephonyUri: String?,
    val telephonyImportedAt: Long,
    val lastImportError: String?,
)
