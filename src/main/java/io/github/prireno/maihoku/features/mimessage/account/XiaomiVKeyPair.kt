package io.github.prireno.maihoku.features.mimessage.account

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
        fun generate(deviceIdHash: String): XiaomiVKeyPair = XiaomiVKeyPair(
            vkey1 = randomHex(16),
            vkey2 = XiaomiActivationCrypto.sha1((deviceIdHash + randomHex(16)).toByteArray()).copyOf(16).toHex(),
        )
    }
}
