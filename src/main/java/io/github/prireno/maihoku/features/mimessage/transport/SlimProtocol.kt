/*
 * Encodes and decodes the frames of a push connection: an eight-byte header, a blob of type,
 * metadata and payload, and a trailing Adler-32 checksum. Metadata and CONN/BIND payloads are
 * small protobuf-style records written and read by the private varint helpers. When a connection
 * key is given, the whole blob is RC4-encrypted before the checksum is taken, and SECMSG payloads
 * carry a second RC4 layer keyed by the account security and the packet ID. Bind and packet IDs
 * come from shared counters behind the object's lock, with random prefixes drawn once when the
 * object is initialised. Received SECMSG frames on channel 3 are decrypted and then parsed as
 * presence or message XML, and any failure yields null.
 */
package io.github.prireno.maihoku.features.mimessage.transport

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import io.github.prireno.maihoku.features.mimessage.account.MiMessageIdentity
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import java.util.zip.Adler32
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Codecs for the Slim push transport: frames, CONN and BIND packets and
 * SECMSG presence and message packets.
 */
object SlimProtocol {
    /**
     * Read back and checked as an unsigned 16-bit value, so the sign of the short written here
     * does not matter.
     */
    const val MAGIC = 0xC2FE
    const val VERSION = 5
    /**
     * Upper bound on blob length, applied both when encoding and when reading, so a peer cannot
     * make readFrame allocate more than 32 KiB per frame.
     */
    const val MAX_BLOB_SIZE = 32 * 1024

    /**
     * One decoded frame; metadata and payload are plaintext, since readFrame has already removed
     * the connection-level RC4 layer.
     */
    data class Frame(
        val blobType: Int,
        val metadata: ByteArray,
        val payload: ByteArray,
        val isEmptyPing: Boolean = false,
    ) {
        /**
         * An empty ping has no metadata, so the command and channel are fixed here instead of
         * parsed; otherwise the command is string field 5 and the channel is varint field 1, or
         * null when absent.
         */
        fun command(): String? = if (isEmptyPing) "PING" else readStringField(metadata, 5)
        fun channelId(): Long? = if (isEmptyPing) 0L else readVarintField(metadata, 1)
    }

    /**
     * Attributes of a presence stanza; packetId falls back to the metadata ID and type to
     * "available" when the XML omits them.
     */
    data class PresencePacket(
        val packetId: String,
        val from: String?,
        val to: String?,
        val channelId: String?,
        val type: String,
        val clientAttributes: String?,
    )

    /**
     * Builds a full frame: 8-byte header, blob (8-byte blob header plus metadata plus payload) and
     * a 4-byte checksum, e.g. 10 metadata bytes and 20 payload bytes give blobLength 38 and a
     * 50-byte array.
     */
    fun encodeFrame(
        blobType: Int,
        metadata: ByteArray,
        payload: ByteArray,
        encryptionKey: ByteArray? = null,
    ): ByteArray {
        /**
         * Metadata length must fit the signed short written at the blob header, and payload alone
         * must fit the blob limit.
         */
        require(metadata.size <= Short.MAX_VALUE && payload.size <= MAX_BLOB_SIZE)
        val blobLength = 8 + metadata.size + payload.size
        /**
         * Checks the combined size, since metadata and payload can each pass the first check yet
         * together exceed MAX_BLOB_SIZE.
         */
        require(blobLength in 8..MAX_BLOB_SIZE)
        val frame = ByteBuffer.allocate(12 + blobLength).order(ByteOrder.BIG_ENDIAN)
        frame.putShort(MAGIC.toShort())
        frame.putShort(VERSION.toShort())
        frame.putInt(blobLength)
        frame.putShort(blobType.toShort())
        frame.putShort(metadata.size.toShort())
        frame.putInt(payload.size)
        frame.put(metadata)
        frame.put(payload)
        /**
         * Encryption covers only the blob, starting after the 8-byte frame header, so magic,
         * version and length stay readable to the receiver.
         */
        if (encryptionKey != null) {
            applyRc4(encryptionKey, frame.array(), 8, blobLength)
        }
        /**
         * The checksum is taken after encryption over header plus encrypted blob, which is the
         * same order readFrame verifies in; swapping these steps would fail every keyed frame.
         */
        val checksum = Adler32().also { it.update(frame.array(), 0, frame.position()) }.value
        frame.putInt(checksum.toInt())
        return frame.array()
    }

    /** Header-only frame with a zero blob length and an Adler-32 checksum of the eight-byte header. */
    fun encodeEmptyPingFrame(): ByteArray {
        // The zero length is what readFrame uses to recognise a ping, returning before any blob or
        // decryption work.
        val header = ByteBuffer.allocate(8)
            .order(ByteOrder.BIG_ENDIAN)
            .putShort(MAGIC.toShort())
            .putShort(VERSION.toShort())
            .putInt(0)
            .array()
        val checksum = Adler32().also { it.update(header) }.value
        return ByteBuffer.allocate(12)
            .order(ByteOrder.BIG_ENDIAN)
            .put(header)
            .putInt(checksum.toInt())
            .array()
    }

    /**
     * Reads exactly one frame from the stream, blocking until all of its bytes arrive; throws on
     * bad magic, version, length or checksum, and an EOFException comes from readFully if the
     * stream ends mid-frame.
     */
    fun readFrame(
        input: DataInputStream,
        decryptionKey: ByteArray? = null,
    ): Frame {
        val header = ByteArray(8)
        input.readFully(header)
        val headerBuffer = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN)
        require((headerBuffer.short.toInt() and 0xFFFF) == MAGIC) { "Invalid Slim magic" }
        require((headerBuffer.short.toInt() and 0xFFFF) == VERSION) { "Unsupported Slim frame version" }
        val blobLength = headerBuffer.int
        // Rejects the length before allocating, so a corrupt header cannot request a large buffer.
        require(blobLength in 0..MAX_BLOB_SIZE) { "Invalid Slim blob length: $blobLength" }
        val blob = ByteArray(blobLength)
        if (blobLength > 0) input.readFully(blob)
        val checksumBytes = ByteArray(4)
        input.readFully(checksumBytes)
        val expectedChecksum =
            ByteBuffer.wrap(checksumBytes).order(ByteOrder.BIG_ENDIAN).int
        // Verified on the bytes as received, before decryption, matching how encodeFrame computed
        // it.
        val actualChecksum = Adler32().also {
            it.update(header)
            it.update(blob)
        }.value.toInt()
        require(actualChecksum == expectedChecksum) { "Slim frame checksum mismatch" }
        // Blob type 2 here lets ping frames pass the same blobType checks as data frames.
        if (blobLength == 0) return Frame(2, ByteArray(0), ByteArray(0), isEmptyPing = true)

        if (decryptionKey != null) applyRc4(decryptionKey, blob, 0, blobLength)
        val blobBuffer = ByteBuffer.wrap(blob).order(ByteOrder.BIG_ENDIAN)
        val blobType = blobBuffer.short.toInt() and 0xFFFF
        // Masked to unsigned so lengths up to 65535 are read as positive.
        val metadataLength = blobBuffer.short.toInt() and 0xFFFF
        val payloadLength = blobBuffer.int
        require(payloadLength >= 0) { "Negative Slim payload length" }
        // The two declared lengths must exactly fill what is left after the 8-byte blob header;
        // trailing or missing bytes reject the frame.
        require(metadataLength + payloadLength == blobBuffer.remaining()) {
            "Malformed Slim blob lengths"
        }
        val metadata = ByteArray(metadataLength)
        blobBuffer.get(metadata)
        val payload = ByteArray(payloadLength)
        blobBuffer.get(payload)
        return Frame(blobType, metadata, payload)
    }

    /**
     * Metadata for the CONN request: channel 0, an empty field 3 and command "CONN".
     */
    fun encodeConnMetadata(): ByteArray =
        ByteArrayOutputStream().apply {
            writeVarintField(1, 0)
            writeStringField(3, "")
            writeStringField(5, "CONN")
        }.toByteArray()

    /**
     * CONN payload describing the device; field 4 is the persisted device UUID, so calling this
     * may create and store it on first use.
     */
    fun encodeConnPayload(
        context: Context,
        networkTag: String,
        remoteAddress: String,
    ): ByteArray = ByteArrayOutputStream().apply {
        writeVarintField(1, 106)
        writeStringField(2, Build.MODEL)
        writeStringField(3, "${Build.BRAND}_${Build.VERSION.INCREMENTAL}")
        writeStringField(4, deviceUuid(context))
        writeVarintField(5, 48)
        writeStringField(6, networkTag)
        writeStringField(7, remoteAddress)
        writeStringField(8, Locale.getDefault().toString())
        writeVarintField(10, Build.VERSION.SDK_INT.toLong())
        writeVarintField(13, 0)
    }.toByteArray()

    /**
     * Digits occur twice in this alphabet, so each digit is drawn twice as often as any single
     * letter.
     */
    private const val BIND_ID_ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    /**
     * Declared before the two prefixes because their initialisers call randomString, which reads
     * this field; moving it below them would leave it null during object initialisation.
     */
    private val bindIdRandom = SecureRandom()

    /**
     * Chosen once per process, so bind IDs differ between runs while the counter restarts from
     * zero.
     */
    private val bindPrefix = randomString(5)
    private var bindSequence = 0L

    /**
     * Takes the object's lock so concurrent callers never receive the same sequence number; e.g.
     * prefix "a1b2c" gives "a1b2c-0", then "a1b2c-1".
     */
    fun nextBindId(): String = synchronized(this) { "$bindPrefix-${bindSequence++}" }

    /**
     * BIND metadata uses channel 3, the account mid as field 2, the resource as field 4 and the
     * bind ID as field 7.
     */
    fun encodeBindMetadata(
        identity: MiMessageIdentity,
        bindId: String,
    ): ByteArray = ByteArrayOutputStream().apply {
        writeVarintField(1, 3)
        writeVarintField(2, identity.mid.toLong())
        writeStringField(3, "")
        writeStringField(4, identity.resource)
        writeStringField(5, "BIND")
        writeStringField(7, bindId)
    }.toByteArray()

    /**
     * Signs the bind request: sorted key=value pairs plus the account security are hashed with
     * SHA-1 and sent Base64-encoded in field 6 next to the token and attributes.
     */
    fun encodeBindPayload(
        identity: MiMessageIdentity,
        challenge: String,
        bindId: String,
        clientAttrs: String,
    ): ByteArray {
        // Built once and used both in the signed map and in payload field 5, so the server checks
        // exactly the string it receives.
        val cloudAttributes = buildCloudAttributes(identity)
        // Signed fields are ordered by key.
        val signed = sortedMapOf(
            "challenge" to challenge,
            "token" to identity.token,
            "chid" to "3",
            "from" to identity.mid + "" + identity.resource,
            "" to bindId,
            "" to "",
            "kick" to "0",
            "client_attrs" to clientAttrs,
            "cloud_attrs" to cloudAttributes,
        )
        // Each entry becomes "&key=value" in key order, e.g. "&challenge=X&chid=3&...", and the
        // security string is appended last as "&" plus its value.
        val signatureBase = signed.entries.joinToString(separator = "") { (key, value) -> "&$key=$value" } +
            "&${identity.security}"
        val signature = MessageDigest.getInstance("SHA-1")
            .digest(signatureBase.toByteArray())
            .let { Base64.encodeToString(it, Base64.NO_WRAP) }
        return ByteArrayOutputStream().apply {
            writeStringField(1, identity.token)
            writeStringField(2, "0")
            writeStringField(3, "")
            writeStringField(4, clientAttrs)
            writeStringField(5, cloudAttributes)
            writeStringField(6, signature)
        }.toByteArray()
    }

    private val packetPrefix = "${randomString(5)}-"
    private var packetSequence = 0L

    /**
     * Uses the same lock as nextBindId, so both counters advance without lost updates across
     * threads.
     */
    fun nextPacketId(): String = synchronized(this) { "$packetPrefix${packetSequence++}" }

    /**
     * Wraps XMPP XML in a SECMSG frame with two RC4 layers: the payload keyed by security and
     * packet ID, then the whole blob by the connection key inside encodeFrame.
     */
    fun encodeSecmsgFrame(
        identity: MiMessageIdentity,
        packetId: String,
        xml: String,
        connectionCipherKey: ByteArray,
    ): ByteArray {
        require(packetId.isNotBlank()) { "XMPP packet ID is required" }
        require(xml.isNotBlank()) { "XMPP packet XML is required" }
        // Throws unless security decodes to 16 bytes, so a bad identity fails before any bytes are
        // built.
        val cipherKey = xmppCipherKey(identity.security, packetId)
        val payload = rc4(cipherKey, xml.toByteArray())
        val metadata = ByteArrayOutputStream().apply {
            writeVarintField(1, 3)
            writeVarintField(2, identity.mid.toLong())
            writeStringField(3, "")
            writeStringField(4, identity.resource)
            writeStringField(5, "SECMSG")
            writeStringField(7, packetId)
            writeVarintField(9, 1) // Cipher 1: RC4 keyed by security and packet ID.
        }.toByteArray()
        return encodeFrame(2, metadata, payload, connectionCipherKey)
    }

    /**
     * Removes the inner SECMSG layer; RC4 is symmetric, so the same rc4 call that encrypted also
     * decrypts, and cipher 0 returns a copy so callers never share the frame's array.
     */
    fun decryptSecmsgPayload(
        security: String,
        packetId: String,
        payload: ByteArray,
        cipher: Long,
    ): ByteArray = when (cipher) {
        0L -> payload.copyOf()
        1L -> {
            require(packetId.isNotBlank()) { "SECMSG packet ID is required for decryption" }
            rc4(xmppCipherKey(security, packetId), payload)
        }
        else -> error("Unsupported SECMSG cipher: $cipher")
    }

    /** Decodes a SECMSG presence packet received on channel 3. */
    fun decodePresencePacket(
        frame: Frame,
        identity: MiMessageIdentity,
    ): PresencePacket? {
        // Returns null for anything other than a data frame on channel 3 carrying SECMSG,
        // including pings, whose channel reads as 0.
        if (frame.blobType != 2 || frame.command() != "SECMSG" || frame.channelId() != 3L) return null
        val packetId = readStringField(frame.metadata, 7) ?: return null
        // Decryption errors, such as a security value that is not 16 bytes or an unknown cipher,
        // become null rather than propagating; a missing field 9 is treated as cipher 0.
        val plaintext = runCatching {
            decryptSecmsgPayload(
                security = identity.security,
                packetId = packetId,
                payload = frame.payload,
                cipher = readVarintField(frame.metadata, 9) ?: 0,
            )
        }.getOrNull() ?: return null
        return parsePresencePacket(plaintext, packetId)
    }

    /**
     * Finds the first comma-separated part whose text before ':' is exactly "cap" and returns its
     * value trimmed, non-empty and without duplicates; e.g. "x:1,cap:v" gives ["v"], while null,
     * blank input or no "cap" part gives an empty list.
     */
    fun parseClientCapabilities(clientAttributes: String?): List<String> =
        clientAttributes
            ?.takeIf(String::isNotBlank)
            ?.split(',')
            ?.firstNotNullOfOrNull { part ->
                part.substringBefore(':', missingDelimiterValue = "")
                    .takeIf { it == "cap" }
                    ?.let { part.substringAfter(':') }
            }
            ?.split(*charArrayOf())
            ?.map(String::trim)
            ?.filter(String::isNotEmpty)
            ?.distinct()
            .orEmpty()

    /**
     * Builds a presence probe for [targetJid] wrapped in a SECMSG frame and
     * returns its packet ID together with the encoded frame.
     */
    fun encodePresenceProbeFrame(
        identity: MiMessageIdentity,
        targetJid: String,
        connectionCipherKey: ByteArray,
    ): Pair<String, ByteArray> {
        // Validates the identity before a packet ID is consumed, so a rejected call does not
        // advance the sequence.
        identity.validate()
        val target = targetJid.trim()
        require(target.isNotEmpty()) { "Presence target is empty" }
        val fullTarget = if (target.contains('@')) target else "$target@xiaomi.com"
        val packetId = nextPacketId()
        val xml = buildString {
            append("<presence id=\"")
            append(MiMessageXml.escape(packetId))
            append("\" to=\"")
            append(MiMessageXml.escape(fullTarget))
            append("\" from=\"")
            append(MiMessageXml.escape(identity.mid + "@xiaomi.com/" + identity.resource))
            append("\" chid=\"3\" type=\"probe\"></presence>")
        }
        // The packet ID is returned so the caller can match the server's presence reply to this
        // probe.
        return packetId to encodeSecmsgFrame(identity, packetId, xml, connectionCipherKey)
    }

    /**
     * Decodes a SECMSG message packet received on channel 3.
     *
     * With cipher 1 the XML is RC4-encrypted with a key built from the account
     * security and the XMPP packet ID.
     */
    fun decodeMessagePacket(
        frame: Frame,
        identity: MiMessageIdentity,
    ): MiMessagePacketCodec.MessagePacket? {
        // Same frame filter as decodePresencePacket, but a blank packet ID is rejected here up
        // front.
        if (frame.blobType != 2 || frame.command() != "SECMSG" || frame.channelId() != 3L) return null
        val packetId = readStringField(frame.metadata, 7)?.takeIf(String::isNotBlank) ?: return null
        val plaintext = runCatching {
            // Any decryption failure is swallowed into null, as for presence packets.
            decryptSecmsgPayload(identity.security, packetId, frame.payload, readVarintField(frame.metadata, 9) ?: 0)
        }.getOrNull() ?: return null
        return MiMessagePacketCodec.parseMessage(plaintext.toString(Charsets.UTF_8))
    }

    /**
     * Derives the RC4 key that protects Slim frame blobs from the CONN
     * challenge and the device ID.
     */
    fun deriveBlobCipherKey(challenge: String, deviceId: String): ByteArray {
        // Both strings must be non-empty; the RC4 call also requires a non-empty key.
        require(challenge.isNotEmpty() && deviceId.isNotEmpty())
        // Encrypts the second halves of both strings under the full challenge; e.g. challenge
        // "abcdef" and device ID "1234" encrypt "def34", giving a 5-byte key, and an odd length
        // such as "abcde" keeps "cde".
        return rc4(
            key = challenge.toByteArray(),
            data = (challenge.substring(challenge.length / 2) + deviceId.substring(deviceId.length / 2)).toByteArray(),
        )
    }

    /**
     * Key layout is the 16 decoded security bytes, one underscore byte, then the packet ID bytes;
     * e.g. packet ID "abcde-7" gives a 24-byte key.
     */
    private fun xmppCipherKey(security: String, packetId: String): ByteArray {
        val securityBytes = Base64.decode(security, Base64.DEFAULT)
        require(securityBytes.size == 16) { "Mixin Security must decode to 16 bytes" }
        val packetIdBytes = packetId.toByteArray()
        val cipherKey = ByteArray(securityBytes.size + 1 + packetIdBytes.size)
        securityBytes.copyInto(cipherKey)
        cipherKey[securityBytes.size] = '_'.code.toByte()
        packetIdBytes.copyInto(cipherKey, securityBytes.size + 1)
        return cipherKey
    }

    /**
     * Reads only the first element, which must be presence; any parser exception becomes null, and
     * the non-local return inside the lambda also yields null.
     */
    private fun parsePresencePacket(xml: ByteArray, metadataId: String): PresencePacket? = runCatching {
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        parser.setInput(StringReader(xml.toString(Charsets.UTF_8)))
        var event = parser.eventType
        // Skips the document start and any leading non-element events until the root start tag or
        // the end of input.
        while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) event = parser.next()
        if (event != XmlPullParser.START_TAG || parser.name != "presence") return null

        val id = parser.getAttributeValue(null, "id") ?: metadataId
        val from = parser.getAttributeValue(null, "from")
        val to = parser.getAttributeValue(null, "to")
        val chid = parser.getAttributeValue(null, "chid")
        val attrType = parser.getAttributeValue(null, "type") ?: "available"
        var clientAttributes: String? = null
        // Walks the children of presence: client_attrs text is kept, every other child subtree is
        // skipped whole, and the loop ends at the closing presence tag or end of document.
        while (true) {
            val next = parser.next()
            if (next == XmlPullParser.END_DOCUMENT) break
            if (next == XmlPullParser.START_TAG) {
                if (parser.name == "client_attrs") clientAttributes = parser.nextText()
                else skipXmlElement(parser)
            } else if (next == XmlPullParser.END_TAG && parser.name == "presence") break
        }
        PresencePacket(id, from, to, chid, attrType, clientAttributes)
    }.getOrNull()

    /**
     * Must be called just after a START_TAG; depth counts nested open tags so the matching END_TAG
     * returns the parser to the parent level, and a truncated document stops at END_DOCUMENT.
     */
    private fun skipXmlElement(parser: XmlPullParser) {
        var depth = 1
        while (depth > 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.END_DOCUMENT -> break
            }
        }
    }

    /**
     * Produces "key:value" pairs joined by commas; pid, present only when a phone number is set,
     * is the phone AES-CBC-encrypted under the decoded security and Base64-encoded.
     */
    private fun buildCloudAttributes(identity: MiMessageIdentity): String {
        val attributes = hashMapOf<String, String>()
        if (identity.phone.isNotBlank()) {
            val key = Base64.decode(identity.security, Base64.DEFAULT)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(key, "AES"),
                IvParameterSpec(ByteArray(16)),
            )
            attributes["pid"] = Base64.encodeToString(
                cipher.doFinal(identity.phone.toByteArray()),
                Base64.NO_WRAP,
            )
        }
        attributes[""] = "1"
        return attributes.entries.joinToString(",") { (key, value) -> "$key:$value" }
    }

    /**
     * Encrypts or decrypts data[offset, offset+length) in place with RC4; each call builds a fresh
     * state, so every blob starts the keystream from its beginning rather than continuing from an
     * earlier frame.
     */
    private fun applyRc4(
        key: ByteArray,
        data: ByteArray,
        offset: Int,
        length: Int,
    ) {
        require(key.isNotEmpty())
        val state = IntArray(256) { it }
        var swapIndex = 0
        // Key schedule: permutes the 256-entry state using the key bytes cyclically, taken as
        // unsigned.
        for (index in state.indices) {
            swapIndex = (swapIndex + state[index] + (key[index % key.size].toInt() and 0xFF)) and 0xFF
            val value = state[index]
            state[index] = state[swapIndex]
            state[swapIndex] = value
        }
        var firstIndex = 0
        swapIndex = 0
        // Keystream generation; value holds the old state[firstIndex], which after the swap equals
        // state[swapIndex], so the index is the sum of the two swapped entries mod 256.
        for (index in offset until offset + length) {
            firstIndex = (firstIndex + 1) and 0xFF
            swapIndex = (swapIndex + state[firstIndex]) and 0xFF
            val value = state[firstIndex]
            state[firstIndex] = state[swapIndex]
            state[swapIndex] = value
            data[index] = (data[index].toInt() xor state[(state[firstIndex] + value) and 0xFF]).toByte()
        }
    }

    /**
     * Works on a copy, so the caller's array is left unchanged.
     */
    private fun rc4(key: ByteArray, data: ByteArray): ByteArray =
        data.copyOf().also { applyRc4(key, it, 0, it.size) }

    private fun randomString(length: Int): String = buildString {
        repeat(length) { append(BIND_ID_ALPHABET[bindIdRandom.nextInt(BIND_ID_ALPHABET.length)]) }
    }

    private const val DEVICE_UUID_KEY = "device_uuid"
    private const val DEVICE_PREFS = ""

    /**
     * Returns a device ID stored in shared preferences, creating it on first use; commit writes
     * synchronously, and a failed write throws instead of returning an ID that would change on the
     * next call.
     */
    fun deviceUuid(context: Context): String {
        val preferences = context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE)
        preferences.getString(DEVICE_UUID_KEY, null)?.let { return it }

        val oldPreferences = context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE)
        oldPreferences.getString(DEVICE_UUID_KEY, null)?.let { value ->
            check(preferences.edit().putString(DEVICE_UUID_KEY, value).commit()) {
                "Could not migrate Push DeviceUUID"
            }
            return value
        }

        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val seed = androidId
            ?.takeIf(String::isNotBlank)
            ?: UUID.randomUUID().toString()
        // The stored value is the 40-character lowercase hex SHA-1 of ANDROID_ID, or of a random
        // UUID when ANDROID_ID is missing or blank.
        val digest = MessageDigest.getInstance("SHA-1").digest(seed.toByteArray())
        val prefix = if (!androidId.isNullOrBlank()) "" else ""
        val value = prefix + digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        check(preferences.edit().putString(DEVICE_UUID_KEY, value).commit()) {
            "Could not persist Xiaomi DeviceUUID"
        }
        return value
    }

    private fun ByteArrayOutputStream.writeStringField(field: Int, value: String) {
        val bytes = value.toByteArray()
        // Key is field number shifted left 3 with wire type 2; e.g. field 5 gives 0x2A, followed
        // by the length and the UTF-8 bytes.
        writeVarint(((field shl 3) or 2).toLong())
        writeVarint(bytes.size.toLong())
        write(bytes)
    }

    private fun ByteArrayOutputStream.writeVarintField(field: Int, value: Long) {
        // Wire type 0 adds nothing to the key, e.g. field 1 gives 0x08.
        writeVarint((field shl 3).toLong())
        writeVarint(value)
    }

    /**
     * Emits 7 bits per byte, low bits first, with 0x80 on every byte except the last; e.g. 300
     * becomes 0xAC 0x02, and ushr lets a negative value end after ten bytes.
     */
    private fun ByteArrayOutputStream.writeVarint(value: Long) {
        var remaining = value
        while (remaining and 0x7FL.inv() != 0L) {
            write(((remaining and 0x7FL) or 0x80L).toInt())
            remaining = remaining ushr 7
        }
        write(remaining.toInt())
    }

    fun readStringField(bytes: ByteArray, wantedField: Int): String? =
        readBytesField(bytes, wantedField)?.toString(Charsets.UTF_8)

    /**
     * Scans fields in order and returns the first varint-typed match; fields of other wire types
     * are skipped by their fixed or prefixed size, and groups (types 3 and 4) throw.
     */
    fun readVarintField(bytes: ByteArray, wantedField: Int): Long? {
        var offset = 0
        while (offset < bytes.size) {
            val (keyVarint, afterKey) = readVarint(bytes, offset)
            val field = (keyVarint ushr 3).toInt()
            when ((keyVarint and 0x7).toInt()) {
                0 -> {
                    val (value, next) = readVarint(bytes, afterKey)
                    if (field == wantedField) return value
                    offset = next
                }
                1 -> offset = afterKey + 8
                2 -> {
                    val (length, contentOffset) = readVarint(bytes, afterKey)
                    // The declared length must fit in the remaining bytes, so a corrupt length
                    // throws instead of jumping past the end.
                    require(length in 0..(bytes.size - contentOffset).toLong()) { "Invalid protobuf field length" }
                    offset = contentOffset + length.toInt()
                }
                5 -> offset = afterKey + 4
                else -> error("Unsupported protobuf wire type")
            }
            // Catches fixed-width fields (types 1 and 5) that would run past the end of the
            // buffer.
            require(offset <= bytes.size) { "Malformed protobuf payload" }
        }
        return null
    }

    /**
     * Same scan as readVarintField, but matches only length-delimited fields and returns a copy of
     * the first match; an empty array means the field is present with zero length, null that it is
     * absent.
     */
    fun readBytesField(bytes: ByteArray, wantedField: Int): ByteArray? {
        var offset = 0
        while (offset < bytes.size) {
            val (keyVarint, afterKey) = readVarint(bytes, offset)
            val field = (keyVarint ushr 3).toInt()
            when ((keyVarint and 0x7).toInt()) {
                0 -> offset = readVarint(bytes, afterKey).second
                1 -> offset = afterKey + 8
                2 -> {
                    val (length, contentOffset) = readVarint(bytes, afterKey)
                    require(length in 0..(bytes.size - contentOffset).toLong()) { "Invalid protobuf field length" }
                    val end = contentOffset + length.toInt()
                    if (field == wantedField) return bytes.copyOfRange(contentOffset, end)
                    offset = end
                }
                5 -> offset = afterKey + 4
                else -> error("Unsupported protobuf wire type")
            }
            require(offset <= bytes.size) { "Malformed protobuf payload" }
        }
        return null
    }

    /**
     * Returns the value and the offset just past it; at most ten bytes are read, and a varint that
     * is cut off or longer throws.
     */
    private fun readVarint(bytes: ByteArray, startOffset: Int): Pair<Long, Int> {
        var result = 0L
        var shift = 0
        var offset = startOffset
        while (offset < bytes.size && shift < 64) {
            val byte = bytes[offset++].toInt() and 0xFF
            result = result or ((byte and 0x7F).toLong() shl shift)
            if (byte and 0x80 == 0) return result to offset
            shift += 7
        }
        error("Malformed protobuf varint")
    }

    /** Maps a bind error message to a known error code, or reports only its length. */
    fun classifyBindError(messageValue: String?): String {
        // Checks run in order and the first match wins; e.g. "Invalid-Token" gives "invalid-token"
        // and "bad" gives "other(length=3)", while null and empty both give "none".
        val message = messageValue ?: return "none"
        return when {
            message.isEmpty() -> "none"
            message.contains("invalid-token", ignoreCase = true) -> "invalid-token"
            message.contains("invalid-sig", ignoreCase = true) -> "invalid-sig"
            message.contains("token_expired", ignoreCase = true) -> "token_expired"
            else -> "other(length=${message.length})"
        }
    }
}
