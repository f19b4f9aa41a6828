/*
 * Carries the parameters of one SIM activation attempt. init rejects malformed values with
 * IllegalArgumentException, so an instance that exists has passed every check. traceId and t2
 * default to fresh random values for each instance unless the caller passes them. toString masks
 * the hashes and the random values, and commonParams returns the shared request parameters in a
 * fixed order.
 */
package io.github.prireno.maihoku.features.mimessage.account

import java.util.UUID

/** Parameters of one SIM activation attempt, validated on construction. */
data class SimActivationAttempt(
    val slotIndex: Int,
    val subscriptionId: Int,
    val simIdHash: String,
    val deviceIdHash: String,
    val mccMnc: String,
    val activationHost: String,
    val gatewayNumber: String?,
    val traceId: String = UUID.randomUUID().toString().take(15),
    val t2: String = randomHex(8),
    val feature: Int = FEATURE_MX,
) {
    /**
     * The default traceId is the first 15 characters of a UUID string, such as "xxxxxxxx-xxxx-x",
     * so it passes the length check.
     */
    init {
        require(slotIndex in 0 until 2) { "Only physical SIM slots 0 and 1 are supported" }
        require(subscriptionId >= 0) { "A valid Subscription ID is required" }
        require(simIdHash.length == 16) { "simIdHash must be the original 16-character SHA1/Base64 value" }
        require(deviceIdHash.length == 16) { "deviceIdHash must be the original 16-character SHA1/Base64 value" }
        // For example "46000" and "310260" pass, while "4600" or "46a00" fail.
        require(mccMnc.length in 5..6 && mccMnc.all(Char::isDigit)) { "Invalid MCC/MNC" }
        // The host must contain no slash, so no path or scheme can be passed along with it.
        require(activationHost.isNotBlank() && "/" !in activationHost) { "Invalid activation host" }
        require(traceId.length == 15) { "traceId must contain 15 characters" }
        require(t2.length == 16) { "_t2 must contain 16 hexadecimal characters" }
        require(feature > 0) { "Activation feature mask must be non-zero" }
    }

    override fun toString(): String {
        return "SimActivationAttempt(slotIndex=$slotIndex, subscriptionId=$subscriptionId, " +
            "simIdHash=masked, deviceIdHash=masked, mccMnc=$mccMnc, activationHost=$activationHost, " +
            "gatewayNumberPresent=${!gatewayNumber.isNullOrBlank()}, traceId=masked, t2=masked, feature=$feature)"
    }

    /**
     * The LinkedHashMap keeps the insertion order sid, traceId, simId, devId, _t2, _ft; feature is
     * sent as a string, such as "1" for FEATURE_MX.
     */
    fun commonParams(): LinkedHashMap<String, String> {
        return linkedMapOf(
            "sid" to "micloud",
            "traceId" to traceId,
            "simId" to simIdHash,
            "devId" to deviceIdHash,
            "_t2" to t2,
            "_ft" to feature.toString(),
        )
    }

    companion object {
        /**
         * This is the default feature, and its value of 1 passes the feature > 0 check.
         */
        const val FEATURE_MX = 1
    }
}
