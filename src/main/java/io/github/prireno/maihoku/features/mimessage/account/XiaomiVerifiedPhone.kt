package io.github.prireno.maihoku.features.mimessage.account

/** The phone number the activation server verified from the uplink SMS. */
data class XiaomiVerifiedPhone(val phone: String) {
    override fun toString(): String = "XiaomiVerifiedPhone(phone=redacted)"
}
