/*
 * Replaces Google Messages' carrier SMS sending with queued Mi Message sends by hooking two
 * layers. resolve uses DexKit to find the app's SMS sender method and its recipient getters. It
 * wraps that sender so captureContext's result sits in a thread-local for the length of the call,
 * and it wraps every matching SmsManager text-send overload. When an SmsManager hook runs inside
 * that call and the recipient qualifies, the carrier send is skipped, the app's own Telephony row
 * is found, and a record is enqueued with the app's sent and delivery PendingIntents. Later
 * applyStatus calls fire those PendingIntents and write the row's status column.
 */
package io.github.prireno.maihoku.features.mimessage.host.google

import android.app.Activity
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.features.mimessage.host.common.MessagingHostOutgoingRecord
import io.github.prireno.maihoku.features.mimessage.host.common.MessagingHostOutgoingUi
import io.github.prireno.maihoku.features.mimessage.host.common.MessagingHostSendAdapter
import io.github.prireno.maihoku.features.mimessage.presence.MiMessagePresencePolicy
import io.github.prireno.maihoku.hook.HookRuntime
import org.luckypray.dexkit.query.FindMethod
import org.luckypray.dexkit.query.matchers.MethodMatcher
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Google Messages adapter that replaces the native SMS transport with Mi Message sends, resolved via DexKit. */
class GoogleMessagesSendAdapter private constructor(
    private val modulePackageName: String,
    private val recipientGetters: List<Method>,
) : MessagingHostSendAdapter {
    /**
     * Arguments copied from the hooked Google sender call by captureContext, positionally:
     * recipient, body, optional message Uri, subscription, message id text and timestamp.
     */
    private data class SendContext(
        val phoneNumber: String,
        val body: String,
        val messageUri: Uri?,
        val subscriptionId: Int,
        val googleMessageId: String,
        val timestamp: Long,
    )

    /**
     * The app's own sent and delivery callbacks for one queued request; the lists are mutable so
     * applyStatus can empty the sent list once it has fired.
     */
    private data class PendingCallbacks(
        val sent: MutableList<PendingIntent>,
        val delivered: MutableList<PendingIntent>,
    )

    /**
     * Keyed by the 32-character request id made in queueCurrentSend. Entries are added when a send
     * is queued and removed only on DELIVERED or FAILED. A concurrent map is used because
     * applyStatus may run on a different thread than the one that queued the send.
     */
    private val pendingCallbacks = ConcurrentHashMap<String, PendingCallbacks>()

    override fun createPendingMessage(context: Context, requestId: String, phoneNumber: String, body: String, subscriptionId: Int): MessagingHostOutgoingRecord {
        /**
         * Calling this always throws IllegalStateException. Records for this host are built in
         * queueCurrentSend, which points them at the row Google Messages already wrote, and are
         * passed to enqueuePrepared directly.
         */
        error("Google Messages creates its native pending row before SmsManager is called")
    }

    override fun applyStatus(context: Context, record: MessagingHostOutgoingRecord, status: String, error: String?) {
        // Null when the request was never queued here or was already finished. The safe calls
        // below then skip the callbacks, but the Telephony status is still written.
        val callbacks = pendingCallbacks[record.requestId]
        when (status) {
            "SERVER_ACCEPTED" -> {
                // Iterates a copy so clearing the list afterwards is independent of the sends.
                // Because the list is emptied here, a later DELIVERED fires only the delivery
                // intents, so each sent intent fires at most once across these two statuses.
                callbacks?.sent?.toList()?.forEach { sendPendingIntent(context, it, Activity.RESULT_OK) }
                callbacks?.sent?.clear()
                updateTelephonyStatus(context, record, Telephony.TextBasedSmsColumns.STATUS_PENDING)
            }
            "DELIVERED" -> {
                // Covers a DELIVERED that arrives without an earlier SERVER_ACCEPTED, so the app
                // still sees its sent callback before the delivery callback.
                callbacks?.sent?.toList()?.forEach { sendPendingIntent(context, it, Activity.RESULT_OK) }
                callbacks?.delivered?.toList()?.forEach { sendPendingIntent(context, it, Activity.RESULT_OK) }
                pendingCallbacks.remove(record.requestId)
                updateTelephonyStatus(context, record, Telephony.TextBasedSmsColumns.STATUS_COMPLETE)
            }
            "FAILED" -> {
                // Both callback lists get the carrier generic-failure code, so the app marks the
                // message failed exactly as it would for a radio error.
                callbacks?.sent?.toList()?.forEach { sendPendingIntent(context, it, SmsManager.RESULT_ERROR_GENERIC_FAILURE) }
                callbacks?.delivered?.toList()?.forEach { sendPendingIntent(context, it, SmsManager.RESULT_ERROR_GENERIC_FAILURE) }
                pendingCallbacks.remove(record.requestId)
                updateTelephonyStatus(context, record, Telephony.TextBasedSmsColumns.STATUS_FAILED)
            }
            "UNCONFIRMED" -> {
                // The map entry and the row are left untouched, so a later SERVER_ACCEPTED,
                // DELIVERED or FAILED for the same request id can still complete the callbacks.
                // Any other status string falls through to the log line with no effect.
                MaiHokuLog.w(TAG, "Google Messages send result is unconfirmed; keeping native PendingIntent state request_id_length=${record.requestId.length}")
            }
        }
        MaiHokuLog.i(TAG, "Google native send status applied status=$status request_id_length=${record.requestId.length}")
    }

    /**
     * Arguments follow SmsManager.sendTextMessage: 0 destination, 2 text, 3 sent intent, 4
     * delivery intent. Returning true makes the hook skip the real SmsManager call; false lets it
     * proceed.
     */
    private fun interceptSingleSend(args: List<Any?>): Boolean {
        val send = currentSend.get() ?: run {
            // No captured context means this SmsManager call did not run inside the hooked sender
            // on this thread. If Mi Message is selected for the conversation, the carrier send is
            // blocked and the sent intent fails instead of silently going out as SMS.
            if (!GoogleMessagesPresenceUi.shouldInterceptCurrentConversation()) return false
            (args.getOrNull(3) as? PendingIntent)?.let {
                sendPendingIntent(GoogleMessagesPresenceUi.applicationContext(), it, SmsManager.RESULT_ERROR_GENERIC_FAILURE)
            }
            GoogleMessagesPresenceUi.showSendError(R.string.mx_send_context_missing)
            MaiHokuLog.e(TAG, "Blocked Google Messages carrier fallback because Mi Message was selected but sender context was unavailable")
            return true
        }
        // The SmsManager destination wins, and the sender's extracted number is the fallback. The
        // body always comes from the captured context, not argument 2.
        val destination = (args.getOrNull(0) as? String) ?: send.phoneNumber
        if (!GoogleMessagesPresenceUi.shouldInterceptMiMessage(destination)) return false
        queueCurrentSend(send, destination, send.body, listOfNotNull(args.getOrNull(3) as? PendingIntent), listOfNotNull(args.getOrNull(4) as? PendingIntent))
        return true
    }

    /**
     * Same decision path as interceptSingleSend, but arguments 2 to 4 are lists: message parts,
     * sent intents and delivery intents. Non-matching elements are dropped by filterIsInstance.
     */
    private fun interceptMultipartSend(args: List<Any?>): Boolean {
        val send = currentSend.get() ?: run {
            if (!GoogleMessagesPresenceUi.shouldInterceptCurrentConversation()) return false
            (args.getOrNull(3) as? Iterable<*>)?.filterIsInstance<PendingIntent>()?.forEach {
                sendPendingIntent(GoogleMessagesPresenceUi.applicationContext(), it, SmsManager.RESULT_ERROR_GENERIC_FAILURE)
            }
            GoogleMessagesPresenceUi.showSendError(R.string.mx_send_context_missing)
            MaiHokuLog.e(TAG, "Blocked Google Messages multipart carrier fallback because Mi Message was selected but sender context was unavailable")
            return true
        }
        val destination = (args.getOrNull(0) as? String) ?: send.phoneNumber
        if (!GoogleMessagesPresenceUi.shouldInterceptMiMessage(destination)) return false
        val sentIntents = (args.getOrNull(3) as? Iterable<*>)?.filterIsInstance<PendingIntent>().orEmpty()
        val deliveryIntents = (args.getOrNull(4) as? Iterable<*>)?.filterIsInstance<PendingIntent>().orEmpty()
        val parts = (args.getOrNull(2) as? Iterable<*>)?.filterIsInstance<String>().orEmpty()
        queueCurrentSend(send, destination, send.body.ifEmpty { parts.joinToString("") }, sentIntents, deliveryIntents)
        return true
    }

    /**
     * Each early exit fails only the sent intents with a generic error and shows an error string.
     * Checks run in order: application context, then recipient presence, then locating the native
     * row. Only after all three pass is a callback entry stored and the record enqueued.
     */
    private fun queueCurrentSend(send: SendContext, destination: String, body: String, sentIntents: List<PendingIntent>, deliveryIntents: List<PendingIntent>) {
        val appContext = GoogleMessagesPresenceUi.applicationContext() ?: run {
            sentIntents.forEach { sendPendingIntent(null, it, SmsManager.RESULT_ERROR_GENERIC_FAILURE) }
            GoogleMessagesPresenceUi.showSendError(R.string.mx_send_page_unavailable)
            return
        }
        if (!GoogleMessagesPresenceUi.canSendMiMessage(destination)) {
            sentIntents.forEach { sendPendingIntent(appContext, it, SmsManager.RESULT_ERROR_GENERIC_FAILURE) }
            GoogleMessagesPresenceUi.showSendError(R.string.mx_send_recipient_unavailable)
            MaiHokuLog.w(TAG, "Blocked Google Messages Mi Message send because recipient Presence is not fresh")
            return
        }
        // A Uri from the sender is used only when it already points into the SMS provider.
        // Otherwise the row is looked up by address, body and time.
        val telephonyUri = send.messageUri?.takeIf { it.toString().startsWith("content://sms/") }
            ?: findRecentSentRow(appContext, destination, body, send.timestamp)
        if (telephonyUri == null) {
            sentIntents.forEach { sendPendingIntent(appContext, it, SmsManager.RESULT_ERROR_GENERIC_FAILURE) }
            GoogleMessagesPresenceUi.showSendError(R.string.mx_send_record_unavailable)
            MaiHokuLog.e(TAG, "Google Messages send interception found no native Telephony row")
            return
        }
        // A random UUID with its four hyphens removed gives a 32-character hex id. That id links
        // the queued record to its pendingCallbacks entry.
        val requestId = UUID.randomUUID().toString().replace("-", "")
        pendingCallbacks[requestId] = PendingCallbacks(sentIntents.toMutableList(), deliveryIntents.toMutableList())
        // Status starts as QUEUED. The record's send time is the captured timestamp when positive,
        // otherwise now. The final field is always the current time.
        val record = MessagingHostOutgoingRecord(requestId, GOOGLE_MESSAGES_PACKAGE, destination, body, telephonyUri.toString(), send.googleMessageId, send.subscriptionId, "QUEUED", if (send.timestamp > 0L) send.timestamp else System.currentTimeMillis(), System.currentTimeMillis())
        MessagingHostOutgoingUi.enqueuePrepared(appContext, modulePackageName, record, this)
        MaiHokuLog.i(TAG, "Google Messages native SMS transport replaced with Xiaomi Push request_id_length=${requestId.length} sent_callbacks=${sentIntents.size} delivery_callbacks=${deliveryIntents.size} body_chars=${body.length}")
    }

    /**
     * Finds the newest sent-type row with this exact address and body dated no earlier than 30
     * seconds before the send. Example: timestamp 1_000_000 gives threshold 970_000. The first
     * row's _ID is appended to the SMS content Uri; no match or a null cursor returns null.
     */
    private fun findRecentSentRow(context: Context, address: String, body: String, timestamp: Long): Uri? {
        val threshold = (if (timestamp > 0L) timestamp else System.currentTimeMillis()) - ROW_LOOKBACK_MS
        context.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf(Telephony.Sms._ID), "${Telephony.Sms.ADDRESS}=? AND ${Telephony.Sms.BODY}=? AND ${Telephony.Sms.TYPE}=? AND ${Telephony.Sms.DATE}>=?", arrayOf(address, body, Telephony.Sms.MESSAGE_TYPE_SENT.toString(), threshold.toString()), "${Telephony.Sms.DATE} DESC").use { cursor ->
            if (cursor == null || !cursor.moveToFirst()) return null
            return Uri.withAppendedPath(Telephony.Sms.CONTENT_URI, cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms._ID)).toString())
        }
    }

    /**
     * Writes only the status column of the single row named by the record's Telephony Uri.
     * Provider errors are caught and logged so callback delivery in applyStatus is not
     * interrupted.
     */
    private fun updateTelephonyStatus(context: Context, record: MessagingHostOutgoingRecord, status: Int) {
        runCatching {
            val values = ContentValues().apply {
                put(Telephony.TextBasedSmsColumns.STATUS, status)
            }
            context.contentResolver.update(Uri.parse(record.telephonyUri), values, null, null)
        }.onFailure {
            MaiHokuLog.w(TAG, "Google Messages Telephony status update failed: ${it.javaClass.simpleName}")
        }
    }

    private fun sendPendingIntent(context: Context?, pendingIntent: PendingIntent, resultCode: Int) {
        // A cancelled or failing PendingIntent is logged and skipped, so one bad callback does not
        // stop the rest of a forEach loop. A null context is passed through as is.
        runCatching { pendingIntent.send(context, resultCode, null) }.onFailure {
            MaiHokuLog.w(TAG, "Google Messages native send callback failed: ${it.javaClass.simpleName}")
        }
    }

    /**
     * Reads the sender's positional arguments: 0 message object, 1 body, 2 Uri, 3 subscription, 6
     * message id, 7 timestamp. Returns null, which leaves the native path unchanged, when the
     * recipient cannot be extracted or the body is missing, empty or over MAX_BODY_CHARS.
     */
    private fun captureContext(method: Method, receiver: Any?, args: List<Any?>): SendContext? {
        val messageToSend = args.getOrNull(0) ?: return null
        val destination = extractPhone(messageToSend) ?: return null
        val body = args.getOrNull(1) as? String ?: return null
        val uri = args.getOrNull(2) as? Uri
        // A non-Int argument falls back to the default SMS subscription.
        val subscriptionId = (args.getOrNull(3) as? Int) ?: SubscriptionManager.getDefaultSmsSubscriptionId()
        val googleMessageId = args.getOrNull(6)?.toString().orEmpty()
        val timestamp = (args.getOrNull(7) as? Long) ?: System.currentTimeMillis()
        if (body.isEmpty() || body.length > MAX_BODY_CHARS) return null
        GoogleMessagesPresenceUi.onRecipientResolvedBySender(destination)
        return SendContext(destination, body, uri, subscriptionId, googleMessageId, timestamp)
    }

    /**
     * Calls every resolved getter declared on a class the message is an instance of, then
     * normalizes the results. A number is returned only if exactly one distinct normalized number
     * remains. Two getters agreeing on one number yield it; no results or two different numbers
     * yield null.
     */
    private fun extractPhone(message: Any): String? {
        return recipientGetters.filter { it.declaringClass.isInstance(message) }
            .distinctBy { "${it.declaringClass.name}#${it.name}" }
            .mapNotNull { method -> runCatching { method.isAccessible = true; method.invoke(message) as? String }.getOrNull() }
            .mapNotNull { MiMessagePresencePolicy.normalizePhoneNumber(it) }
            .distinct()
            .singleOrNull()
    }

    companion object {
        private const val TAG = "GoogleMsgSend"
        private const val GOOGLE_MESSAGES_PACKAGE = "com.google.android.apps.messaging"
        private const val SENDER_FINGERPRINT = "sending message. destination:"
        private const val SENDER_RESULT_FINGERPRINT = "SMS sent"
        /**
         * Bodies longer than this are not captured, so they take the native SMS path.
         */
        private const val MAX_BODY_CHARS = 8192
        private const val ROW_LOOKBACK_MS = 30_000L
        /**
         * Set only while the hooked sender runs on this thread, so SmsManager hooks can see which
         * Google send they belong to.
         */
        private val currentSend = ThreadLocal<SendContext?>()

        /**
         * Any DexKit, reflection or check failure inside runCatching is logged and yields null
         * instead of an adapter.
         */
        fun resolve(runtime: HookRuntime, modulePackageName: String): GoogleMessagesSendAdapter? {
            return runCatching {
                val (senderMethod, recipientGetters) = runtime.dexKit.useBridge { bridge ->
                    val senderCandidates = bridge.findMethod(
                        FindMethod.create().matcher(MethodMatcher.create().usingStrings(SENDER_FINGERPRINT, SENDER_RESULT_FINGERPRINT))
                    )
                    // Exactly one candidate using both fingerprint strings must also match the
                    // eight-parameter sender signature; zero or several matches abort resolution.
                    val sender = senderCandidates.mapNotNull { runCatching { it.getMethodInstance(runtime.classLoader) }.getOrNull() }
                        .filter { isSmsSenderMethod(it) }
                        .singleOrNull() ?: error("DexKit did not resolve one Google Messages SMS transport method")
                    val recipientCandidates = bridge.findMethod(
                        FindMethod.create().matcher(MethodMatcher.create().usingStrings("getNormalizedDestination"))
                    )
                    val getters = recipientCandidates
                        .mapNotNull { runCatching { it.getMethodInstance(runtime.classLoader) }.getOrNull() }
                        .filter { it.parameterCount == 0 && it.returnType == String::class.java }
                        .distinctBy { "${it.declaringClass.name}#${it.name}" }
                    check(getters.isNotEmpty()) { "DexKit could not resolve Google's normalized-recipient getter" }
                    sender to getters
                }
                val adapter = GoogleMessagesSendAdapter(modulePackageName, recipientGetters)
                runtime.hooks.around(senderMethod, "google-messages.outgoing.capture-sms-context") {
                    val send = adapter.captureContext(senderMethod, thisObject, args)
                    if (send == null) {
                        MaiHokuLog.w(TAG, "Google Messages SMS sender context could not be extracted; leaving native SMS path unchanged")
                        proceed()
                    } else {
                        // Saves and restores any outer value so a nested sender call on the same
                        // thread cannot wipe the outer context. The finally block also clears it
                        // on exceptions.
                        val previous = currentSend.get()
                        currentSend.set(send)
                        try {
                            proceed()
                        } finally {
                            if (previous == null) currentSend.remove() else currentSend.set(previous)
                        }
                    }
                }
                // Hook names get the overload's index so each registration is distinct. A hooked
                // call that was handled returns null, skipping the void SmsManager method.
                val smsManagerMethods = SmsManager::class.java.declaredMethods.filter(::isSmsManagerSendMethod)
                check(smsManagerMethods.isNotEmpty()) { "No SmsManager text-send overloads were found" }
                smsManagerMethods.forEachIndexed { index, method ->
                    method.isAccessible = true
                    val multipart = method.name == "sendMultipartTextMessage"
                    runtime.hooks.around(method, "google-messages.outgoing.replace-smsmanager-$index") {
                        val handled = if (multipart) adapter.interceptMultipartSend(args) else adapter.interceptSingleSend(args)
                        if (handled) null else proceed()
                    }
                }
                MaiHokuLog.i(TAG, "DexKit resolved Google Messages SMS sender ${senderMethod.declaringClass.name}.${senderMethod.name}; SmsManager overloads hooked=${smsManagerMethods.size}")
                adapter
            }.getOrElse {
                MaiHokuLog.e(TAG, "Could not resolve Google Messages outgoing SMS adapter via DexKit", it)
                null
            }
        }

        private fun isSmsSenderMethod(method: Method): Boolean {
            // Matches an instance method with eight parameters. Int, Boolean and Long here are
            // Java primitives. The first parameter's type must declare at least one zero-argument
            // String method, which recipient extraction relies on.
            if (Modifier.isStatic(method.modifiers) || method.parameterCount != 8) return false
            val types = method.parameterTypes
            return types[1] == String::class.java &&
                types[2] == Uri::class.java &&
                types[3] == Int::class.java &&
                types[4] == String::class.java &&
                types[5] == Boolean::class.java &&
                types[6].name == "com.google.android.apps.messaging.shared.datamodel.data.datatypes.MessageIdType" &&
                types[7] == Long::class.java &&
                types[0].declaredMethods.any { it.parameterCount == 0 && it.returnType == String::class.java }
        }

        /**
         * Accepts the five-argument public overloads and six-argument variants whose extra last
         * parameter is a primitive long. For multipart, the three collection parameters only need
         * to be List-compatible.
         */
        private fun isSmsManagerSendMethod(method: Method): Boolean {
            val types = method.parameterTypes
            return when (method.name) {
                "sendTextMessage" -> types.size in 5..6 && types[0] == String::class.java && types[1] == String::class.java && types[2] == String::class.java && types[3] == PendingIntent::class.java && types[4] == PendingIntent::class.java && (types.size == 5 || types[5] == Long::class.java)
                "sendMultipartTextMessage" -> types.size in 5..6 && types[0] == String::class.java && types[1] == String::class.java && List::class.java.isAssignableFrom(types[2]) && List::class.java.isAssignableFrom(types[3]) && List::class.java.isAssignableFrom(types[4]) && (types.size == 5 || types[5] == Long::class.java)
                else -> false
            }
        }
    }
}
