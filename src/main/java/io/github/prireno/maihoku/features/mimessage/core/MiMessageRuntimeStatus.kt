/*
 * Defines the string states that MiMessageManager stores and decides whether a stored state still
 * applies to the running process. It also maps each state to a MessagingText built from string
 * resources for display.
 */
package io.github.prireno.maihoku.features.mimessage.core

import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.features.mimessage.ui.MessagingText

object MiMessageRuntimeStatus {
    const val DISCONNECTED = "DISCONNECTED"
    const val SIM_CHANGED = "SIM_CHANGED"
    const val SIM_IDENTITY_UNAVAILABLE = "SIM_IDENTITY_UNAVAILABLE"
    const val CONNECTING = "CONNECTING"
    const val AUTHENTICATING = "AUTHENTICATING"
    const val BINDING = "BINDING"
    const val BOUND = "BOUND"
    const val RECONNECTING = "RECONNECTING"
    const val CLOSED = "CLOSED"
    const val FAILED = "FAILED"

    /**
     * Only these states imply an active connection, and only they can be replaced with
     * DISCONNECTED by effectiveState.
     */
    private val liveStates = setOf(CONNECTING, AUTHENTICATING, BINDING, BOUND, RECONNECTING)

    /**
     * The stored value "BINDED" is read as BOUND. The stored state is kept when the feature is
     * enabled and the stored pid is unset (≤0) or equals the current pid, or when the state is not
     * live. Otherwise the result is DISCONNECTED. Example: enabled, BOUND written by pid 1200, now
     * pid 1350 gives DISCONNECTED, while FAILED from pid 1200 stays FAILED.
     */
    fun effectiveState(
        enabled: Boolean,
        storedState: String,
        storedProcessId: Int,
        currentProcessId: Int,
    ): String {
        val normalizedState = if (storedState == "BINDED") BOUND else storedState
        return if ((enabled && (storedProcessId <= 0 || storedProcessId == currentProcessId)) ||
            normalizedState !in liveStates
        ) {
            normalizedState
        } else {
            DISCONNECTED
        }
    }

    /**
     * Any state not listed, including DISCONNECTED, maps to the disconnected text. The summary
     * resource receives the enabled text and the state text as arguments, in that order.
     */
    fun connectionSummary(enabled: Boolean, state: String): MessagingText {
        val enabledText = MessagingText(
            if (enabled) R.string.mx_feature_enabled else R.string.mx_feature_disabled,
        )
        val stateText = MessagingText(
            when (state) {
                SIM_CHANGED -> R.string.mx_connection_sim_changed
                SIM_IDENTITY_UNAVAILABLE -> R.string.mx_connection_sim_unavailable
                CONNECTING -> R.string.mx_connection_connecting
                AUTHENTICATING -> R.string.mx_connection_authenticating
                BINDING -> R.string.mx_connection_binding
                BOUND -> R.string.mx_connection_bound
                RECONNECTING -> R.string.mx_connection_reconnecting
                CLOSED -> R.string.mx_connection_closed
                FAILED -> R.string.mx_connection_failed
                else -> R.string.mx_connection_disconnected
            },
        )
        return MessagingText(R.string.mx_connection_summary, listOf(enabledText, stateText))
    }

    /**
     * Returns the label for the opposite action: when enabled, it gives the disable toggle text.
     */
    fun featureSummary(enabled: Boolean): MessagingText =
        MessagingText(
            if (enabled) R.string.mx_toggle_disable else R.string.mx_toggle_enable,
        )
}
