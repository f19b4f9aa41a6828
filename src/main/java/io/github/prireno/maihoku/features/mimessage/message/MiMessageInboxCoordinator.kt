/*
 * Runs one incoming SMS through persist, acknowledge and dispatch, in that order, and records each
 * failure in the repository instead of throwing it. The message is persisted first, so a failed
 * ack or a failed import can be marked against its messageId. retryPendingAcks later resends the
 * acks that the repository still lists as pending.
 */
package io.github.prireno.maihoku.features.mimessage.message

class MiMessageInboxCoordinator(
    private val repository: MiMessageInboxRepository,
    private val ackSender: MiMessageReceivedAckSender,
    private val dispatcher: MiMessageInboxDispatcher,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    fun receive(
        event: MiMessageEventProcessor.Event.IncomingSms,
        subscriptionId: Int,
    ): MiMessageInboxReceiveResult {
        val persisted = repository.persist(event = event, subscriptionId = subscriptionId, receivedAt = clock())
        // An ack failure is recorded but does not stop the import dispatch below.
        val ackSent = runCatching {
            ackSender.send(event.senderJid, event.packetId)
            repository.markAckSent(event.messageId, clock())
        }.onFailure {
            repository.markAckFailed(event.messageId, it.javaClass.simpleName)
        }.isSuccess
        val imported = runCatching {
            dispatcher.dispatch(persisted.message)
        }.onFailure {
            repository.markImportFailed(event.messageId, it.javaClass.simpleName)
        }.getOrDefault(false)
        return MiMessageInboxReceiveResult(
            inserted = persisted.inserted,
            ackFrameWritten = ackSent,
            importDispatched = imported,
        )
    }

    // Each pending ack is tried on its own, so one failure does not skip the rest; the method
    // returns the count that were sent.
    fun retryPendingAcks(): Int {
        var sent = 0
        repository.pendingAcks().forEach { pending ->
            runCatching {
                ackSender.send(pending.senderJid, pending.packetId)
                repository.markAckSent(pending.messageId, clock())
                sent++
            }.onFailure {
                repository.markAckFailed(pending.messageId, it.javaClass.simpleName)
            }
        }
        return sent
    }
}
