package io.github.prireno.maihoku.features.wifi.policy

/**
 * Whole-operation invalidation for policy-backed Wi-Fi submissions.
 *
 * Each submission gets a new generation that is registered under every key it
 * touches. A newer submission sharing any key supersedes the older generation
 * for all of that generation's keys.
 */
internal class WifiSubmissionGenerations {
    /**
     * Generation numbers only grow, so a finished or superseded number is never handed out again.
     */
    private var next = 0L
    private val active = linkedMapOf<String, Long>()

    /**
     * Begins one operation and supersedes every prior generation
     * touching any alias in [aliases].
     */
    fun begin(aliases: Set<String>): Long {
        next += 1L
        val generation = next
        val superseded = aliases.mapNotNull { active[it] }.toSet()
        // Frees every key of a superseded generation, not only the shared ones: if 1 owns {a, b},
        // begin({b, c}) also frees a.
        active.entries.removeAll { it.value in superseded }
        aliases.forEach { active[it] = generation }
        return generation
    }

    /** Reports whether [generation] still owns every key in [aliases]. */
    fun isCurrent(
        generation: Long,
        aliases: Set<String>,
    ): Boolean =
        aliases.isNotEmpty() &&
            aliases.all { key ->
                active[key] == generation
            }

    /** Removes every registration still owned by [generation]. */
    fun finish(generation: Long) {
        // Keys already taken by a newer generation keep their owner.
        active.entries.removeAll { it.value == generation }
    }
}
