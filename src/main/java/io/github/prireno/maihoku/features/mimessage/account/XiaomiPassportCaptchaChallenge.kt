/*
 * Records a Passport captcha challenge: business code, type, optional captcha URL, response
 * Set-Cookie strings and user agent.
 */
package io.github.prireno.maihoku.features.mimessage.account

data class XiaomiPassportCaptchaChallenge(
    val businessCode: Int,
    val type: String,
    val captchaUrl: String?,
    val responseSetCookies: List<String>,
    val userAgent: String,
    val createdAtMillis: Long = System.currentTimeMillis()
) {
    /**
     * Shows whether a URL exists and the cookie count, never the URL or cookie values.
     */
    override fun toString(): String =
        "XiaomiPassportCaptchaChallenge(code=$businessCode, type=$type, captchaUrlPresent=${!captchaUrl.isNullOrBlank()}, setCookieCount=${responseSetCookies.size})"
}
