/*
 * Bundles a captcha challenge with its SIM slot, identifier hashes and optional device data. The
 * verification result and page URL default to null.
 */
package io.github.prireno.maihoku.features.mimessage.account

data class XiaomiPassportChallengeSession(
    val slotIndex: Int,
    val simIdHash: String,
    val activationDeviceIdHash: String,
    val challenge: XiaomiPassportCaptchaChallenge,
    val verificationResult: XiaomiPassportVerificationResult? = null,
    val verificationPageUrl: String? = null,
    val oaid: String? = null,
    val stsDeviceIdHash: String? = null,
    val userSpaceId: String? = null
) {
    /**
     * Prints the slot and the challenge summary, but only presence flags for identifiers, result
     * and URL. Blank strings count as absent.
     */
    override fun toString(): String =
        "XiaomiPassportChallengeSession(slot=$slotIndex, simIdHashPresent=${simIdHash.isNotBlank()}, " +
            "activationDeviceIdPresent=${activationDeviceIdHash.isNotBlank()}, challenge=$challenge, " +
            "verificationResultPresent=${verificationResult != null}, " +
            "verificationPageUrlPresent=${!verificationPageUrl.isNullOrBlank()}, " +
            "oaidPresent=${!oaid.isNullOrBlank()}, " +
            "stsDeviceIdPresent=${!stsDeviceIdHash.isNullOrBlank()}, " +
            "userSpaceIdPresent=${!userSpaceId.isNullOrBlank()})"
}
