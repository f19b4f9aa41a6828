/*
 * Persistence contract for inbound messages: store each one, then track acknowledgement and
 * telephony import separately, each with success and failure marks, and list rows still awaiting
 * either step oldest first.
 */
package io.github.prireno.maihoku.features.mimessage.message

interface MiMessageInboxRepository {
    fun persist(
        event: MiMessageEventProcessor.Event.IncomingSms,
        subscriptionId: Int,
        receivedAt: Long,
    ): PersistedIncomingMessage

    fun markAckSent(messageId: String, timestamp: Long)

    fun markAckFailed(messageId: String, error: String)

    fun pendingAcks(limit: Int = 100): List<StoredIncomingMessage>

    fun pendingImports(limit: Int = 100): List<StoredIncomingMessage>

    fun markImported(messageId: String, uri: String, timestamp: Long)

    fun markImportFailed(messageId: String, error: String)
}
