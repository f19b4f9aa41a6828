/*
 * Activation error with code VKEY_NOT_FOUND, carrying a retryable flag set by the thrower.
 */
package io.github.prireno.maihoku.features.mimessage.account

class XiaomiVKeyNotFoundException(
    val retryable: Boolean,
) : XiaomiActivationException(
    code = "VKEY_NOT_FOUND",
    message = "The activation VKey was not found",
)
