/*
 * Activation error with the fixed code VKEY_EXPIRED and no cause.
 */
package io.github.prireno.maihoku.features.mimessage.account

class XiaomiVKeyExpiredException :
    XiaomiActivationException(
        code = "VKEY_EXPIRED",
        message = "The activation VKey has expired",
    )
