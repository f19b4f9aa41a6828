/*
 * Runs the host side of sending messages. enqueue has an adapter create a pending native message,
 * then persistAndDispatch saves it in MessagingHostOutgoingStore and hands it to
 * MessagingHostBridge. Later, onOutgoingStatus applies each status report to the native message,
 * the stored row and the user through toasts. All of this work runs in submission order on one
 * daemon worker thread, so store access for a request never overlaps. The editor a message was
 * typed in is held weakly per request id until a QUEUED status clears it, and all UI work is
 * posted to the main looper.
 */
package io.github.prireno.maihoku.features.mimessage.host.common

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.Toast
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.features.mimessage.host.aosp.AospMessagingSendAdapter
import io.github.prireno.maihoku.features.mimessage.host.google.GoogleMessagesSendAdapter
import io.github.prireno.maihoku.features.mimessage.ui.MessagingResources
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object MessagingHostOutgoingUi {
    private const val TAG = "MessagingSend"
    private const val GOOGLE_MESSAGES_PACKAGE = "com.google.android.apps.messaging"
    private const val AOSP_MESSAGING_PACKAGE = "com.android.messaging"
    /**
     * A single thread runs tasks in the order they were submitted, and as a daemon thread it does
     * not keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "MaiHoku-Messaging-Outgoing").apply { isDaemon = true }
    }
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * enqueue fills this map on the caller's thread and the worker empties it, so it needs to be a
     * concurrent map. Weak references let an editor that is destroyed be collected while its
     * request is still pending.
     */
    private val pendingEditors = ConcurrentHashMap<String, WeakReference<EditText>>()
    /**
     * Statuses in this set go through the native adapter before they are stored, and an exact
     * repeat of a stored one is ignored.
     */
    private val TERMINAL_STATUSES = setOf(
        "SERVER_ACCEPTED",
        "DELIVERED",
        "FAILED",
        "UNCONFIRMED"
    )

    fun enqueue(
        context: Context,
        modulePackageName: String,
        phoneNumber: String,
        body: String,
        subscriptionId: Int,
        editor: EditText,
        adapter: MessagingHostSendAdapter
    ) {
        val applicationContext = context.applicationContext
        // The result is 32 hex characters, which fits the store's 16 to 64 character request id
        // pattern.
        val requestId = UUID.randomUUID().toString().replace("-", "")
        // The editor is registered before the worker task runs, so it is already known when a
        // QUEUED status for this id arrives.
        pendingEditors[requestId] = WeakReference(editor)
        worker.execute {
            try {
                val record = adapter.createPendingMessage(
                    applicationContext,
                    requestId,
                    phoneNumber,
                    body,
                    subscriptionId
                )
                persistAndDispatch(applicationContext, modulePackageName, record, adapter)
            } catch (throwable: Throwable) {
                pendingEditors.remove(requestId)
                MaiHokuLog.e(TAG, "Could not queue Mi Message from host UI: ${throwable.javaClass.simpleName}")
                showToast(applicationContext, MessagingResources.text(applicationContext, R.string.mx_send_queue_failed_draft))
            }
        }
    }

    /**
     * Takes a record an adapter has already built, skips creating the pending message, and goes
     * straight to storage and dispatch on the worker. No editor is registered, so there is none to
     * clear later.
     */
    fun enqueuePrepared(
        context: Context,
        modulePackageName: String,
        record: MessagingHostOutgoingRecord,
        adapter: MessagingHostSendAdapter
    ) {
        val applicationContext = context.applicationContext
        worker.execute { persistAndDispatch(applicationContext, modulePackageName, record, adapter) }
    }

    private fun persistAndDispatch(
        context: Context,
        modulePackageName: String,
        record: MessagingHostOutgoingRecord,
        adapter: MessagingHostSendAdapter
    ) {
        try {
            // The row is saved before dispatch so that a status report for this request id can
            // find it. A fresh store is opened and closed for each use.
            MessagingHostOutgoingStore(context).use { store -> store.save(record) }
            // A false result from the bridge is turned into an exception, so it takes the same
            // failure path as a failed save.
            if (!MessagingHostBridge.queueOutgoing(context, modulePackageName, record.requestId, record.address, record.body)) {
                error("Could not dispatch outgoing request to MaiHoku")
            }
            MaiHokuLog.i(TAG, "Outgoing Mi Message queued host=${record.hostPackage} body_chars=${record.body.length}")
        } catch (throwable: Throwable) {
            // The native message and the row are marked FAILED in separate runCatching blocks, so
            // an exception from one does not skip the other or the toast. If save itself failed,
            // updateStatus simply finds no row.
            pendingEditors.remove(record.requestId)
            runCatching { adapter.applyStatus(context, record, "FAILED", "HOST_QUEUE_FAILED") }
            runCatching {
                MessagingHostOutgoingStore(context).use { store ->
                    store.updateStatus(record.requestId, "FAILED")
                }
            }
            MaiHokuLog.e(TAG, "Could not queue Mi Message from host UI: ${throwable.javaClass.simpleName}")
            showToast(context, MessagingResources.text(context, R.string.mx_send_queue_failed))
        }
    }

    /**
     * Handles a status report on the worker, after every send and status task that was queued
     * there earlier.
     */
    fun onOutgoingStatus(
        context: Context,
        hostPackage: String,
        requestId: String,
        status: String,
        error: String?,
        aospAdapter: AospMessagingSendAdapter?,
        googleAdapter: GoogleMessagesSendAdapter?
    ) {
        val applicationContext = context.applicationContext
        worker.execute {
            val record = MessagingHostOutgoingStore(applicationContext).use { store -> store.find(requestId) }
            // A status for an unknown id, or one reported for a different host package than the
            // stored one, is dropped without any change.
            if (record == null || record.hostPackage != hostPackage) {
                MaiHokuLog.w(TAG, "Outgoing status has no matching host row request_id_length=${requestId.length}")
                return@execute
            }
            // A replayed terminal status that is already stored needs no further handling.
            if (record.status == status && status in TERMINAL_STATUSES) {
                MaiHokuLog.d(
                    TAG,
                    "Outgoing host row already reflects replayed status=$status request_id_length=${requestId.length}"
                )
                return@execute
            }
            // Only the two known package names get an adapter. Any other host leaves it null,
            // which only matters for terminal statuses.
            val adapter: MessagingHostSendAdapter? = when (hostPackage) {
                AOSP_MESSAGING_PACKAGE -> aospAdapter
                GOOGLE_MESSAGES_PACKAGE -> googleAdapter
                else -> null
            }
            // Terminal statuses are applied to the native message first. If there is no adapter or
            // applyStatus throws, the task returns before the stored status changes, so a later
            // identical report is not treated as a replay.
            if (status in TERMINAL_STATUSES) {
                if (adapter == null) {
                    MaiHokuLog.e(TAG, "Native send adapter is unavailable for terminal status=$status")
                    return@execute
                }
                runCatching { adapter.applyStatus(applicationContext, record, status, error) }
                    .onFailure { throwable ->
                        MaiHokuLog.e(TAG, "Could not update native outgoing message status=$status: ${throwable.javaClass.simpleName}")
                        // onFailure is inline, so this return leaves the whole worker task and not
                        // just the lambda.
                        return@execute
                    }
            }
            // Non-terminal statuses reach this point without touching the native message. The
            // result of updateStatus is not checked, since the row was just found.
            MessagingHostOutgoingStore(applicationContext).use { store ->
                store.updateStatus(requestId, status)
            }
            // Statuses other than these five are stored and logged without a toast. For example, a
            // FAILED report with a null error shows mx_send_failed filled in with the
            // mx_send_failed_hint text.
            when (status) {
                "QUEUED" -> {
                    clearSubmittedEditor(requestId, record.body)
                    showToast(applicationContext, MessagingResources.text(applicationContext, R.string.mx_send_queued))
                }

                "DELIVERED" -> showToast(
                    applicationContext,
                    MessagingResources.text(applicationContext, R.string.mx_send_delivered)
                )

                "SERVER_ACCEPTED" -> showToast(
                    applicationContext,
                    MessagingResources.text(applicationContext, R.string.mx_send_sent)
                )

                "UNCONFIRMED" -> showToast(
                    applicationContext,
                    MessagingResources.text(applicationContext, R.string.mx_send_unconfirmed)
                )

                "FAILED" -> showToast(
                    applicationContext,
                    MessagingResources.text(
                        applicationContext,
                        R.string.mx_send_failed,
                        error ?: MessagingResources.text(applicationContext, R.string.mx_send_failed_hint)
                    )
                )
            }
            MaiHokuLog.i(TAG, "Outgoing host row updated status=$status request_id_length=${requestId.length}")
        }
    }

    /**
     * The map entry is removed even when the editor has already been collected. The field is
     * cleared on the main thread only if it is still attached and still holds exactly the sent
     * body, so text typed after sending is kept.
     */
    private fun clearSubmittedEditor(requestId: String, submittedBody: String) {
        val editor = pendingEditors.remove(requestId)?.get() ?: return
        mainHandler.post {
            if (editor.isAttachedToWindow && editor.text?.toString() == submittedBody) {
                editor.text?.clear()
            }
        }
    }

    /**
     * Posted to the main looper because callers run on the worker thread. The application context
     * keeps the toast from depending on any activity.
     */
    private fun showToast(context: Context, message: String) {
        mainHandler.post { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
    }
}
