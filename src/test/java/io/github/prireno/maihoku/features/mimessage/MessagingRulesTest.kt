/*
 * Checks the messaging rules without a network. It covers how incoming stanzas are classified for
 * the local identity, and that Slim frames round-trip and reject damage. It also checks that the
 * outbox refuses to reuse a request id for other content, and that Passport URLs must be official
 * HTTPS. The two identities share the same security value, so a frame written by one can be read
 * back with the same key.
 */
package io.github.prireno.maihoku.features.mimessage

import io.github.prireno.maihoku.features.mimessage.account.MiMessageIdentity
import io.github.prireno.maihoku.features.mimessage.account.XiaomiPassportProtocol
import io.github.prireno.maihoku.features.mimessage.message.MiMessageEventProcessor
import io.github.prireno.maihoku.features.mimessage.message.MiMessageEventProcessor.Event
import io.github.prireno.maihoku.features.mimessage.message.MiMessageOutboxStore
import io.github.prireno.maihoku.features.mimessage.transport.MiMessagePacketCodec
import io.github.prireno.maihoku.features.mimessage.transport.SlimProtocol
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MessagingRulesTest {
    private val self = MiMessageIdentity("1000002", "token", "AAECAwQFBgcICQoLDA0ODw==", "2,001010", "MXres", "+15550200")
    /**
     * Only mid, resource and phone differ, so peer decrypts with the same security value as self.
     */
    private val peer = self.copy(mid = "1000001", resource = "MXpeer", phone = "+15550100")

    @Test
    fun incomingStanzasAreSortedByWhatTheyCarry() {
        // The stanza built from peer to self gets a phone thread extension inserted just before
        // its closing tag.
        val sms = MiMessagePacketCodec.buildSmsStanza(peer, self.mid, "hello", packetId = "42")
            .replace("</message>", "<xmthread type=\"phone\">+15550100</xmthread></message>")
        // Parses the XML and classifies it against self, which decides whether the message is
        // local.
        fun classify(xml: String) = MiMessageEventProcessor.classify(MiMessagePacketCodec.parseMessage(xml)!!, self)

        val incoming = classify(sms) as Event.IncomingSms
        assertEquals(listOf("hello", "+15550100", "42"), listOf(incoming.body, incoming.threadAddress, incoming.messageId))
        // The same stanza on channel 4 instead of 3 is not treated as an SMS.
        assertEquals(Event.Unsupported("wrong_channel"), classify(sms.replace("chid=\"3\"", "chid=\"4\"")))
        // A stanza addressed to a different mid is rejected even on the right channel.
        assertEquals(Event.Unsupported("message_not_for_local_mid"), classify(sms.replace("to=\"1000002@", "to=\"1000003@")))
        // The plain built stanza, without the inserted extension, is rejected for lacking the
        // thread.
        assertEquals(Event.Unsupported("missing_thread_extension"), classify(MiMessagePacketCodec.buildSmsStanza(peer, self.mid, "hello", packetId = "43")))
        // A sent element yields ServerAccepted with the stanza id and the acknowledged packet id.
        assertEquals(Event.ServerAccepted("s1", "42"), classify("<message id=\"s1\" chid=\"3\"><sent id=\"42\"/></message>"))
        // A receipt keeps the error type and reason that ride along with the received id.
        val receipt = classify("<message id=\"r1\" chid=\"3\"><received id=\"42\"/><error type=\"cancel\" reason=\"gone\"/></message>") as Event.DeliveryReceipt
        assertEquals(listOf("42", "cancel", "gone"), listOf(receipt.messageId, receipt.errorType, receipt.errorReason))
    }

    @Test
    fun slimFramesRoundTripAndRejectDamage() {
        val key = "connection-key".toByteArray()
        // Encodes a frame with metadata and payload; readFrame with the same key must return both
        // unchanged.
        val frame = SlimProtocol.encodeFrame(2, byteArrayOf(1, 2, 3), "payload".toByteArray(), key)
        val read = SlimProtocol.readFrame(DataInputStream(ByteArrayInputStream(frame)), key)
        assertArrayEquals(byteArrayOf(1, 2, 3), read.metadata)
        assertEquals("payload", String(read.payload))
        // Changing one byte of the encoded frame makes readFrame throw IllegalArgumentException.
        val damaged = frame.copyOf().also { it[14] = (it[14] + 1).toByte() }
        assertThrows(IllegalArgumentException::class.java) { SlimProtocol.readFrame(DataInputStream(ByteArrayInputStream(damaged)), key) }
        // A probe the module writes decrypts, with the peer's keys, to a presence addressed to the peer.
        val (packetId, probe) = SlimProtocol.encodePresenceProbeFrame(self, peer.mid, key)
        val sent = SlimProtocol.readFrame(DataInputStream(ByteArrayInputStream(probe)), key)
        // The probe's payload is decrypted with the packet id that encodePresenceProbeFrame
        // returned alongside it.
        val xml = String(SlimProtocol.decryptSecmsgPayload(self.security, packetId, sent.payload, 1))
        // The XML is the failure message, so a mismatch shows what the probe actually contained.
        assertTrue(xml, xml.contains("to=\"1000001@xiaomi.com\"") && xml.contains("from=\"1000002@xiaomi.com/MXres\""))
    }

    @Test
    fun anOutgoingRequestIdIsNotReusedForOtherContent() {
        // use closes the outbox store when the block ends.
        MiMessageOutboxStore(RuntimeEnvironment.getApplication()).use { outbox ->
            val first = outbox.enqueue("request-0000000001", "com.android.messaging", "+15550100", "hello")
            // Enqueuing the same request id with identical content returns the first result rather
            // than a new entry.
            assertEquals(first, outbox.enqueue("request-0000000001", "com.android.messaging", "+15550100", "hello"))
            assertThrows(IllegalStateException::class.java) {
                // Reusing the request id with a different body throws IllegalStateException.
                outbox.enqueue("request-0000000001", "com.android.messaging", "+15550100", "other")
            }
            // A receipt for a packet that was never submitted changes nothing.
            assertNull(outbox.markServerAccepted("unknown-packet"))
        }
    }

    @Test
    fun passportRequestsGoOnlyToOfficialHttpsHosts() {
        // An accepted URL is returned exactly as given.
        assertEquals("https://account.xiaomi.com/pass", XiaomiPassportProtocol.requireOfficialHttpsUrl("https://account.xiaomi.com/pass"))
        // Rejected cases: plain HTTP, a different host, an explicit non-default port, and user
        // info before the host.
        listOf("http://account.xiaomi.com/pass", "https://notxiaomi.com/pass", "https://account.xiaomi.com:8443/pass", "https://user@account.xiaomi.com/")
            .forEach { url -> assertThrows(url, IllegalArgumentException::class.java) { XiaomiPassportProtocol.requireOfficialHttpsUrl(url) } }
        // The property replaces the allowed host, including its port, for as long as it is set.
        System.setProperty("maihoku.xiaomi.account.host", "localhost:8443")
        try {
            XiaomiPassportProtocol.requireOfficialHttpsUrl("https://localhost:8443/pass/autoLogin")
            // The overridden host must still use HTTPS.
            assertThrows(IllegalArgumentException::class.java) { XiaomiPassportProtocol.requireOfficialHttpsUrl("http://localhost:8443/pass") }
        } finally {
            // Cleared in finally so a failed assertion cannot leave the override set for other
            // tests.
            System.clearProperty("maihoku.xiaomi.account.host")
        }
    }
}
