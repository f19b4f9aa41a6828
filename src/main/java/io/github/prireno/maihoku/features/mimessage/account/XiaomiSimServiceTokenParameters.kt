/*
 * Holds the inputs for a SIM service-token request and rejects malformed ones at construction. Any
 * instance that exists has a nonblank SIM user ID and pass token, a serviceId of 1 to 64 letters,
 * digits, underscores, dots or hyphens, and a 16-character activation hash.
 */
package io.github.prireno.maihoku.features.mimessage.account

data class XiaomiSimServiceTokenParameters(
    val simUserId: String,
    val simPassToken: String,
    val serviceId: String,
    val activationDeviceIdHash: String,
    val stsDeviceIdHash: String?,
    val oaid: String?,
    val userSpaceId: String?,
    val locale: String,
    val userAgent: String,
) {
    init {
        require(simUserId.isNotBlank()) { "SIM userId is required" }
        require(simPassToken.isNotBlank()) { "SIM passToken is required" }
        require(serviceId.matches(Regex("[A-Za-z0-9_.-]{1,64}"))) { "Invalid serviceId" }
        require(activationDeviceIdHash.length == 16) { "Activation device ID hash must contain 16 characters" }
        // A null STS hash is accepted; a present one must be exactly 16 characters, so an empty
        // string fails.
        require(stsDeviceIdHash == null || stsDeviceIdHash.length == 16) {
            "STS device ID hash must contain 16 characters when available"
        }
    }

    /**
     * Keeps the credentials and the activation hash out of the text; the optional fields show only
     * whether they are present, and a blank oaid or userSpaceId counts as absent.
     */
    override fun toString(): String {
        return buildString {
            append("XiaomiSimServiceTokenParameters(")
            append("serviceId=").append(serviceId)
            append(", locale=").append(locale)
            append(", simUserId=masked")
            append(", simPassToken=masked")
            append(", activationDeviceIdHash=masked")
            append(", stsDeviceIdHashPresent=").append(stsDeviceIdHash != null)
            append(", oaidPresent=").append(!oaid.isNullOrBlank())
            append(", userSpaceIdPresent=").append(!userSpaceId.isNullOrBlank())
            append(")")
        }
    }
}
