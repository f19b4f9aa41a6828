/*
 * Carries the answer to a Passport verification challenge, either a vToken or an image-captcha
 * code with its ick, and keeps those values out of its string form.
 */
package io.github.prireno.maihoku.features.mimessage.account

data class XiaomiPassportVerificationResult(
    val vToken: String? = null,
    val captchaCode: String? = null,
    val captchaIck: String? = null,
) {
    init {
        // Construction throws IllegalArgumentException unless vToken is non-blank or both captcha
        // fields are; for example, captchaCode given without captchaIck is rejected.
        require(!vToken.isNullOrBlank() || (!captchaCode.isNullOrBlank() && !captchaIck.isNullOrBlank())) {
            "A Passport verification token or a complete image-captcha pair is required"
        }
    }

    /**
     * Prints only presence flags, so logging a result shows no token or captcha value.
     */
    override fun toString(): String {
        return "XiaomiPassportVerificationResult(" +
            "vTokenPresent=${!vToken.isNullOrBlank()}, " +
            "captchaCodePresent=${!captchaCode.isNullOrBlank()}, " +
            "captchaIckPresent=${!captchaIck.isNullOrBlank()})"
    }
}
