/*
 * Holds the identity_state values and decides whether a slot's stored identity may be loaded.
 */
package io.github.prireno.maihoku.features.mimessage.account

object MiMessageIdentityReadiness {
    const val AWAITING_MIXIN_CREDENTIALS = "awaiting_mixin_credentials"
    const val READY = "ready"

    /**
     * AWAITING is never usable; a null or unknown state passes unless the source is
     * maihoku_sim_activation, which requires READY.
     */
    fun isUsable(identitySource: String?, identityState: String?): Boolean {
        return identityState != AWAITING_MIXIN_CREDENTIALS &&
            (identitySource != "maihoku_sim_activation" || identityState == READY)
    }
}
