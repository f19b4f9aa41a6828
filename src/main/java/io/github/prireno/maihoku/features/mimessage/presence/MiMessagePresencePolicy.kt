package io.github.prireno.maihoku.features.mimessage.presence

/** Phone number keys and the capability rules of Presence. */
object MiMessagePresencePolicy {
    /** Capability names as a client announces them ("cap:sms#mms#..."); the index is the bit. */
    private val CAPABILITY_BITS = listOf("sms", "mms", "mx2audio", "mxV2mms2", "b2c_text_v10", "b2c_media_v4")

    /**
     * Drops spaces, dashes, dots and parentheses and keeps one leading '+'. Anything else, or
     * fewer than 3 or more than 20 digits, gives null. "+86 138-0000" gives "+861380000".
     */
    fun normalizePhoneNumber(phoneNumber: String): String? {
        val compact = phoneNumber.trim().filterNot { it == ' ' || it == '-' || it == '.' || it == '(' || it == ')' }
        val digits = compact.removePrefix("+")
        if (digits.length !in 3..20 || !digits.all { it in '0'..'9' }) return null
        return compact
    }

    fun parseCapabilities(clientAttributes: String?): Long =
        clientAttributes.orEmpty().removePrefix("cap:").split('#').fold(0L) { bits, name ->
            val index = CAPABILITY_BITS.indexOf(name.trim())
            if (index < 0) bits else bits or (1L shl index)
        }

    /** AVAILABLE, with the sms bit, and not yet expired. */
    fun supportsSms(status: String, capabilities: Long, expiresAt: Long, now: Long): Boolean =
        status == "AVAILABLE" && (capabilities and 1L) != 0L && expiresAt > now
}
