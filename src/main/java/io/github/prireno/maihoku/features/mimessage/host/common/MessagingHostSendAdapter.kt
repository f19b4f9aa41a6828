package io.github.prireno.maihoku.features.mimessage.host.common

import android.content.Context

/** How one host app shows a message sent through the push transport in its own conversation. */
interface MessagingHostSendAdapter {
    fun createPendingMessage(
        context: Context,
        requestId: String,
        phoneNumber: String,
        body: String,
        subscriptionId: Int,
    ): MessagingHostOutgoingRecord

    fun applyStatus(context: Context, record: MessagingHostOutgoingRecord, status: String, error: String?)
}
