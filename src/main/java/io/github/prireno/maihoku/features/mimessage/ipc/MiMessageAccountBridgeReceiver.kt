/*
 * Handles account bridge broadcasts inside the module. It checks the sender identity and the
 * requested method against AccountBridgeCallerPolicy, then runs the operation on one background
 * thread and returns its result Bundle. Rejected requests end at once with RESULT_CANCELED and a
 * failure Bundle. Accepted ones stay pending through goAsync until handleRequest finishes them.
 * Result codes and extras are set only when the broadcast is ordered, because plain broadcasts
 * carry no result back.
 */
package io.github.prireno.maihoku.features.mimessage.ipc

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Process

import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.features.mimessage.account.XiaomiActivationException
import io.github.prireno.maihoku.features.mimessage.account.XiaomiSimAccountBridge

import java.util.concurrent.Executors

class MiMessageAccountBridgeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = "io.example.maihoku.action.ACCOUNT_BRIDGE"
        if (intent.action != action) return
        val ordered = isOrderedBroadcast
        // Sender identity is only available on API 34+; older callers are never trusted.
        val senderUid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            sentFromUid
        } else {
            Process.INVALID_UID
        }
        val senderPackage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            sentFromPackage
        } else {
            null
        }
        // getPackagesForUid may throw or return null; either way the list becomes null and
        // isTrusted rejects the caller.
        val packagesForUid = runCatching {
            if (senderUid >= 0) context.packageManager.getPackagesForUid(senderUid) else null
        }.getOrNull()
        if (!AccountBridgeCallerPolicy.isTrusted(
                senderUid = senderUid,
                senderPackage = senderPackage,
                packagesForUid = packagesForUid,
            )
        ) {
            MaiHokuLog.w(TAG, "Rejected account bridge broadcast uid=$senderUid package=$senderPackage")
            if (ordered) {
                resultCode = Activity.RESULT_CANCELED
                setResultExtras(failure("UNTRUSTED_CALLER"))
            }
            return
        }
        // A missing method becomes the empty string, which canInvoke rejects.
        val method = intent.getStringExtra(EXTRA_METHOD).orEmpty()
        if (!AccountBridgeCallerPolicy.canInvoke(senderPackage, method)) {
            MaiHokuLog.w(TAG, "Rejected account bridge method=$method from package=$senderPackage")
            if (ordered) {
                resultCode = Activity.RESULT_CANCELED
                setResultExtras(failure("UNAUTHORIZED_METHOD"))
            }
            return
        }
        // A missing slot arrives as -1 and is passed on unchanged; the two identity methods do not
        // use it and get the whole intent and sender uid instead.
        val slot = intent.getIntExtra(EXTRA_SLOT, -1)
        MaiHokuLog.i(TAG, "Accepted account bridge request senderUid=$senderUid method=$method slot=$slot")
        // goAsync keeps the broadcast open after onReceive returns, so the PendingResult must be
        // finished in handleRequest or the broadcast stays pending.
        val result = goAsync()
        // The single worker thread runs accepted requests one at a time, in the order they were
        // queued.
        EXECUTOR.execute {
            handleRequest(
                method = method,
                slot = slot,
                ordered = ordered,
                result = result,
                context = context,
                intent = intent,
                senderUid = senderUid,
            )
        }
    }

    private fun handleRequest(
        method: String,
        slot: Int,
        ordered: Boolean,
        result: PendingResult,
        context: Context,
        intent: Intent,
        senderUid: Int,
    ) {
        // Every throwable from the operation becomes a failure Bundle. An
        // XiaomiActivationException contributes its kind, and anything else contributes its class
        // simple name, so an IllegalStateException yields error_kind IllegalStateException.
        val response = runCatching {
            when (method) {
                "getStatus" ->
                    XiaomiSimAccountBridge.status(context.applicationContext, slot)
                "refreshMixinCredentials" ->
                    XiaomiSimAccountBridge.refreshMixinCredentials(context.applicationContext, slot)
                "importPrivilegedSimIdentity" ->
                    XiaomiSimAccountBridge.importPrivilegedSimIdentity(
                        context.applicationContext,
                        intent,
                        senderUid,
                    )
                "invalidatePrivilegedSimIdentity" ->
                    XiaomiSimAccountBridge.invalidatePrivilegedSimIdentity(
                        context.applicationContext,
                        intent,
                        senderUid,
                    )
                "startActivation" ->
                    XiaomiSimAccountBridge.startActivation(context.applicationContext, slot)
                "openPassport" ->
                    XiaomiSimAccountBridge.openPassport(context.applicationContext, slot)
                "startPushCore" ->
                    XiaomiSimAccountBridge.startPushCore(context.applicationContext, slot)
                "stopPushCore" ->
                    XiaomiSimAccountBridge.stopPushCore(context.applicationContext, slot)
                else -> failure("UNKNOWN_METHOD")
            }
        }.getOrElse { error ->
            MaiHokuLog.w(TAG, "Account bridge operation failed method=$method slot=$slot kind=${error.javaClass.simpleName}")
            failure((error as? XiaomiActivationException)?.kind ?: error.javaClass.simpleName)
        }
        val resultName = response.getString("result")
        val errorKind = response.getString("error_kind")
        MaiHokuLog.i(
            TAG,
            "Completed account bridge request method=$method slot=$slot result=$resultName error=${errorKind ?: "none"}",
        )
        // The code is RESULT_OK even for failure bundles, so callers must read the result and
        // error_kind entries; the client treats only a non-OK code as a rejection.
        if (ordered) {
            result.setResultCode(Activity.RESULT_OK)
            result.setResultExtras(response)
        }
        // Finish runs after both success and failure, releasing the broadcast held open by
        // goAsync.
        result.finish()
    }

    /**
     * Uses the same result and error_kind keys that handleRequest logs and that the client
     * receives.
     */
    private fun failure(kind: String): Bundle = Bundle().apply {
        putString("result", "failed")
        putString("error_kind", kind)
    }

    companion object {
        const val EXTRA_METHOD = "method"
        const val EXTRA_SLOT = "slot"
        private const val TAG = "AccountBridge"
        /**
         * One daemon thread named MaiHoku-AccountBridge, shared by every receiver instance through
         * the companion object.
         */
        private val EXECUTOR = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "MaiHoku-AccountBridge").apply {
                isDaemon = true
            }
        }
    }
}
