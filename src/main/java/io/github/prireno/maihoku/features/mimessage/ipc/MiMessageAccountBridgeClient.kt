/*
 * Sends one bridge request as an ordered broadcast to the module's receiver component and blocks
 * the calling thread until a reply arrives. The method and slot travel as extras. The receiver's
 * result code and extras come back to a local final receiver on the main looper, which hands them
 * over through a latch and two atomic references. On API 34 and later the broadcast shares the
 * sender identity that the receiver needs before it will trust the caller.
 */
package io.github.prireno.maihoku.features.mimessage.ipc

import android.app.Activity
import android.app.BroadcastOptions
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference

object MiMessageAccountBridgeClient {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun call(
        context: Context,
        modulePackageName: String,
        method: String,
        slot: Int,
    ): Bundle {
        // The final receiver runs on the main looper, so waiting on the latch from that thread
        // would stall its own reply until the timeout.
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "Account bridge calls must not block the main thread"
        }
        val latch = CountDownLatch(1)
        val response = AtomicReference<Bundle>()
        val failure = AtomicReference<Throwable>()
        // Final receiver of the ordered broadcast; collects the bridge's result extras.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (resultCode != Activity.RESULT_OK) {
                    failure.set(IllegalStateException("Account bridge rejected request: $resultCode"))
                } else {
                    // getResultExtras(false) returns null when no extras were set, which surfaces
                    // below as the no response error.
                    response.set(getResultExtras(false))
                }
                // Counted down in both the rejection and success branches, so a delivered reply
                // always releases the waiting caller.
                latch.countDown()
            }
        }
        val action = "io.example.maihoku.action.ACCOUNT_BRIDGE"
        val intent = Intent(action)
            .setComponent(
                ComponentName(
                    modulePackageName,
                    MiMessageAccountBridgeReceiver::class.java.name,
                ),
            )
            .putExtra(MiMessageAccountBridgeReceiver.EXTRA_METHOD, method)
            .putExtra(MiMessageAccountBridgeReceiver.EXTRA_SLOT, slot)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val options = BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle()
            context.sendOrderedBroadcast(
                intent,
                null,
                options,
                receiver,
                mainHandler,
                Activity.RESULT_OK,
                null,
                null,
            )
        } else {
            context.sendOrderedBroadcast(
                intent,
                null,
                receiver,
                mainHandler,
                Activity.RESULT_OK,
                null,
                null,
            )
        }
        // Waits at most 120 seconds; a reply that never arrives ends the call with
        // TimeoutException.
        if (!latch.await(120, TimeUnit.SECONDS)) {
            throw TimeoutException("Account bridge timed out")
        }
        // A non-OK result code wins over any extras, so a rejected request throws instead of
        // returning a Bundle.
        failure.get()?.let { throw it }
        return checkNotNull(response.get()) { "Account bridge returned no response" }
    }
}
