/*
 * Holds the account flags read from a bridge status Bundle and maps them to one summary text.
 */
package io.github.prireno.maihoku.features.mimessage.ipc

import android.os.Bundle

import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.features.mimessage.ui.MessagingText

data class MiMessageAccountStatus(
    val simUserAvailable: Boolean,
    val mixinReady: Boolean,
    val challengePending: Boolean,
    val simIdentityAvailable: Boolean,
    val simIdentityMismatch: Boolean,
) {
    /**
     * Checks run in priority order, so identity problems outrank readiness. With mixinReady and
     * simIdentityMismatch both true, the mismatch text is shown; with all flags false, the
     * identity unavailable text is shown.
     */
    val summary: MessagingText
        get() = MessagingText(
            when {
                !simIdentityAvailable -> R.string.mx_identity_unavailable
                simIdentityMismatch -> R.string.mx_identity_mismatch
                mixinReady -> R.string.mx_identity_ready
                challengePending -> R.string.mx_identity_challenge
                simUserAvailable -> R.string.mx_identity_activated
                else -> R.string.mx_identity_not_activated
            },
        )

    companion object {
        // Missing keys read as false through getBoolean, so an empty Bundle yields the identity
        // unavailable summary.
        fun fromBundle(state: Bundle): MiMessageAccountStatus = MiMessageAccountStatus(
            simUserAvailable = state.getBoolean("sim_user_available"),
            mixinReady = state.getBoolean("mixin_ready"),
            challengePending = state.getBoolean("challenge_pending"),
            simIdentityAvailable = state.getBoolean("sim_identity_available"),
            simIdentityMismatch = state.getBoolean("sim_identity_mismatch"),
        )
    }
}
