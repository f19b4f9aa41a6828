/*
 * Pairs an fid string with signature bytes; toString masks both values.
 */
package io.github.prireno.maihoku.features.mimessage.account

data class XiaomiClientFidSignature(
    val fid: String,
    val signature: ByteArray
) {
    override fun toString(): String = "XiaomiClientFidSignature(fid=masked, signature=masked)"
}
