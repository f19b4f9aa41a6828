/*
 * Handles the sent-status broadcast for an activation SMS. It records the outcome for SIM slot 0
 * or 1 in XiaomiActivationPendingStore, logs it, and then rebroadcasts the slot, the success flag
 * and the raw result code under ACTION_SMS_SENT_RESULT. The store is written before that broadcast
 * goes out.
 */
package io.github.prireno.maihoku.features.mimessage.account

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.github.prireno.maihoku.MaiHokuLog

class XiaomiActivationSmsSentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_SMS_SENT) return
        val slot = intent.getIntExtra(EXTRA_SLOT, -1)
        // A missing slot extra reads as -1, so such intents are dropped without touching the
        // store, as is any slot other than 0 or 1.
        if (slot !in 0..1) return

        // resultCode is the code the sender left on this broadcast. Only RESULT_OK counts as sent;
        // every other code is stored as failed.
        val sent = resultCode == Activity.RESULT_OK
        XiaomiActivationPendingStore.markSmsState(context, slot, if (sent) "sent" else "failed")
        MaiHokuLog.i(TAG, "Activation SMS result slot=$slot sent=$sent resultCode=$resultCode")

        // setPackage limits delivery of the result broadcast to this app's own package.
        context.sendBroadcast(
            Intent(ACTION_SMS_SENT_RESULT)
                .setPackage(context.packageName)
                .putExtra(EXTRA_SLOT, slot)
                .putExtra(EXTRA_SUCCESS, sent)
                .putExtra(EXTRA_RESULT_CODE, resultCode)
        )
    }

    companion object {
        const val ACTION_SMS_SENT = "io.github.prireno.maihoku.action.ACTIVATION_SMS_SENT"
        const val ACTION_SMS_SENT_RESULT = "io.github.prireno.maihoku.action.ACTIVATION_SMS_RESULT"
        const val EXTRA_SLOT = "slot"
        const val EXTRA_SUCCESS = "success"
        const val EXTRA_RESULT_CODE = "result_code"

        private const val TAG = "SimActivation"
    }
}
