/*
 * Signals that activation stopped at a Passport captcha step and carries the challenge to whoever
 * catches it.
 */
package io.github.prireno.maihoku.features.mimessage.account

/**
 * The message includes only the challenge code and type, not the URL or cookies.
 */
class XiaomiPassportCaptchaRequiredException(
    val challenge: XiaomiPassportCaptchaChallenge
) : XiaomiActivationException(
    code = "PASSPORT_CAPTCHA_REQUIRED",
    message = "Xiaomi Passport requires an interactive verification step " +
        "(code=${challenge.businessCode}, type=${challenge.type})"
)
