/*
 * Receives control broadcasts from the default SMS app acting as host and applies them to the Mi
 * Message inbox, outbox and manager on one background thread. Each broadcast is checked in order:
 * the host package must be supported and be the default SMS host, and its token must be well
 * formed. For every action except registration, the token must also match the stored one, though a
 * presence query may first store one. Registration stores the token and replays pending imports
 * and recent outgoing statuses to that host. The other actions record import results, start
 * presence lookups, or queue outgoing messages and report their status back through the bridge.
 */
package io.github.prireno.maihoku.features.mimessage.ipc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.features.mimessage.core.MiMessageManager
import io.github.prireno.maihoku.features.mimessage.message.MiMessageInboxStore
import io.github.prireno.maihoku.features.mimessage.message.MiMessageOutboxStore
import io.github.prireno.maihoku.features.mimessage.presence.MiMessagePresencePolicy
import java.util.concurrent.Executors

class MiMessageInboxBridgeReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "MiMessageInbox"
        private const val MAX_RECIPIENT_LENGTH = 64
        private const val MAX_OUTGOING_BODY_LENGTH = 8192

        /**
         * One shared daemon thread serves all receiver instances, so control messages are handled
         * one at a time in arrival order; being a daemon, it does not keep the process alive.
         */
        private val worker = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "MaiHoku-Inbox-Bridge-Control").apply { isDaemon = true }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast open after onReceive returns; the finally block below calls
        // finish on every path, including failures, so the broadcast is always closed.
        val pending = goAsync()
        worker.execute {
            try {
                // The application context is passed because the work runs after onReceive has
                // returned.
                handle(context.applicationContext, intent)
            } catch (error: Throwable) {
                // Only the exception class name is logged, so message text and intent contents
                // stay out of the log.
                MaiHokuLog.e(
                    TAG,
                    "Inbox bridge control message failed: ${error.javaClass.simpleName}"
                )
            } finally {
                pending.finish()
            }
        }
    }

    private fun handle(context: Context, intent: Intent) {
        // A missing or unsupported host package ends handling silently, before any trust check.
        val hostPackage = intent.getStringExtra(MiMessageInboxBridge.KEY_HOST_PACKAGE)
            ?.takeIf(MiMessageInboxBridge::isSupportedHost)
            ?: return
        if (!isTrustedDefaultSmsHost(context, hostPackage)) {
            MaiHokuLog.w(
                TAG,
                "Rejected inbox bridge action from a non-default SMS host"
            )
            return
        }
        // Tokens must be 40 to 64 characters of letters, digits, '-' or '_'; a 32-character token,
        // for example, is dropped here before any action runs.
        val token = intent.getStringExtra(MiMessageInboxBridge.KEY_TOKEN)
            ?.takeIf { it.length in 40..64 && it.all { ch ->
                ch.isLetterOrDigit() || ch == '-' || ch == '_'
            } }
            ?: return
        when (intent.action) {
            MiMessageInboxBridge.ACTION_REGISTER_HOST -> {
                // Registration stores the token without matching it against a stored one; the host
                // checks above are its only gate.
                MiMessageInboxBridge.storeHostToken(context, hostPackage, token)
                // Pending imports are read with 100 as the argument and the store is closed before
                // dispatching, so the dispatch loop holds no open store.
                val pending = MiMessageInboxStore(context).use { inbox ->
                    inbox.pendingImports(100)
                }
                pending.forEach {
                    MiMessageInboxBridge.dispatchToHost(
                        context,
                        hostPackage,
                        token,
                        it
                    )
                }
                // Only status updates recorded for this host package are resent, so a host does
                // not see requests queued by another package.
                val statuses = MiMessageOutboxStore(context)
                    .use { it.recentHostStatusUpdates() }
                    .filter { it.hostPackage == hostPackage }
                statuses.forEach { status ->
                    MiMessageInboxBridge.dispatchOutgoingStatus(
                        context,
                        hostPackage,
                        status.requestId,
                        status.status,
                        status.error
                    )
                }
                MaiHokuLog.i(
                    TAG,
                    "Default SMS host registered; pending imports=${pending.size} outgoing status updates=${statuses.size}"
                )
                // The default SMS app registers each time it starts (after a reboot too): an
                // enabled feature whose process has ended starts again here.
                MiMessageManager.resumeIfEnabled(context)
            }

            MiMessageInboxBridge.ACTION_MARK_IMPORTED -> {
                if (!MiMessageInboxBridge.isValidHostToken(context, hostPackage, token)) {
                    return
                }
                val messageId = intent.getStringExtra(MiMessageInboxBridge.KEY_MESSAGE_ID)
                    ?: return
                // Only sms content URIs are recorded; any other scheme or authority drops the
                // confirmation without a reply.
                val uri = intent.getStringExtra(MiMessageInboxBridge.KEY_TELEPHONY_URI)
                    ?.takeIf { it.startsWith("content://sms/") }
                    ?: return
                // The import time is the moment the confirmation is handled here, not when the
                // host wrote the message.
                MiMessageInboxStore(context).use { inbox ->
                    inbox.markImported(messageId, uri, System.currentTimeMillis())
                }
                MaiHokuLog.i(
                    TAG,
                    "Default SMS host confirmed import message_id_length=${messageId.length}"
                )
            }

            MiMessageInboxBridge.ACTION_MARK_IMPORT_FAILED -> {
                if (!MiMessageInboxBridge.isValidHostToken(context, hostPackage, token)) {
                    return
                }
                val messageId = intent.getStringExtra(MiMessageInboxBridge.KEY_MESSAGE_ID)
                    ?: return
                // A host that sends no error text gets HOST_IMPORT_FAILED stored instead.
                val error = intent.getStringExtra(MiMessageInboxBridge.KEY_ERROR)
                    ?: "HOST_IMPORT_FAILED"
                MiMessageInboxStore(context).use { inbox ->
                    inbox.markImportFailed(messageId, error)
                }
                MaiHokuLog.w(
                    TAG,
                    "Default SMS host import failed message_id_length=${messageId.length} " +
                        "error=$error"
                )
            }

            MiMessageInboxBridge.ACTION_QUERY_PRESENCE -> {
                // A host that has not registered yet brings its token with the query; a stored
                // token is only matched here, never replaced.
                if (!MiMessageInboxBridge.isValidHostToken(context, hostPackage, token)) {
                    // An unmatched token from a host that already has one is rejected; only a host
                    // with no stored token gets this one saved.
                    if (MiMessageInboxBridge.hasHostToken(context, hostPackage)) return
                    MiMessageInboxBridge.storeHostToken(context, hostPackage, token)
                }
                // A recipient that is blank, longer than 64 characters or holds control characters
                // is ignored without any reply to the host.
                val recipient = intent.getStringExtra(MiMessageInboxBridge.KEY_PRESENCE_PHONE)
                    ?.takeIf {
                        it.isNotBlank() &&
                            it.length <= MAX_RECIPIENT_LENGTH &&
                            !it.any(Char::isISOControl)
                    }
                if (recipient != null) {
                    // Only the digit count of the recipient is logged, not the number itself.
                    MaiHokuLog.i(
                        TAG,
                        "Accepted Presence query from default SMS host=$hostPackage " +
                            "recipient_digits=${recipient.count(Char::isDigit)}"
                    )
                    MiMessageManager.requestPresence(context, recipient)
                }
            }

            MiMessageInboxBridge.ACTION_QUEUE_OUTGOING -> {
                if (!MiMessageInboxBridge.isValidHostToken(context, hostPackage, token)) {
                    return
                }
                // Request ids must be 16 to 64 characters of letters, digits, '_' or '-'; they are
                // echoed back to the host in every status.
                val requestId = intent.getStringExtra(MiMessageInboxBridge.KEY_OUTGOING_REQUEST_ID)
                    ?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{16,64}")) }
                    ?: return
                // The address only has to normalize; the raw string, not the normalized one, is
                // passed on to the queue.
                val recipient = intent.getStringExtra(MiMessageInboxBridge.KEY_ADDRESS)
                    ?.takeIf { MiMessagePresencePolicy.normalizePhoneNumber(it) != null }
                    ?: return
                // Bodies of 1 to 8192 characters pass; an empty or longer body is dropped with no
                // status sent.
                val body = intent.getStringExtra(MiMessageInboxBridge.KEY_BODY)
                    ?.takeIf { it.isNotEmpty() && it.length <= MAX_OUTGOING_BODY_LENGTH }
                    ?: return
                // An exception from queueOutgoing is logged and turned into false, so the host
                // still receives a FAILED status for its request.
                val queued = runCatching {
                    MiMessageManager.queueOutgoing(
                        context,
                        requestId,
                        hostPackage,
                        recipient,
                        body
                    )
                }.onFailure {
                    MaiHokuLog.e(
                        TAG,
                        "Could not queue outgoing Mi Message: ${it.javaClass.simpleName}"
                    )
                }.getOrDefault(false)
                if (queued) {
                    // QUEUED is sent only when queueOutgoing returned true.
                    MiMessageInboxBridge.dispatchOutgoingStatus(
                        context,
                        hostPackage,
                        requestId,
                        "QUEUED"
                    )
                    MaiHokuLog.i(
                        TAG,
                        "Accepted outgoing Mi Message request_id_length=${requestId.length} " +
                            "host=$hostPackage"
                    )
                } else {
                    MiMessageInboxBridge.dispatchOutgoingStatus(
                        context,
                        hostPackage,
                        requestId,
                        "FAILED",
                        "MI_MESSAGE_DISABLED_OR_CORE_UNAVAILABLE"
                    )
                    MaiHokuLog.w(
                        TAG,
                        "Rejected outgoing Mi Message because the Push core is not enabled"
                    )
                }
            }
        }
    }

    private fun isTrustedDefaultSmsHost(context: Context, hostPackage: String): Boolean {
        // The package must first be the current default SMS app; the uid check below can only
        // narrow this.
        if (!MiMessageInboxBridge.isDefaultSmsHost(context, hostPackage)) {
            return false
        }
        // Before Android 14 the sender uid can't be read, so the default SMS check alone decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true
        }
        // When the sender uid is known, it must belong to the claimed host package.
        val senderUid = sentFromUid
        // A negative uid means the sender identity isn't available for this broadcast, so again
        // the default SMS check alone decides.
        if (senderUid < 0) {
            return true
        }
        val packages: Array<String>? = context.packageManager.getPackagesForUid(senderUid)
        // A null package list counts as untrusted, as does a uid whose packages don't include the
        // claimed host.
        return packages?.contains(hostPackage) == true
    }
}
