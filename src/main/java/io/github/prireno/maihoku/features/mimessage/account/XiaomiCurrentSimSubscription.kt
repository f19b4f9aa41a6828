/*
 * Holds a slot index, a subscription id and an mccMnc string together.
 */
package io.github.prireno.maihoku.features.mimessage.account

data class XiaomiCurrentSimSubscription(
    val slotIndex: Int,
    val subscriptionId: Int,
    val mccMnc: String
)
