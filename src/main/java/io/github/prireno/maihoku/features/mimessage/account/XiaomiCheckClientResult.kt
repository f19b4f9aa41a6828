/*
 * Immutable holder for a single status string value.
 */
package io.github.prireno.maihoku.features.mimessage.account

data class XiaomiCheckClientResult(
    val status: String
)
