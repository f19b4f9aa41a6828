/*
 * Groups the context, editor field, phone number, message body and subscription id into one
 * immutable value.
 */
package io.github.prireno.maihoku.features.mimessage.host.aosp

import android.content.Context
import android.widget.EditText

data class AospComposeSendRequest(
    val context: Context,
    val editor: EditText,
    val phoneNumber: String,
    val body: String,
    val subscriptionId: Int
)
