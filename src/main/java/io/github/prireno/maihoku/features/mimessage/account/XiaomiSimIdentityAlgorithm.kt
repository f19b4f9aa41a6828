/*
 * Builds the Mixin sim_id from an Android phone type and the SIM's ICCID or IMSI, treating null or
 * blank values as absent.
 */
package io.github.prireno.maihoku.features.mimessage.account

/** SIM ID construction: CDMA prefixes ICCID with "1,", GSM prefixes IMSI with "2,". */
object XiaomiSimIdentityAlgorithm {
    fun buildSimId(
        phoneType: Int,
        iccid: String?,
        imsi: String?,
    ): String {
        val normalizedIccid = iccid?.takeIf { it.isNotBlank() }
        val normalizedImsi = imsi?.takeIf { it.isNotBlank() }
        // Phone type 1 (GSM) with IMSI "460001234" gives "2,460001234". Type 2 (CDMA) needs the
        // ICCID instead. Any other type, or a missing required identifier, throws
        // XiaomiActivationException.
        return when (phoneType) {
            1 -> "2," + (normalizedImsi ?: missing("IMSI", phoneType))
            2 -> "1," + (normalizedIccid ?: missing("ICCID", phoneType))
            else -> throw XiaomiActivationException(
                code = "SIM_PHONE_TYPE_UNSUPPORTED",
                message = "MiuiMms/of.b only creates Mixin sim_id for GSM or CDMA phone types (got $phoneType)",
            )
        }
    }

    /**
     * Returning Nothing lets it sit on the right of the elvis operator; the code becomes, for
     * example, SIM_IMSI_UNAVAILABLE.
     */
    private fun missing(identifier: String, phoneType: Int): Nothing =
        throw XiaomiActivationException(
            code = "SIM_${identifier}_UNAVAILABLE",
            message = "Phone type $phoneType requires $identifier to construct the original Xiaomi SIM ID",
        )
}
