package io.github.prireno.maihoku.features.mimessage.account

/** A failure of SIM activation or Passport sign-in; [kind] is the protocol code, never a secret. */
open class XiaomiActivationException(
    code: String,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    val kind: String = code
}
