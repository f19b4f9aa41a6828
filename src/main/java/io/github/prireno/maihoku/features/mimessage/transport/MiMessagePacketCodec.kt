/*
 * Turns text into outgoing XMPP message stanzas and turns incoming stanza XML into MessagePacket
 * values. buildSmsStanza puts the text into a JSON payload, Base64-encodes it and addresses it
 * from the identity's MID and resource. buildReceivedAckStanza answers an incoming packet with a
 * receipt that has no body. parseMessage requires the first element to be message and keeps its
 * body and encode attribute. It skips subject and thread and stores every other child as an
 * Extension, which the MessagePacket accessors look up by name.
 */
package io.github.prireno.maihoku.features.mimessage.transport

import android.util.Base64
import android.util.Xml
import io.github.prireno.maihoku.features.mimessage.account.MiMessageIdentity
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong

object MiMessagePacketCodec {
    data class MessagePacket(
        val id: String?,
        val from: String?,
        val to: String?,
        val channelId: String?,
        val body: String?,
        val bodyEncoding: String?,
        val extensions: List<Extension>
    ) {
        /**
         * Returns the first extension with that name. Later duplicates are ignored, and the
         * namespace is not compared.
         */
        fun extension(name: String): Extension? = extensions.firstOrNull { it.name == name }

        fun decodedBody(): String? {
            val raw = body ?: return null
            // Only the exact value base64 triggers decoding. Any other or missing encode attribute
            // returns the body unchanged, and malformed Base64 makes Base64.decode throw.
            return if (bodyEncoding == "base64") {
                String(Base64.decode(raw, Base64.DEFAULT), Charsets.UTF_8)
            } else {
                raw
            }
        }

        fun smsBodyJson(): JSONObject? {
            val decoded = decodedBody() ?: return null
            // Bodies that are not JSON yield null. Errors from decodedBody on the line above are
            // outside this runCatching and still propagate.
            return runCatching {
                JSONObject(decoded)
            }.getOrNull()
        }

        fun getThreadType(): String? = extension("xmthread")?.attribute("type")

        /**
         * Thread text that is only whitespace counts as absent.
         */
        fun getThreadAddress(): String? = extension("xmthread")?.text?.takeIf { it.isNotBlank() }

        fun getSentMessageId(): String? = extension("sent")?.attribute("id")

        fun getReceivedMessageId(): String? = extension("received")?.attribute("id")
    }

    data class Extension(
        val name: String,
        val namespace: String?,
        val attributes: Map<String, String>,
        val text: String
    ) {
        fun attribute(name: String): String? = attributes[name]
    }

    /**
     * Millisecond-time high bits with a random suffix in the low 16 bits; the
     * top four bits stay clear, as required by [buildSmsStanza].
     */
    private val smsPacketIds = AtomicLong(
        (((System.currentTimeMillis() and 0xFFF_FFFF_FFFFL) shl 16) or
            SecureRandom().nextInt(0x1_0000).toLong())
    )

    /**
     * getAndIncrement gives each caller a distinct value, even across threads. After 2^16 calls
     * the increments carry into the time bits rather than wrapping the random suffix.
     */
    fun nextSmsPacketId(): String = smsPacketIds.getAndIncrement().toString()

    /**
     * The body is compact UTF-8 JSON encoded as unwrapped standard Base64.
     */
    fun buildSmsStanza(
        identity: MiMessageIdentity,
        recipientMidOrJid: String,
        text: String,
        packetId: String = nextSmsPacketId(),
        sentAtMillis: Long = System.currentTimeMillis()
    ): String {
        identity.validate()
        require(text.isNotEmpty()) { "Mi Message SMS body is empty" }
        // A non-numeric ID throws IllegalStateException through error, while the range check below
        // throws IllegalArgumentException.
        val numericPacketId = packetId.toLongOrNull()
            ?: error("Original Mi Message SMS packet IDs must be numeric")
        // Accepts 0 through 2^60 − 1, which are the values whose top four bits are clear. For
        // example, 2^60 and any negative number are rejected.
        require(
            numericPacketId in 0..0x0FFF_FFFF_FFFF_FFFF &&
                (numericPacketId and -0x1000_0000_0000_0000L) == 0L
        ) { "Packet ID is outside the original normal-SMS ID range" }
        val recipient = recipientMidOrJid.trim()
        require(recipient.isNotEmpty()) { "Recipient MID/JID is empty" }
        val recipientJid = if ('@' in recipient) recipient else "$recipient@xiaomi.com"
        val selfJid = "${identity.mid}@xiaomi.com/${identity.resource}"
        // msgId carries the same number as the stanza id attribute, so the JSON payload and the
        // envelope name the same packet.
        val chatMessage = JSONObject()
            .put("type", "sms")
            .put("pdu", text)
            .put("msgId", numericPacketId)
            .put("bodySentTime", sentAtMillis)
            .toString()
        // NO_WRAP keeps the Base64 on one line, with no newlines inside the body element.
        val encodedBody = Base64.encodeToString(
            chatMessage.toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP
        )
        return buildString {
            // Attribute values pass through MiMessageXml.escape. The Base64 body is appended
            // unescaped because its alphabet contains no XML-special characters.
            append("<message id=\"").append(MiMessageXml.escape(packetId))
            append("\" to=\"").append(MiMessageXml.escape(recipientJid))
            append("\" from=\"").append(MiMessageXml.escape(selfJid))
            append("\" chid=\"3")
            append("\"><body encode=\"base64\">")
            append(encodedBody)
            append("</body></message>")
        }
    }

    /**
     * Builds a receipt for an incoming message. The packet has no body and
     * only points at the sender's XMPP packet ID.
     */
    fun buildReceivedAckStanza(
        identity: MiMessageIdentity,
        originalSenderJid: String,
        originalPacketId: String,
        ackPacketId: String
    ): String {
        // The MID must parse as a positive Long, so a non-numeric, zero or negative MID fails
        // here.
        require(identity.mid.toLongOrNull()?.let { it > 0 } == true) { "Mixin MID is invalid for received ACK" }
        require(identity.resource.isNotBlank()) { "Mi Message Resource is missing" }
        require(originalSenderJid.isNotBlank()) { "Original sender JID is empty" }
        require(originalPacketId.isNotBlank()) { "Original XMPP packet ID is empty" }
        require(ackPacketId.isNotBlank()) { "ACK packet ID is empty" }

        // Same bare-MID defaulting as in buildSmsStanza, but without trimming.
        val senderJid = if ('@' in originalSenderJid) originalSenderJid else "$originalSenderJid@xiaomi.com"
        val selfJid = "${identity.mid}@xiaomi.com/${identity.resource}"
        return buildString {
            append("<message id=\"").append(MiMessageXml.escape(ackPacketId))
            append("\" to=\"").append(MiMessageXml.escape(senderJid))
            append("\" from=\"").append(MiMessageXml.escape(selfJid))
            append("\" chid=\"3")
            // The sender's packet ID goes in the received element's id attribute, which is the
            // attribute getReceivedMessageId reads after parsing.
            append("\"><received id=\"").append(MiMessageXml.escape(originalPacketId))
            append("\"/></message>")
        }
    }

    /**
     * Any exception, such as malformed XML, blank input or input ending inside the message, is
     * swallowed and returns null. A first element other than message also returns null.
     */
    fun parseMessage(xml: String): MessagePacket? = runCatching {
        require(xml.isNotBlank()) { "XMPP packet XML is empty" }
        val parser = Xml.newPullParser()
        // Namespace processing lets parser.namespace report each child's namespace URI. Lookups
        // with a null namespace then match unprefixed attributes.
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true)
        parser.setInput(StringReader(xml))
        var event = parser.eventType
        // Skips the prolog, comments and whitespace up to the first element.
        while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
            event = parser.next()
        }
        if (event != XmlPullParser.START_TAG || parser.name != "message") return null

        val messageId: String? = parser.getAttributeValue(null, "id")
        val from: String? = parser.getAttributeValue(null, "from")
        val to: String? = parser.getAttributeValue(null, "to")
        val channelId: String? = parser.getAttributeValue(null, "chid")

        var body: String? = null
        var bodyEncoding: String? = null
        val extensions = mutableListOf<Extension>()
        while (true) {
            event = parser.next()
            when (event) {
                XmlPullParser.START_TAG -> {
                    val name = parser.name
                    // An empty namespace string is normalized to null.
                    val namespace = parser.namespace?.takeIf(String::isNotEmpty)
                    val attributes = mutableMapOf<String, String>()
                    for (index in 0 until parser.attributeCount) {
                        attributes[parser.getAttributeName(index)] = parser.getAttributeValue(index)
                    }
                    // readElementText consumes the child through its matching end tag, so the next
                    // event is a sibling or the message end tag. Grandchildren contribute only
                    // their text and never become extensions.
                    val text = readElementText(parser)
                    when (name) {
                        "body" -> {
                            // If the message has more than one body element, the last one wins.
                            body = text
                            bodyEncoding = attributes["encode"]
                        }
                        "subject", "thread" -> Unit
                        else -> extensions += Extension(
                            name = name,
                            namespace = namespace,
                            attributes = attributes,
                            text = text
                        )
                    }
                }
                XmlPullParser.END_TAG -> {
                    // Children are consumed whole, so in practice only the closing message tag
                    // reaches this branch and ends the loop.
                    if (parser.name == "message") break
                }
                XmlPullParser.END_DOCUMENT -> error("Unexpected end of XMPP message")
            }
        }
        MessagePacket(messageId, from, to, channelId, body, bodyEncoding, extensions)
    }.getOrNull()

    /**
     * Must be called right after a START_TAG. depth counts open elements, so <a>x<b>y</b>z</a>
     * returns xyz and leaves the parser on </a>.
     */
    private fun readElementText(parser: XmlPullParser): String {
        var depth = 1
        val text = StringBuilder()
        while (depth > 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> depth += 1
                XmlPullParser.END_TAG -> depth -= 1
                XmlPullParser.TEXT,
                XmlPullParser.CDSECT,
                XmlPullParser.ENTITY_REF -> text.append(parser.text)
                XmlPullParser.END_DOCUMENT -> error("Unexpected end of XMPP extension")
            }
        }
        return text.toString()
    }
}
