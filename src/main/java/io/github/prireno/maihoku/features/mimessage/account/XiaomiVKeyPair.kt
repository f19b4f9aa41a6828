package io.github.prireno.maihoku.features.mimessage.account

import java.security.SecureRandom

/**
 * vkey1 is the 16-byte key (32 hex characters) that encrypts the activation requests; vkey2 names
 * the attempt. The uplink SMS carries both to the activation server.
 */
data class XiaomiVKeyPair(val vkey1: String, val vkey2: String) {
    init {
        require(vkey1.matches(Regex("[0-9a-f]{32}"))) { "vkey1 must be 32 hexadecimal characters" }
        require(vkey2.matches(Regex("[0-9a-f]{32}"))) { "vkey2 must be 32 hexadecimal characters" }
    }

    /** For example feature 1 gives "MXA 1 <vkey2> <vkey1>". */
    fun uplinkSmsBody(feature: Int): String = "MXA $feature $vkey2 $vkey1"

    override fun toString(): String = "XiaomiVKeyPair(vkey1=masked, vkey2=masked)"

    companion object {
        /** The device hash is mixed into vkey2, so two devices never share an attempt name. */
        fun generate(deviceIdHash: String): XiaomiVKeyPair {
            val random = SecureRandom()
            fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
            val key = ByteArray(16).also(random::nextBytes)
            val name = XiaomiActivationCrypto.sha1(deviceIdHash.toByteArray() + ByteArray(16).also(random::nextBytes))
            return XiaomiVKeyPair(hex(key), hex(name.copyOf(16)))
        }
    }
}
