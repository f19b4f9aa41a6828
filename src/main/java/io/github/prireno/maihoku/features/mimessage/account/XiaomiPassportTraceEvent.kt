/*
 * Holds one traced step of a Passport exchange as an immutable value.
 */
package io.github.prireno.maihoku.features.mimessage.account

/**
 * Only stage and phase must be given; every other field defaults to null or an empty set, so a
 * caller fills in just what that step produced.
 */
data class XiaomiPassportTraceEvent(
    val stage: String,
    val phase: String,
    val method: String? = null,
    val host: String? = null,
    val path: String? = null,
    val httpStatus: Int? = null,
    val businessCode: Int? = null,
    val responseFields: Set<String> = emptySet(),
    val cookieNames: Set<String> = emptySet(),
    val failureKind: String? = null,
    val responseLength: Int? = null,
)
