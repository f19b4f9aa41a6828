/*
 * Defines seven outgoing-status string constants and a set that gathers all seven for membership
 * checks.
 */
package io.github.prireno.maihoku.features.mimessage.message

object MiMessageOutgoingStatus {
    const val QUEUED: String = "QUEUED"
    const val RESOLVING: String = "RESOLVING"
    const val SUBMITTED: String = "SUBMITTED"
    const val SERVER_ACCEPTED: String = "SERVER_ACCEPTED"
    const val DELIVERED: String = "DELIVERED"
    const val FAILED: String = "FAILED"
    const val UNCONFIRMED: String = "UNCONFIRMED"

    /**
     * A new status constant must also be added here, or any check against ALL will reject it.
     */
    val ALL: Set<String> = setOf(
        QUEUED,
        RESOLVING,
        SUBMITTED,
        SERVER_ACCEPTED,
        DELIVERED,
        FAILED,
        UNCONFIRMED,
    )
}
