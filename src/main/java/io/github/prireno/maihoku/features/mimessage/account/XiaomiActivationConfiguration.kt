package io.github.prireno.maihoku.features.mimessage.account

import android.content.Context
import org.json.JSONObject

/**
 * The account service's activation configuration: the host that serves the activation steps and
 * the SMS gateway number for each MCC/MNC.
 */
class XiaomiActivationConfiguration(
    val activationHost: String,
    private val gateways: Map<String, String>,
) {
    /** The gateway is null when the configuration has none for this SIM's MCC/MNC. */
    fun createAttempt(
        context: Context,
        slot: Int,
        subscriptionId: Int,
        expectedSimIdHash: String,
        magicHash: String,
        expectedMccMnc: String,
    ): SimActivationAttempt = SimActivationAttempt(
        slotIndex = slot,
        subscriptionId = subscriptionId,
        simIdHash = expectedSimIdHash,
        deviceIdHash = magicHash,
        mccMnc = expectedMccMnc,
        activationHost = activationHost,
        gatewayNumber = gateways[expectedMccMnc],
    )

    companion object {
        /** {"activationHost": "...", "gateways": {"46000": "106..."}}; a missing host is an error. */
        fun parse(data: JSONObject): XiaomiActivationConfiguration {
            val host = data.optString("activationHost").takeIf(String::isNotBlank)
                ?: throw XiaomiActivationException("CONFIG_ERROR", "Activation configuration has no activation host")
            val gateways = data.optJSONObject("gateways")
            return XiaomiActivationConfiguration(
                host,
                gateways?.keys()?.asSequence()?.associateWith { gateways.getString(it) }.orEmpty(),
            )
        }
    }
}
