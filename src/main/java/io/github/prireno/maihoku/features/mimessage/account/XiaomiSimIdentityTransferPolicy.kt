package io.github.prireno.maihoku.features.mimessage.account

/** Whether a saved activation still belongs to the SIM that is in the slot now. */
object XiaomiSimIdentityTransferPolicy {
    fun matchesCurrentSubscription(
        pendingSubscriptionId: Int,
        pendingMccMnc: String,
        currentSubscriptionId: Int,
        currentMccMnc: String,
    ): Boolean = pendingSubscriptionId == currentSubscriptionId && pendingMccMnc == currentMccMnc

    fun matchesPendingIdentity(
        slot: Int,
        subscriptionId: Int,
        mccMnc: String,
        simIdHash: String,
        mixinSimId: String,
        phoneType: Int,
        identity: XiaomiSimIdentity,
    ): Boolean = identity.slotIndex == slot &&
        identity.subscriptionId == subscriptionId &&
        identity.mccMnc == mccMnc &&
        identity.simIdHash == simIdHash &&
        identity.mixinSimId == mixinSimId &&
        identity.phoneType == phoneType
}
