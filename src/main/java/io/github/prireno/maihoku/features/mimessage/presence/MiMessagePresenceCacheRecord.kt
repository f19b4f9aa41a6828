/*
 * Immutable record holding a status, capabilities and two Long timestamps per id.
 */
package io.github.prireno.maihoku.features.mimessage.presence

/**
 * Value equality, hashCode and copy cover all five fields.
 */
data class MiMessagePresenceCacheRecord(
    val mid: String,
    val status: String,
    val capabilities: Long,
    val updatedAt: Long,
    val expiresAt: Long
)
