/*
 * Holds the login tokens, a nonce, an encrypted user id and an auto-login URL. Its toString masks
 * the secret values and shows only whether the nonce is positive and the URL host, or "<invalid>".
 */
package io.github.prireno.maihoku.features.mimessage.account

import java.net.URL

data class XiaomiPassportLoginState(
    val security: String,
    val psecurity: String?,
    val nonce: Long,
    val encryptedUserId: String,
    val autoLoginUrl: String,
) {
    override fun toString(): String =
        "XiaomiPassportLoginState(security=masked, psecurity=masked, noncePresent=${nonce > 0L}, " +
            "encryptedUserId=masked, autoLoginUrlHost=${runCatching { URL(autoLoginUrl).host }.getOrDefault("<invalid>")})"
}
