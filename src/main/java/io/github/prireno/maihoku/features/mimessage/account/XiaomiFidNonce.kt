/*
 * Nonce and signature pair whose toString masks both values.
 */
package io.github.prireno.maihoku.features.mimessage.account

data class XiaomiFidNonce(
    val nonce: String,
    val signature: String
) {
    override fun toString(): String = "XiaomiFidNonce(nonce=masked, signature=masked)"
}
