/*
 * Groups what one SIM activation attempt carries: the attempt itself, device identifiers,
 * mixinSimId, phone type, vkey pair and SMS state.
 */
package io.github.prireno.maihoku.features.mimessage.account

data class XiaomiPendingActivation(
    val attempt: SimActivationAttempt,
    val device: XiaomiDeviceIdentifiers,
    val mixinSimId: String,
    val phoneType: Int,
    val vkeys: XiaomiVKeyPair,
    val smsState: String,
) {
    /**
     * Shows slot, subscription id and smsState, prints mixinSimId as redacted, and leaves device
     * and vkeys out.
     */
    override fun toString(): String {
        return "XiaomiPendingActivation(" +
            "slot=${attempt.slotIndex}, subscriptionId=${attempt.subscriptionId}, " +
            "mixinSimId=redacted, simIdHash=masked, smsState=$smsState)"
    }
}
