/*
 * Holds one slot's complete loaded identity; toString hides the secret fields, and validate throws
 * IllegalArgumentException when any field is malformed.
 */
package io.github.prireno.maihoku.features.mimessage.account

import android.util.Base64

/** Complete local MX identity for one physical SIM slot. */
data class MiMessageIdentity(
    val mid: String,
    val token: String,
    val security: String,
    val simId: String,
    val resource: String,
    val phone: String,
) {
    /**
     * Only whether mid and resource are present is shown; the other fields print as fixed text, so
     * logging the object shows none of their values.
     */
    override fun toString(): String {
        return "MiMessageIdentity(" +
            "midPresent=${mid.isNotBlank()}, " +
            "token=redacted, " +
            "security=redacted, " +
            "simId=redacted, " +
            "resourcePresent=${resource.isNotBlank()}, " +
            "phone=redacted)"
    }

    fun validate() {
        // mid must parse as a Long, so "12345" passes and "12a" fails.
        require(mid.toLongOrNull() != null) { "Mixin MID is not numeric" }
        require(token.isNotBlank()) { "Mixin token is missing" }
        require(simId.isNotBlank()) { "Mixin SIM ID is missing" }
        require(resource.isNotBlank()) { "Mi Message Resource is missing" }
        require(phone.isNotBlank()) { "SIM activation phone is missing" }
        // A Base64 decode error becomes an empty array, which then fails the 16-byte check below.
        val securityBytes = runCatching {
            Base64.decode(security, Base64.DEFAULT)
        }.getOrDefault(ByteArray(0))
        require(securityBytes.size == 16) { "Mixin Security is not a 16-byte key" }
    }
}
