package io.github.prireno.maihoku.features.mimessage.host.common

/** The host app's pending row for one message sent through the push transport. */
data class MessagingHostOutgoingRecord(
    val requestId: String,
    val hostPackage: String,
    val address: String,
    val body: String,
    val telephonyUri: String,
    val bugleMessageId: String?,
    val subscriptionId: Int,
    val status: String,
    val createdAt: Long,
    val updatedAt: Long,
)
