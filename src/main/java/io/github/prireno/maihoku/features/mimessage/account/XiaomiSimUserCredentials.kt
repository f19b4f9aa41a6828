/*
 * Pairs a SIM user ID with its pass token; toString masks both values.
 */
package io.github.prireno.maihoku.features.mimessage.account

data class XiaomiSimUserCredentials(
    val userId: String,
    val passToken: String,
) {
    override fun toString(): String {
        return "XiaomiSimUserCredentials(userId=masked, passToken=masked)"
    }
}
