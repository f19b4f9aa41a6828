/*
 * Connects a supported default SMS app's process to the module process through explicit
 * broadcasts. It imports network messages into the system SMS inbox and relays presence and
 * outgoing-send status. install registers one receiver per host package, then uses a single
 * background worker to register the host with the module, using a per-host token kept in private
 * preferences. Incoming import requests are token-checked, validated, deduplicated by a
 * service_center marker and handed to a host-specific adapter; afterwards the module is told
 * whether a Telephony row exists. Presence and status updates pass default-host, sender-UID and
 * token checks before reaching the UI helpers, and adapters must be stored by install before any
 * import can succeed.
 */
package io.github.prireno.maihoku.features.mimessage.host.common

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Telephony
import android.util.Base64
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.features.mimessage.host.aosp.AospMessagingComposeUi
import io.github.prireno.maihoku.features.mimessage.host.aosp.AospMessagingReceiveActionAdapter
import io.github.prireno.maihoku.features.mimessage.host.aosp.AospMessagingSendAdapter
import io.github.prireno.maihoku.features.mimessage.host.google.GoogleMessagesPresenceUi
import io.github.prireno.maihoku.features.mimessage.host.google.GoogleMessagesSendAdapter
import io.github.prireno.maihoku.features.mimessage.host.google.GoogleMessagesSmsDeliverAdapter
import io.github.prireno.maihoku.features.mimessage.ipc.MiMessageInboxBridge
import io.github.prireno.maihoku.features.mimessage.ipc.MiMessageInboxBridgeReceiver
import io.github.prireno.maihoku.features.mimessage.message.MiMessageInboxStore
import io.github.prireno.maihoku.features.mimessage.message.MiMessageOutboxStore
import io.github.prireno.maihoku.features.mimessage.message.MiMessageOutgoingStatus
import io.github.prireno.maihoku.features.mimessage.presence.MiMessagePresencePolicy
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Process-wide state shared by the receiver, the worker thread and the public entry points; every
 * map below is concurrent because the main thread and the worker both touch it.
 */
object MessagingHostBridge {
    private const val TAG = "MessagingInbox"
    /**
     * Private preferences file holding the bridge token; hostToken writes it and every inbound
     * handler reads it back for comparison.
     */
    private const val HOST_PREFS = "maihoku_network_sms_bridge"
    private const val TOKEN_KEY = "inbox_bridge_token"
    private const val AOSP_MESSAGING_PACKAGE = "com.android.messaging"
    private const val GOOGLE_MESSAGES_PACKAGE = "com.google.android.apps.messaging"
    /**
     * Marker prefix for the AOSP_MESSAGING_PACKAGE host only; serviceCenterMarker uses a different
     * prefix for GOOGLE_MESSAGES_PACKAGE.
     */
    private const val SERVICE_CENTER_PREFIX = "MaiHoku:"
    /**
     * Written into the inserted row only when the message carries a non-negative subscription ID.
     */
    private const val SUBSCRIPTION_ID_COLUMN = "sub_id"

    /**
     * At most one registered receiver per host package; install checks and fills this so repeated
     * calls in one process do not register twice.
     */
    private val receivers = ConcurrentHashMap<String, BroadcastReceiver>()
    /**
     * Message IDs whose AOSP receive action has been started but not yet finalized; an entry is
     * released in completeAospReceiveAction, or straight away if starting fails.
     */
    private val inFlightAospImports = ConcurrentHashMap.newKeySet<String>()
    /**
     * Receive adapters keyed by host package, filled by install and read during imports; a missing
     * entry makes the import fail with IllegalStateException.
     */
    private val aospReceiveAdapters = ConcurrentHashMap<String, AospMessagingReceiveActionAdapter>()
    private val googleMessagesSmsDeliverAdapters =
        ConcurrentHashMap<String, GoogleMessagesSmsDeliverAdapter>()
    /**
     * Send adapters are optional; lookups may yield null, which is passed on unchanged to the
     * outgoing-status UI.
     */
    private val aospSendAdapters = ConcurrentHashMap<String, AospMessagingSendAdapter>()
    private val googleMessagesSendAdapters = ConcurrentHashMap<String, GoogleMessagesSendAdapter>()
    /**
     * One daemon thread, so imports, registration and AOSP finalization run one at a time in
     * submission order, and the thread does not keep the process alive.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "MaiHoku-Messaging-Inbox-Import").apply { isDaemon = true }
    }
    /**
     * Counterpart of inFlightAospImports for the Google path; an entry is held only while the
     * synchronous adapter call and its follow-up query run.
     */
    private val inFlightGoogleImports = ConcurrentHashMap.newKeySet<String>()

    fun install(
        context: Context,
        modulePackageName: String,
        aospReceiveAdapter: AospMessagingReceiveActionAdapter? = null,
        googleMessagesSmsDeliverAdapter: GoogleMessagesSmsDeliverAdapter? = null,
        aospSendAdapter: AospMessagingSendAdapter? = null,
        googleMessagesSendAdapter: GoogleMessagesSendAdapter? = null,
    ) {
        // The application context is used so the receiver and the worker tasks do not keep the
        // caller's context alive.
        val appContext = context.applicationContext
        val hostPackage = appContext.packageName
        // A host package that the bridge does not support gets no adapters, receiver or
        // registration.
        if (!MiMessageInboxBridge.isSupportedHost(hostPackage)) return
        if (hostPackage == AOSP_MESSAGING_PACKAGE) {
            // The receive adapter is mandatory for this host; returning here leaves no receiver
            // registered and sends no registration, so the module never sees this host.
            if (aospReceiveAdapter == null) {
                MaiHokuLog.e(
                    TAG,
                    "AOSP receive adapter is unavailable; refusing to register an incomplete inbox bridge",
                )
                return
            }
            aospReceiveAdapters[hostPackage] = aospReceiveAdapter
        }
        if (hostPackage == GOOGLE_MESSAGES_PACKAGE) {
            if (googleMessagesSmsDeliverAdapter == null) {
                MaiHokuLog.e(
                    TAG,
                    "Google Messages SMS_DELIVER adapter is unavailable; " +
                        "refusing to register an incomplete inbox bridge",
                )
                return
            }
            googleMessagesSmsDeliverAdapters[hostPackage] = googleMessagesSmsDeliverAdapter
        }
        // Send adapters are stored only when supplied and only for their matching host.
        if (hostPackage == AOSP_MESSAGING_PACKAGE && aospSendAdapter != null) {
            aospSendAdapters[hostPackage] = aospSendAdapter
        }
        if (hostPackage == GOOGLE_MESSAGES_PACKAGE && googleMessagesSendAdapter != null) {
            googleMessagesSendAdapters[hostPackage] = googleMessagesSendAdapter
        }
        // The adapter maps above are refreshed on every call, but the receiver is created only
        // once per host package.
        if (receivers.containsKey(hostPackage)) return

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                when (intent.action) {
                    MiMessageInboxBridge.ACTION_IMPORT_INCOMING -> {
                        // goAsync keeps the broadcast open while the worker imports; finish runs
                        // in finally so the broadcast completes even when the import throws.
                        val pending = goAsync()
                        worker.execute {
                            try {
                                importBroadcast(
                                    receiverContext.applicationContext,
                                    intent,
                                    hostPackage,
                                    modulePackageName,
                                )
                            } catch (error: Throwable) {
                                MaiHokuLog.e(
                                    TAG,
                                    "Incoming SMS import receiver failed: " +
                                        error.javaClass.simpleName,
                                )
                            } finally {
                                pending.finish()
                            }
                        }
                    }
                    // Presence runs on the receiver thread; a sender UID exists only from API 34,
                    // and -1 makes the handler skip its UID check.
                    MiMessageInboxBridge.ACTION_PRESENCE_CHANGED -> {
                        handlePresenceBroadcast(
                            receiverContext.applicationContext,
                            intent,
                            hostPackage,
                            modulePackageName,
                            senderUid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                sentFromUid
                            } else {
                                -1
                            },
                        )
                    }
                    // Outgoing status uses the same UID convention as presence and also runs
                    // directly on the receiver thread.
                    MiMessageInboxBridge.ACTION_OUTGOING_STATUS -> {
                        handleOutgoingStatusBroadcast(
                            receiverContext.applicationContext,
                            intent,
                            hostPackage,
                            modulePackageName,
                            senderUid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                sentFromUid
                            } else {
                                -1
                            },
                        )
                    }
                }
            }
        }
        // putIfAbsent settles a race between two installs that both passed the containsKey check;
        // the loser returns without registering.
        if (receivers.putIfAbsent(hostPackage, receiver) != null) return
        try {
            // One filter carries all three inbound actions, matching the three branches in
            // onReceive.
            val filter = IntentFilter().apply {
                addAction(MiMessageInboxBridge.ACTION_IMPORT_INCOMING)
                addAction(MiMessageInboxBridge.ACTION_PRESENCE_CHANGED)
                addAction(MiMessageInboxBridge.ACTION_OUTGOING_STATUS)
            }
            // From API 33 a runtime receiver must state whether it is exported; it is exported
            // because the module's process sends to it, and the token check gates each action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(
                    receiver,
                    filter,
                    Context.RECEIVER_EXPORTED,
                )
            } else {
                appContext.registerReceiver(receiver, filter)
            }
        } catch (error: Throwable) {
            // The two-argument remove drops only this receiver, so a later install can try
            // registering again.
            receivers.remove(hostPackage, receiver)
            MaiHokuLog.e(
                TAG,
                "Could not register the incoming SMS bridge: " +
                    error.javaClass.simpleName,
            )
            return
        }
        MaiHokuLog.i(
            TAG,
            "Registered network SMS inbox receiver in default SMS app=$hostPackage",
        )
        // Registration runs on the worker because hostToken may generate the token and commit it
        // to preferences synchronously.
        worker.execute { registerAndSync(appContext, hostPackage, modulePackageName) }
    }

    fun requestPresence(
        context: Context,
        modulePackageName: String,
        phoneNumber: String,
    ) {
        // Like install, this acts only inside a supported host process and works on the
        // application context.
        val appContext = context.applicationContext
        val hostPackage = appContext.packageName
        if (!MiMessageInboxBridge.isSupportedHost(hostPackage)) return
        val defaultSmsPackage = MiMessageInboxBridge.defaultSmsHostPackage(appContext)
        val normalizedPhone = MiMessagePresencePolicy.normalizePhoneNumber(phoneNumber)
        MaiHokuLog.d(
            TAG,
            "Presence query preflight host=$hostPackage " +
                "default_sms=${defaultSmsPackage ?: "none"} module=$modulePackageName " +
                "recipient_valid=${normalizedPhone != null}",
        )
        // A query is sent only when this app is the current default SMS host and the number
        // normalizes; the raw phoneNumber is sent, and the normalized form is used only as the
        // check and for the log.
        if (defaultSmsPackage != hostPackage || normalizedPhone == null) return
        val token = hostToken(appContext)
        sendModuleControl(
            appContext,
            modulePackageName,
            MiMessageInboxBridge.ACTION_QUERY_PRESENCE,
            hostPackage,
            token,
            Bundle().apply {
                putString(MiMessageInboxBridge.KEY_PRESENCE_PHONE, phoneNumber)
            },
        )
        // Only the digit count is logged; for example "12-34" logs 4.
        MaiHokuLog.d(
            TAG,
            "Presence query dispatched host=$hostPackage recipient_digits=" +
                normalizedPhone.count(Char::isDigit),
        )
    }

    fun queueOutgoing(
        context: Context,
        modulePackageName: String,
        requestId: String,
        phoneNumber: String,
        body: String,
    ): Boolean {
        // Returns true once the control broadcast is sent, not when the message is delivered;
        // false means a failed precondition or a thrown send.
        val appContext = context.applicationContext
        val hostPackage = appContext.packageName
        if (!MiMessageInboxBridge.isSupportedHost(hostPackage)) return false
        if (MiMessageInboxBridge.defaultSmsHostPackage(appContext) != hostPackage) return false
        // requestId must be 16 to 64 characters from letters, digits, '_' and '-', so a
        // 15-character ID is rejected and a 16-character one passes; the body must be 1 to
        // MAX_BODY_CHARS long.
        if (!Regex("[A-Za-z0-9_-]{16,64}").matches(requestId) ||
            MiMessagePresencePolicy.normalizePhoneNumber(phoneNumber) == null ||
            body.isEmpty() || body.length > MiMessageOutboxStore.MAX_BODY_CHARS
        ) {
            return false
        }

        // runCatching also catches the IllegalStateException hostToken throws when it cannot
        // persist a new token.
        return runCatching {
            val token = hostToken(appContext)
            sendModuleControl(
                appContext,
                modulePackageName,
                MiMessageInboxBridge.ACTION_QUEUE_OUTGOING,
                hostPackage,
                token,
                Bundle().apply {
                    putString(MiMessageInboxBridge.KEY_OUTGOING_REQUEST_ID, requestId)
                    putString(MiMessageInboxBridge.KEY_ADDRESS, phoneNumber)
                    putString(MiMessageInboxBridge.KEY_BODY, body)
                },
            )
            true
        }.onFailure { error ->
            MaiHokuLog.e(
                TAG,
                "Outgoing Mi Message control broadcast failed: " +
                    error.javaClass.simpleName,
            )
        }.isSuccess
    }

    /**
     * Gates run in a fixed order: default SMS host, then sender UID when known, then token; any
     * failure returns without touching the UI.
     */
    internal fun handlePresenceBroadcast(
        context: Context,
        intent: Intent,
        hostPackage: String,
        modulePackageName: String,
        senderUid: Int,
    ) {
        // A host that is no longer the default SMS app ignores presence updates.
        if (!MiMessageInboxBridge.isDefaultSmsHost(context, hostPackage)) return
        // The UID check runs only when the platform reports a sender UID (zero or more); otherwise
        // the token alone decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            senderUid >= 0
        ) {
            val senderPackages = context.packageManager.getPackagesForUid(senderUid)
            // A null package list for the UID counts as a rejection, the same as a list without
            // the module package.
            if (senderPackages?.contains(modulePackageName) != true) {
                MaiHokuLog.w(TAG, "Rejected Presence update from a non-MaiHoku UID")
                return
            }
        }
        val preferences = context.getSharedPreferences(HOST_PREFS, Context.MODE_PRIVATE)
        // With no stored token, constantTimeEquals returns false, so every update is rejected
        // until hostToken has run once.
        val expectedToken = preferences.getString(TOKEN_KEY, null)
        if (!constantTimeEquals(expectedToken, intent.getStringExtra(MiMessageInboxBridge.KEY_TOKEN))) {
            MaiHokuLog.w(TAG, "Rejected Presence update with an invalid bridge token")
            return
        }

        // The phone must be non-blank, at most 64 characters and free of ISO control characters;
        // otherwise the update is dropped silently.
        val recipientPhone = intent.getStringExtra(MiMessageInboxBridge.KEY_PRESENCE_PHONE)
            ?.takeIf { it.isNotBlank() && it.length <= 64 && it.none(Char::isISOControl) }
            ?: return
        // Only these three literal status strings are accepted; any other value, including
        // lowercase forms, drops the update.
        val status = intent.getStringExtra(MiMessageInboxBridge.KEY_PRESENCE_STATUS)
            ?.takeIf {
                it == "UNKNOWN" ||
                    it == "AVAILABLE" ||
                    it == "UNAVAILABLE"
            }
            ?: return
        // Missing capability or expiry extras default to 0 and are passed on as 0.
        val capabilities = intent.getLongExtra(MiMessageInboxBridge.KEY_PRESENCE_CAPABILITIES, 0L)
        val expiresAt = intent.getLongExtra(MiMessageInboxBridge.KEY_PRESENCE_EXPIRES_AT, 0L)
        // The sms flag is bit 0 of capabilities: 5 logs true and 4 logs false.
        MaiHokuLog.i(
            TAG,
            "Presence update received host=$hostPackage " +
                "status=${status.lowercase(Locale.ROOT)} " +
                "recipient_digits=${recipientPhone.count(Char::isDigit)} " +
                "sms=${(capabilities and 1L) != 0L}",
        )
        // A host matching neither constant gets no UI call.
        when (hostPackage) {
            AOSP_MESSAGING_PACKAGE -> AospMessagingComposeUi.onPresenceChanged(
                recipientPhone,
                status,
                capabilities,
                expiresAt,
            )
            GOOGLE_MESSAGES_PACKAGE -> GoogleMessagesPresenceUi.onPresenceChanged(
                recipientPhone,
                status,
                capabilities,
                expiresAt,
            )
        }
    }

    /**
     * Uses the same default-host, sender-UID and token gates as handlePresenceBroadcast, in the
     * same order.
     */
    internal fun handleOutgoingStatusBroadcast(
        context: Context,
        intent: Intent,
        hostPackage: String,
        modulePackageName: String,
        senderUid: Int,
    ) {
        if (!MiMessageInboxBridge.isDefaultSmsHost(context, hostPackage)) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            senderUid >= 0
        ) {
            val senderPackages = context.packageManager.getPackagesForUid(senderUid)
            if (senderPackages?.contains(modulePackageName) != true) {
                MaiHokuLog.w(
                    TAG,
                    "Rejected outgoing status from a non-MaiHoku UID",
                )
                return
            }
        }
        val preferences = context.getSharedPreferences(HOST_PREFS, Context.MODE_PRIVATE)
        if (!constantTimeEquals(
                preferences.getString(TOKEN_KEY, null),
                intent.getStringExtra(MiMessageInboxBridge.KEY_TOKEN),
            )
        ) {
            MaiHokuLog.w(
                TAG,
                "Rejected outgoing status with an invalid bridge token",
            )
            return
        }
        // The same ID format as queueOutgoing, so a status can name only an ID that queueOutgoing
        // would have accepted.
        val requestId = intent.getStringExtra(MiMessageInboxBridge.KEY_OUTGOING_REQUEST_ID)
            ?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{16,64}")) }
            ?: return
        // The status must be one of MiMessageOutgoingStatus.ALL; anything else is dropped
        // silently.
        val status = intent.getStringExtra(MiMessageInboxBridge.KEY_OUTGOING_STATUS)
            ?.takeIf { it in MiMessageOutgoingStatus.ALL }
            ?: return
        // The optional error text is cut to its first 96 characters, and null passes through as
        // null.
        val error = intent.getStringExtra(MiMessageInboxBridge.KEY_OUTGOING_ERROR)
            ?.take(96)
        // UI failures are caught and logged with only the ID length, so the receiver returns
        // normally.
        runCatching {
            MessagingHostOutgoingUi.onOutgoingStatus(
                context,
                hostPackage,
                requestId,
                status,
                error,
                aospSendAdapters[hostPackage],
                googleMessagesSendAdapters[hostPackage],
            )
        }.onFailure { failure ->
            MaiHokuLog.e(
                TAG,
                "Could not apply outgoing Mi Message status request_id_length=${requestId.length}: " +
                    failure.javaClass.simpleName,
            )
        }
    }

    /**
     * Creates the token on first use and sends it with ACTION_REGISTER_HOST; a failure is only
     * logged, and nothing here retries it.
     */
    private fun registerAndSync(
        context: Context,
        hostPackage: String,
        modulePackageName: String,
    ) {
        try {
            val token = hostToken(context)
            sendModuleControl(
                context,
                modulePackageName,
                MiMessageInboxBridge.ACTION_REGISTER_HOST,
                hostPackage,
                token,
            )
            MaiHokuLog.i(
                TAG,
                "Default SMS app registration sent to MaiHoku; pending inbox replay requested",
            )
        } catch (error: Throwable) {
            MaiHokuLog.w(
                TAG,
                "Inbox bridge registration broadcast failed",
                error,
            )
        }
    }

    /**
     * Runs on the worker: checks the token, copies the known extras into a fresh Bundle and hands
     * it to importStoredMessage, reporting any failure back to the module before rethrowing.
     */
    private fun importBroadcast(
        context: Context,
        intent: Intent,
        hostPackage: String,
        modulePackageName: String,
    ) {
        val preferences = context.getSharedPreferences(HOST_PREFS, Context.MODE_PRIVATE)
        val expectedToken = preferences.getString(TOKEN_KEY, null)
        val suppliedToken = intent.getStringExtra(MiMessageInboxBridge.KEY_TOKEN)
        // The token is checked before anything is read; a mismatch or a missing token drops the
        // broadcast with a warning and sends no failure report.
        if (!constantTimeEquals(expectedToken, suppliedToken)) {
            MaiHokuLog.w(TAG, "Rejected incoming SMS broadcast with an invalid bridge token")
            return
        }
        // Only the listed keys are copied; missing strings become null, missing times 0, and a
        // missing subscription ID -1, which later paths read as "none".
        val messageBundle = Bundle().apply {
            putString(MiMessageInboxBridge.KEY_MESSAGE_ID, intent.getStringExtra(MiMessageInboxBridge.KEY_MESSAGE_ID))
            putString(MiMessageInboxBridge.KEY_PACKET_ID, intent.getStringExtra(MiMessageInboxBridge.KEY_PACKET_ID))
            putString(MiMessageInboxBridge.KEY_SENDER_MID, intent.getStringExtra(MiMessageInboxBridge.KEY_SENDER_MID))
            putString(MiMessageInboxBridge.KEY_SENDER_JID, intent.getStringExtra(MiMessageInboxBridge.KEY_SENDER_JID))
            putString(MiMessageInboxBridge.KEY_RECIPIENT_MID, intent.getStringExtra(MiMessageInboxBridge.KEY_RECIPIENT_MID))
            putString(MiMessageInboxBridge.KEY_ADDRESS, intent.getStringExtra(MiMessageInboxBridge.KEY_ADDRESS))
            putString(MiMessageInboxBridge.KEY_BODY, intent.getStringExtra(MiMessageInboxBridge.KEY_BODY))
            putLong(MiMessageInboxBridge.KEY_SENT_AT, intent.getLongExtra(MiMessageInboxBridge.KEY_SENT_AT, 0L))
            putLong(MiMessageInboxBridge.KEY_RECEIVED_AT, intent.getLongExtra(MiMessageInboxBridge.KEY_RECEIVED_AT, 0L))
            putInt(MiMessageInboxBridge.KEY_SUBSCRIPTION_ID, intent.getIntExtra(MiMessageInboxBridge.KEY_SUBSCRIPTION_ID, -1))
        }
        // The ID is read before import so a failure report can still name the message when
        // validation rejects other fields.
        val messageId = messageBundle.getString(MiMessageInboxBridge.KEY_MESSAGE_ID)
        try {
            importStoredMessage(
                context,
                messageBundle,
                hostPackage,
                modulePackageName,
                suppliedToken.orEmpty(),
            )
        } catch (error: Throwable) {
            // Validation errors from importStoredMessage land here; a blank ID cannot be reported,
            // so the error is only rethrown and then logged by the receiver's catch.
            if (!messageId.isNullOrBlank()) {
                sendModuleControl(
                    context,
                    modulePackageName,
                    MiMessageInboxBridge.ACTION_MARK_IMPORT_FAILED,
                    hostPackage,
                    suppliedToken.orEmpty(),
                    Bundle().apply {
                        putString(MiMessageInboxBridge.KEY_MESSAGE_ID, messageId)
                        putString(MiMessageInboxBridge.KEY_ERROR, error.javaClass.simpleName)
                    },
                )
            }
            throw error
        }
    }

    /**
     * Validates every field the inbox row needs, throwing IllegalArgumentException on the first
     * bad one, then dispatches on the host package.
     */
    private fun importStoredMessage(
        context: Context,
        message: Bundle,
        hostPackage: String,
        modulePackageName: String,
        token: String,
    ) {
        // The ID must parse as a positive Long, so "0", "-3", "abc" and null all throw.
        val messageId = message.getString(MiMessageInboxBridge.KEY_MESSAGE_ID)
            ?.takeIf { (it.toLongOrNull() ?: 0L) > 0L }
            ?: throw IllegalArgumentException("Invalid network SMS message ID")
        // The sender MID follows the same positive-Long rule and is compared against the JID
        // below.
        val senderMid = message.getString(MiMessageInboxBridge.KEY_SENDER_MID)
            ?.takeIf { (it.toLongOrNull() ?: 0L) > 0L }
            ?: throw IllegalArgumentException("Invalid network SMS sender MID")
        // The JID is at most 256 characters; the part before the first '@' must equal senderMid as
        // a number, and the part after it must start with the literal domain; with senderMid "42",
        // both "42@..." and "042@..." pass because both parse to 42.
        val senderJid = message.getString(MiMessageInboxBridge.KEY_SENDER_JID)
            ?.takeIf {
                it.length <= 256 &&
                    it.substringBefore('@').toLongOrNull() ==
                    senderMid.toLong() &&
                    it.substringAfter('@').startsWith("xiaomi.com")
            }
            ?: throw IllegalArgumentException("Invalid network SMS sender JID")
        // The address must be non-blank and at most 128 characters; the body must be non-empty and
        // within MiMessageInboxStore.MAX_BODY_CHARS.
        val address = message.getString(MiMessageInboxBridge.KEY_ADDRESS)
            ?.takeIf { it.isNotBlank() && it.length <= 128 }
            ?: throw IllegalArgumentException("Invalid network SMS address")
        val body = message.getString(MiMessageInboxBridge.KEY_BODY)
            ?.takeIf { it.isNotEmpty() && it.length <= MiMessageInboxStore.MAX_BODY_CHARS }
            ?: throw IllegalArgumentException("Invalid network SMS body")

        // The service_center marker identifies the imported row for deduplication.
        val marker = serviceCenterMarker(hostPackage, messageId)
        // The AOSP path returns after starting an asynchronous action; the Google path below
        // finishes before returning.
        if (hostPackage == AOSP_MESSAGING_PACKAGE) {
            importThroughAospReceiveAction(
                context = context,
                message = message,
                messageId = messageId,
                address = address,
                body = body,
                marker = marker,
                hostPackage = hostPackage,
                modulePackageName = modulePackageName,
                token = token,
            )
            return
        }
        // A host that passed isSupportedHost but matches neither constant throws, and
        // importBroadcast reports it as failed.
        if (hostPackage != GOOGLE_MESSAGES_PACKAGE) {
            throw IllegalStateException("Unsupported native SMS host: $hostPackage")
        }
        importThroughGoogleSmsDeliver(
            context = context,
            message = message,
            messageId = messageId,
            address = address,
            body = body,
            marker = marker,
            hostPackage = hostPackage,
            modulePackageName = modulePackageName,
            token = token,
        )
    }

    /**
     * Deduplicates, claims the message ID, calls the adapter synchronously and confirms success by
     * finding the marked row; either outcome is reported to the module.
     */
    private fun importThroughGoogleSmsDeliver(
        context: Context,
        message: Bundle,
        messageId: String,
        address: String,
        body: String,
        marker: String,
        hostPackage: String,
        modulePackageName: String,
        token: String,
    ) {
        // An existing row means an earlier import already succeeded, so the module is told again
        // with that row's URI instead of inserting twice.
        findExisting(context, marker)?.let { existing ->
            markImported(context, modulePackageName, hostPackage, token, messageId, existing)
            MaiHokuLog.i(
                TAG,
                "Google Messages already has the native SMS row; import deduplicated",
            )
            return
        }
        // add returns false while the same ID is still in progress; the second caller returns
        // without any report.
        if (!inFlightGoogleImports.add(messageId)) {
            MaiHokuLog.d(
                TAG,
                "Google native SMS receive already in flight " +
                    "message_id_length=${messageId.length}",
            )
            return
        }
        // The error is collected first and reported outside the try, so the finally below still
        // releases the in-flight entry even if the report broadcast throws.
        val errorToReport: Throwable? = try {
            val adapter = googleMessagesSmsDeliverAdapters[hostPackage]
                ?: throw IllegalStateException(
                    "Google Messages SMS_DELIVER adapter was not initialized",
                )
            // The receive time is passed as stored, so it may be 0, and the subscription ID is -1
            // when absent.
            adapter.receive(
                context,
                messageId,
                address,
                body,
                message.getLong(MiMessageInboxBridge.KEY_RECEIVED_AT),
                message.getInt(MiMessageInboxBridge.KEY_SUBSCRIPTION_ID, -1),
                marker,
            )
            // Whether the marked row exists after receive is the success test; a missing row is
            // reported as "GOOGLE_IllegalStateException".
            val importedUri = findExisting(context, marker)
                ?: throw IllegalStateException("GOOGLE_NATIVE_TELEPHONY_ROW_MISSING")
            markImported(
                context,
                modulePackageName,
                hostPackage,
                token,
                messageId,
                importedUri,
            )
            MaiHokuLog.i(
                TAG,
                "Google native SmsReceivePipeline completed; Telephony row present",
            )
            null
        } catch (error: Throwable) {
            error
        }
        errorToReport?.let { error ->
            try {
                // The cause's class is preferred; an adapter wrapping a SecurityException in a
                // RuntimeException reports "GOOGLE_SecurityException".
                val protocolError = error.cause?.javaClass?.simpleName
                    ?: error.javaClass.simpleName
                sendModuleControl(
                    context,
                    modulePackageName,
                    MiMessageInboxBridge.ACTION_MARK_IMPORT_FAILED,
                    hostPackage,
                    token,
                    Bundle().apply {
                        putString(MiMessageInboxBridge.KEY_MESSAGE_ID, messageId)
                        putString(MiMessageInboxBridge.KEY_ERROR, "GOOGLE_$protocolError")
                    },
                )
                MaiHokuLog.e(
                    TAG,
                    "Could not complete Google native SMS receive: " +
                        error.javaClass.simpleName,
                    error,
                )
            } finally {
                inFlightGoogleImports.remove(messageId)
            }
            // The error is not rethrown, so importBroadcast's catch does not send a second failure
            // report.
            return
        }
        // Success path: the entry is released only after markImported has been sent.
        inFlightGoogleImports.remove(messageId)
    }

    /**
     * Deduplicates and claims the ID like the Google path, but builds the SMS row values itself
     * and starts an asynchronous adapter action whose callbacks finish the import.
     */
    private fun importThroughAospReceiveAction(
        context: Context,
        message: Bundle,
        messageId: String,
        address: String,
        body: String,
        marker: String,
        hostPackage: String,
        modulePackageName: String,
        token: String,
    ) {
        findExisting(context, marker)?.let { existing ->
            markImported(context, modulePackageName, hostPackage, token, messageId, existing)
            MaiHokuLog.i(
                TAG,
                "AOSP Messaging already has the Telephony row; import deduplicated",
            )
            return
        }
        // Same in-flight guard as the Google path, but here the entry outlives this method and is
        // released by the completion callback.
        if (!inFlightAospImports.add(messageId)) {
            MaiHokuLog.d(
                TAG,
                "AOSP native receive action already in flight " +
                    "message_id_length=${messageId.length}",
            )
            return
        }

        try {
            // A receive time of 0 or less, including the missing-extra default, is replaced by the
            // current time; a negative sent time is clamped to 0 below.
            val receivedAt = message
                .getLong(MiMessageInboxBridge.KEY_RECEIVED_AT)
                .takeIf { it > 0L }
                ?: System.currentTimeMillis()
            // These are Telephony SMS columns; read and seen set to 0 mark the message as new, and
            // service_center carries the marker that findExisting searches for.
            val values = ContentValues().apply {
                put("address", address)
                put("body", body)
                put("date", receivedAt)
                put("date_sent", message.getLong(MiMessageInboxBridge.KEY_SENT_AT).coerceAtLeast(0L))
                put("protocol", 0)
                put("read", 0)
                put("seen", 0)
                put("reply_path_present", 0)
                put("error_code", 0)
                put("service_center", marker)
                // The -1 default from importBroadcast fails the takeIf, so the subscription column
                // is left out.
                message.getInt(MiMessageInboxBridge.KEY_SUBSCRIPTION_ID)
                    .takeIf { it >= 0 }
                    ?.let { put(SUBSCRIPTION_ID_COLUMN, it) }
            }
            val adapter = aospReceiveAdapters[hostPackage]
                ?: throw IllegalStateException(
                    "AOSP native receive adapter was not initialized",
                )
            // Both callbacks route to completeAospReceiveAction and differ only in the succeeded
            // flag; the in-flight entry is released there, not here.
            adapter.start(
                values,
                {
                    completeAospReceiveAction(
                        context = context,
                        modulePackageName = modulePackageName,
                        hostPackage = hostPackage,
                        token = token,
                        messageId = messageId,
                        marker = marker,
                        succeeded = true,
                    )
                },
                {
                    completeAospReceiveAction(
                        context = context,
                        modulePackageName = modulePackageName,
                        hostPackage = hostPackage,
                        token = token,
                        messageId = messageId,
                        marker = marker,
                        succeeded = false,
                    )
                },
            )
            MaiHokuLog.i(
                TAG,
                "Started AOSP native ReceiveSmsMessageAction " +
                    "message_id_length=${messageId.length} " +
                    "address_length=${address.length} body_length=${body.length}",
            )
        } catch (error: Throwable) {
            // If building the values or starting the action throws, the entry is released here and
            // the failure is reported; it is not rethrown, so importBroadcast sends no second
            // report.
            inFlightAospImports.remove(messageId)
            sendModuleControl(
                context,
                modulePackageName,
                MiMessageInboxBridge.ACTION_MARK_IMPORT_FAILED,
                hostPackage,
                token,
                Bundle().apply {
                    putString(MiMessageInboxBridge.KEY_MESSAGE_ID, messageId)
                    putString(
                        "error",
                        "AOSP_${error.javaClass.simpleName}",
                    )
                },
            )
            MaiHokuLog.e(
                TAG,
                "Could not start AOSP native SMS receive pipeline: " +
                    error.javaClass.simpleName,
                error,
            )
        }
    }

    /**
     * Posts the finishing work to the worker so the inbox query and the broadcast run off the
     * callback's thread and queue behind earlier imports.
     */
    private fun completeAospReceiveAction(
        context: Context,
        modulePackageName: String,
        hostPackage: String,
        token: String,
        messageId: String,
        marker: String,
        succeeded: Boolean,
    ) {
        worker.execute {
            try {
                val importedUri = findExisting(context, marker)
                // Success needs both a succeeded callback and a marked row; either missing sends a
                // failure report instead.
                if (succeeded && importedUri != null) {
                    markImported(
                        context,
                        modulePackageName,
                        hostPackage,
                        token,
                        messageId,
                        importedUri,
                    )
                    MaiHokuLog.i(
                        TAG,
                        "AOSP native receive action completed; notification " +
                            "and conversation refresh requested",
                    )
                } else {
                    sendModuleControl(
                        context,
                        modulePackageName,
                        MiMessageInboxBridge.ACTION_MARK_IMPORT_FAILED,
                        hostPackage,
                        token,
                        Bundle().apply {
                            putString(MiMessageInboxBridge.KEY_MESSAGE_ID, messageId)
                            // A succeeded action without a row reports AOSP_TELEPHONY_ROW_MISSING,
                            // and a failed action reports AOSP_RECEIVE_ACTION_FAILED.
                            putString(
                                "error",
                                if (succeeded) {
                                    "AOSP_TELEPHONY_ROW_MISSING"
                                } else {
                                    "AOSP_RECEIVE_ACTION_FAILED"
                                },
                            )
                        },
                    )
                    MaiHokuLog.e(
                        TAG,
                        "AOSP native receive action failed or did not create its " +
                            "Telephony row",
                    )
                }
            } catch (error: Throwable) {
                MaiHokuLog.e(
                    TAG,
                    "Could not finalize AOSP native receive action: " +
                        error.javaClass.simpleName,
                )
            } finally {
                // The entry is removed whatever the outcome, so a later import request for the
                // same ID can run again.
                inFlightAospImports.remove(messageId)
            }
        }
    }

    private fun markImported(
        context: Context,
        modulePackageName: String,
        hostPackage: String,
        token: String,
        messageId: String,
        uri: Uri,
    ) {
        sendModuleControl(
            context,
            modulePackageName,
            MiMessageInboxBridge.ACTION_MARK_IMPORTED,
            hostPackage,
            token,
            Bundle().apply {
                putString(MiMessageInboxBridge.KEY_MESSAGE_ID, messageId)
                putString(MiMessageInboxBridge.KEY_TELEPHONY_URI, uri.toString())
            },
        )
    }

    /**
     * Searches only the inbox for a row whose service_center equals the marker; the first match's
     * _id is appended to the inbox URI, and no match or a null cursor gives null. use closes the
     * cursor.
     */
    private fun findExisting(context: Context, marker: String): Uri? {
        return context.contentResolver.query(
            Telephony.Sms.Inbox.CONTENT_URI,
            arrayOf("_id"),
            "service_center=?",
            arrayOf(marker),
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                ContentUris.withAppendedId(Telephony.Sms.Inbox.CONTENT_URI, cursor.getLong(0))
            } else {
                null
            }
        }
    }

    /**
     * For message ID "123", the AOSP host gets "MaiHoku:123" and the Google host gets "+99123", so
     * the same ID maps to different markers on the two hosts.
     */
    private fun serviceCenterMarker(hostPackage: String, messageId: String): String {
        val prefix = if (hostPackage == GOOGLE_MESSAGES_PACKAGE) {
            "+99"
        } else {
            SERVICE_CENTER_PREFIX
        }
        return prefix + messageId
    }

    /**
     * Every control broadcast goes to the module's MiMessageInboxBridgeReceiver and always carries
     * the host package and token; the extras are merged in after them.
     */
    private fun sendModuleControl(
        context: Context,
        modulePackageName: String,
        action: String,
        hostPackage: String,
        token: String,
        extras: Bundle? = null,
    ) {
        val intent = Intent(action)
            .setComponent(
                ComponentName(
                    modulePackageName,
                    MiMessageInboxBridgeReceiver::class.java.name,
                ),
            )
            .putExtra(MiMessageInboxBridge.KEY_HOST_PACKAGE, hostPackage)
            .putExtra(MiMessageInboxBridge.KEY_TOKEN, token)
        if (extras != null) {
            intent.putExtras(extras)
        }
        // Explicit component so the bridge token only reaches the module's receiver.
        context.sendBroadcast(intent)
    }

    /**
     * Synchronized on the object so two threads cannot each generate and store a different token;
     * a blank stored value counts as absent and is replaced.
     */
    @Synchronized
    private fun hostToken(context: Context): String {
        val preferences = context.getSharedPreferences(HOST_PREFS, Context.MODE_PRIVATE)
        val existing = preferences.getString(TOKEN_KEY, null)
            ?.takeIf { it.isNotBlank() }
        if (existing != null) return existing

        // 32 random bytes encode to a 43-character URL-safe string with no padding or line breaks.
        val generated = ByteArray(32)
        SecureRandom().nextBytes(generated)
        val token = Base64.encodeToString(
            generated,
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
        // commit writes synchronously and returns false on failure, so check throws
        // IllegalStateException and no unsaved token is handed out.
        check(preferences.edit().putString(TOKEN_KEY, token).commit()) {
            "Could not persist the host inbox bridge token"
        }
        return token
    }

    /**
     * Null or empty on either side gives false; MessageDigest.isEqual compares all bytes without
     * stopping at the first mismatch, and different lengths give false.
     */
    private fun constantTimeEquals(expected: String?, actual: String?): Boolean {
        if (expected.isNullOrEmpty() || actual.isNullOrEmpty()) return false
        return MessageDigest.isEqual(expected.toByteArray(), actual.toByteArray())
    }

}
