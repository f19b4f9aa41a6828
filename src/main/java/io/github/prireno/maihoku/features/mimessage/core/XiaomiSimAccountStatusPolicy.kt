/*
 * Derives an activation status from SIM identity availability, the stored and current SIM hashes
 * and whether a matching SIM user exists. It then combines that status with other conditions into
 * a readiness check.
 */
package io.github.prireno.maihoku.features.mimessage.core

object XiaomiSimAccountStatusPolicy {
    const val ACTIVATED = "activated"
    const val NOT_ACTIVATED = "not_activated"
    const val SIM_MISMATCH = "sim_mismatch"
    const val SIM_IDENTITY_UNAVAILABLE = "sim_identity_unavailable"

    /**
     * The checks run in order. Missing identity or a blank current hash wins first. A non-blank
     * stored hash that differs from the current one gives SIM_MISMATCH. A blank stored hash never
     * causes a mismatch.
     */
    fun activationStatus(
        currentSimIdentityAvailable: Boolean,
        storedActivationSimHash: String?,
        currentSimHash: String?,
        matchingSimUserAvailable: Boolean,
    ): String = when {
        !currentSimIdentityAvailable || currentSimHash.isNullOrBlank() ->
            SIM_IDENTITY_UNAVAILABLE
        !storedActivationSimHash.isNullOrBlank() &&
            storedActivationSimHash != currentSimHash -> SIM_MISMATCH
        matchingSimUserAvailable -> ACTIVATED
        else -> NOT_ACTIVATED
    }

    /**
     * True only when the status is ACTIVATED, identityState is exactly "ready" and the required
     * fields are present.
     */
    fun isMixinReady(
        activationStatus: String,
        identityState: String?,
        requiredFieldsPresent: Boolean,
    ): Boolean =
        activationStatus == ACTIVATED &&
            identityState == "ready" &&
            requiredFieldsPresent
}
