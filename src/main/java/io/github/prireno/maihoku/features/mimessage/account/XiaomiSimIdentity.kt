/*
 * Holds the identifiers read for one SIM slot, including the built Mixin sim_id and its hash.
 * toString prints only slot, subscription, phone type, MCC/MNC and source.
 */
package io.github.prireno.maihoku.features.mimessage.account

/** Sensitive subscriber identifiers are deliberately omitted from debug and error strings. */
data class XiaomiSimIdentity(
    val slotIndex: Int,
    val subscriptionId: Int,
    val phoneType: Int,
    val mixinSimId: String,
    val simIdHash: String,
    val mccMnc: String,
    val simState: Int,
    val iccidLength: Int,
    val imsiLength: Int,
    val source: String,
) {
    override fun toString(): String =
        "XiaomiSimIdentity(slot=$slotIndex, subscriptionId=$subscriptionId, phoneType=$phoneType, " +
            "simIdHash=masked, mccMnc=$mccMnc, source=$source)"
}
