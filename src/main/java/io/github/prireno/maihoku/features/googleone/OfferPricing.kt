/*
 * Works out how many free months an offer starts with, from its first phase.
 */
package io.github.prireno.maihoku.features.googleone

object OfferPricing {
    fun hasFreeFirstPhase(phases: List<OfferPhase>): Boolean = phases.firstOrNull()?.amountMicros == 0L

    fun freeMonths(phases: List<OfferPhase>): Int {
        if (!hasFreeFirstPhase(phases)) return 0
        val first = phases.first()
        // Zero or negative cycle counts are treated as one, so a P1M phase with 0 cycles gives 1
        // month.
        val cycles = first.billingCycles.coerceAtLeast(1)
        // Any other period, such as P1W, gives 0 months.
        return when (first.billingPeriod) {
            "P1M" -> cycles
            "P1Y" -> cycles * 12
            "P3M" -> cycles * 3
            "P6M" -> cycles * 6
            "P12M" -> cycles * 12
            else -> 0
        }
    }
}
