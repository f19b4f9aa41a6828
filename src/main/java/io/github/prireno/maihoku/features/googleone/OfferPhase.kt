/*
 * One pricing phase of an offer, with its amount in micros.
 */
package io.github.prireno.maihoku.features.googleone

data class OfferPhase(
    val amountMicros: Long,
    val formattedPrice: String,
    val billingPeriod: String,
    val billingCycles: Int
)
