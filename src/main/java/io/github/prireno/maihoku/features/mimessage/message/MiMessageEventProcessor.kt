/*
 * Turns a decoded message packet into one Event for the local account. A packet with a body is
 * checked step by step as an incoming SMS, and the first check that fails returns Unsupported with
 * a fixed reason code. A packet without a body is read as either a server acceptance or a delivery
 * receipt. Callers switch on the sealed Event type.
 */
package io.github.prireno.maihoku.features.mimessage.message

import io.github.prireno.maihoku.features.mimessage.account.MiMessageIdentity
import io.github.prireno.maihoku.features.mimessage.transport.MiMessagePacketCodec

object MiMessageEventProcessor {
    fun classify(
        packet: MiMessagePacketCodec.MessagePacket,
        localIdentity: MiMessageIdentity,
    ): Event {
        // Only channel 3 is handled; a packet on any other channel is rejected before its body is
        // looked at.
        if (packet.channelId != "3") {
            return Event.Unsupported("wrong_channel")
        }

        if (packet.body != null) {
            val body = packet.smsBodyJson() ?: return Event.Unsupported("malformed_body_json")
            if (body.optString("type") != "sms") return Event.Unsupported("unsupported_message_type")

            val packetId = packet.id?.takeIf { it.isNotBlank() } ?: return Event.Unsupported("missing_packet_id")
            val senderMid = jidMid(packet.from) ?: return Event.Unsupported("invalid_sender_jid")
            val recipientMid = jidMid(packet.to) ?: return Event.Unsupported("invalid_recipient_jid")
            // A well-formed SMS addressed to a different mid is still rejected, so only messages
            // for the local identity become IncomingSms.
            if (recipientMid != localIdentity.mid) return Event.Unsupported("message_not_for_local_mid")

            val thread = packet.extension("xmthread") ?: return Event.Unsupported("missing_thread_extension")
            if (thread.attribute("type") != "phone") return Event.Unsupported("unsupported_thread_type")
            val threadAddress = thread.text.trim().takeIf { it.isNotEmpty() } ?: return Event.Unsupported("missing_thread_address")

            val sms = body.optString("pdu").takeIf { it.isNotEmpty() } ?: return Event.Unsupported("empty_sms_body")
            // msgId stays a string but must parse as a positive Long: "42" passes, while "0", "-5"
            // and "abc" are rejected.
            val messageId = body.optString("msgId").takeIf { id ->
                id.toLongOrNull()?.let { it > 0L } == true
            } ?: return Event.Unsupported("invalid_message_id")
            return Event.IncomingSms(
                packetId = packetId,
                senderMid = senderMid,
                senderJid = packet.from ?: return Event.Unsupported("missing_sender_jid"),
                recipientMid = recipientMid,
                threadAddress = threadAddress,
                body = sms,
                messageId = messageId,
                sentAt = body.optLong("bodySentTime"),
            )
        }

        // For packets without a body, a sent-message id is checked first, so a packet that carries
        // both ids becomes ServerAccepted.
        packet.getSentMessageId()?.takeIf { it.isNotBlank() }?.let { sentId ->
            return Event.ServerAccepted(packetId = packet.id, messageId = sentId)
        }
        packet.getReceivedMessageId()?.takeIf { it.isNotBlank() }?.let { receivedId ->
            val error = packet.extension("error")
            return Event.DeliveryReceipt(
                packetId = packet.id,
                messageId = receivedId,
                errorType = error?.attribute("type"),
                errorReason = error?.attribute("reason"),
                errorText = error?.text?.takeIf { it.isNotBlank() },
            )
        }

        return Event.Unsupported("unrecognized_message_stanza")
    }

    private fun jidMid(jid: String?): String? {
        val bare = jid?.substringBefore('/') ?: return null
        val at = bare.indexOf('@')
        if (at <= 0 || bare.substring(at + 1) != "xiaomi.com") return null
        val mid = bare.substring(0, at)
        return mid.toLongOrNull()?.takeIf { it > 0L }?.let { mid }
    }

    sealed interface Event {
        data class IncomingSms(
            val packetId: String,
            val senderMid: String,
            val senderJid: String,
            val recipientMid: String,
            val threadAddress: String,
            val body: String,
            val messageId: String,
            val sentAt: Long,
        ) : Event

        data class ServerAccepted(
            val packetId: String?,
            val messageId: String,
        ) : Event

        data class DeliveryReceipt(
            val packetId: String?,
            val messageId: String,
            val errorType: String?,
            val errorReason: String?,
            val errorText: String?,
        ) : Event

        /**
         * The reason is one of the fixed snake_case codes that classify returns.
         */
        data class Unsupported(val reason: String) : Event
    }
}
