package io.github.prireno.maihoku.features.mimessage.host.aosp

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import android.telephony.SubscriptionManager
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.features.mimessage.host.common.MessagingHostOutgoingRecord
import io.github.prireno.maihoku.features.mimessage.host.common.MessagingHostSendAdapter
import io.github.prireno.maihoku.hook.HookRuntime
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.lang.reflect.Modifier

class AospMessagingSendAdapter private constructor(
    private val insertActionConstructor: Constructor<*>,
    private val executeInsertAction: Method,
    private val lastSentTimestamp: Method,
    private val dataModelGet: Method,
    private val dataModelGetDatabase: Method,
    private val readMessageBySmsUri: Method,
    private val messageIdGetter: Method,
    private val messageSmsUriGetter: Method,
    private val processSentActionConstructor: Constructor<*>,
    private val processSentResult: Method,
) : MessagingHostSendAdapter {
    override fun createPendingMessage(
        context: Context,
        requestId: String,
        phoneNumber: String,
        body: String,
        subscriptionId: Int,
    ): MessagingHostOutgoingRecord {
        // The insert and the provider query run synchronously here, so a call on the main thread
        // throws IllegalStateException instead.
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "AOSP Bugle outgoing-row insertion must run off the main thread"
        }
        val createdAtMillis = System.currentTimeMillis()
        // Any negative subscription ID falls back to the default SMS subscription. That resolved
        // value goes to Bugle and into the record.
        val resolvedSubscriptionId = subscriptionId.takeIf { it >= 0 }
            ?: SubscriptionManager.getDefaultSmsSubscriptionId()
        // The insert runs with the suppression flag set, so any ProcessPendingMessagesAction it
        // schedules on this thread is skipped by the hook from resolve. The row is written
        // locally, but the carrier send is not started.
        val action = suppressCarrierSend {
            executeInsertAction.invoke(
                insertActionConstructor.newInstance(
                    resolvedSubscriptionId,
                    phoneNumber,
                    body,
                    "",
                ),
            ) ?: error(
                "AOSP InsertNewMessageAction returned no draft MessageData",
            )
        }
        // A null or non-positive last-sent timestamp falls back to the time this call started.
        val timestamp = (lastSentTimestamp.invoke(null) as? Long)
            ?.takeIf { it > 0L }
            ?: createdAtMillis
        val telephonyUri = findInsertedSentRow(context, phoneNumber, body, timestamp, createdAtMillis)
        val dataModel = dataModelGet.invoke(null)
            ?: error("AOSP DataModel singleton is unavailable")
        val database = dataModelGetDatabase.invoke(dataModel)
            ?: error("AOSP Bugle database is unavailable")
        val message = readMessageBySmsUri.invoke(null, database, telephonyUri)
            ?: error("AOSP Bugle database did not contain the inserted outgoing SMS row")
        val messageId = messageIdGetter.invoke(message) as? String
            ?: error("AOSP outgoing Bugle message has no message ID")
        // If Bugle reports no SMS URI, the URI found by the provider query is stored instead.
        val normalizedTelephonyUri = messageSmsUriGetter.invoke(message) as? Uri
            ?: telephonyUri
        // Only lengths are logged, never the number, the body or the IDs.
        MaiHokuLog.i(
            TAG,
            "AOSP native outgoing row created " +
                "request_id_length=${requestId.length} " +
                "bugle_message_id_length=${messageId.length} " +
                "telephony_row=true carrier_send_suppressed=true",
        )
        // The record starts as QUEUED, with both time fields set to the start of this call.
        return MessagingHostOutgoingRecord(
            requestId,
            AOSP_MESSAGING_PACKAGE,
            phoneNumber,
            body,
            normalizedTelephonyUri.toString(),
            messageId,
            resolvedSubscriptionId,
            "QUEUED",
            createdAtMillis,
            createdAtMillis,
        )
    }

    override fun applyStatus(
        context: Context,
        record: MessagingHostOutgoingRecord,
        status: String,
        error: String?,
    ) {
        // Without a Bugle message ID the method returns before doing anything, including the final
        // log.
        val messageId = record.bugleMessageId ?: return
        // DELIVERED reports success only if the record is not already SERVER_ACCEPTED or
        // DELIVERED, so processResult runs at most once for a success. UNCONFIRMED and unknown
        // statuses never call it.
        val success = when (status) {
            "SERVER_ACCEPTED" -> true
            "DELIVERED" ->
                if (record.status !in setOf("SERVER_ACCEPTED", "DELIVERED")) true else null
            "FAILED" -> false
            "UNCONFIRMED" -> {
                MaiHokuLog.w(
                    TAG,
                    "AOSP Mi Message status is unconfirmed; leaving local row pending " +
                        "request_id_length=${record.requestId.length}",
                )
                null
            }
            else -> null
        }
        if (success != null) {
            processSentStatus(messageId, record.subscriptionId, success)
        }
        // Delivery also sets the Telephony row STATUS to 0. A failed update is only logged, so
        // Bugle's state from processResult above still stands.
        if (status == "DELIVERED") {
            runCatching {
                context.contentResolver.update(
                    Uri.parse(record.telephonyUri),
                    ContentValues().apply {
                        put(Telephony.TextBasedSmsColumns.STATUS, RAW_STATUS_OK)
                    },
                    null,
                    null,
                )
            }.onFailure { throwable ->
                MaiHokuLog.w(
                    TAG,
                    "Could not update AOSP Telephony delivery status: " +
                        throwable.javaClass.simpleName,
                )
            }
        }
        MaiHokuLog.i(
            TAG,
            "AOSP outgoing row status applied status=$status " +
                "request_id_length=${record.requestId.length} error=${error ?: "none"}",
        )
    }

    /**
     * On success this passes status 0, raw status 0 and result code -1. On failure it passes 2, 1
     * and 1. The error code is always 0 and the updated URI is always null.
     */
    private fun processSentStatus(
        messageId: String,
        subscriptionId: Int,
        success: Boolean,
    ) {
        // processResult runs with the same suppression flag, so a pending-message pass scheduled
        // from it on this thread is also skipped.
        suppressPendingSend.set(true)
        try {
            // Static ProcessSentMessageAction.processResult(messageId, updatedMessageUri, status,
            // rawStatus, sentByPlatform, action, subId, resultCode, errorCode)
            processSentResult.invoke(
                null,
                messageId,
                null,
                if (success) REQUEST_STATUS_SUCCESS else REQUEST_STATUS_FAILED,
                if (success) RAW_STATUS_OK else 1,
                true,
                processSentActionConstructor.newInstance(),
                subscriptionId,
                if (success) -1 else 1,
                0,
            )
        } finally {
            suppressPendingSend.remove()
        }
    }

    private fun findInsertedSentRow(
        context: Context,
        phoneNumber: String,
        body: String,
        timestamp: Long,
        startedAtMillis: Long,
    ): Uri {
        val projection = arrayOf(Telephony.Sms._ID, Telephony.Sms.DATE)
        // This matches on address, body and the Sent type, newest first, so the most recent
        // identical message wins when several match. The lower bound is the earlier of the two
        // times. For example, timestamp 1000 and start 1005 give DATE >= 1000.
        context.contentResolver.query(
            Telephony.Sms.CONTENT_URI,
            projection,
            "${Telephony.Sms.ADDRESS}=? AND ${Telephony.Sms.BODY}=? AND " +
                "${Telephony.Sms.TYPE}=? AND ${Telephony.Sms.DATE}>=?",
            arrayOf(
                phoneNumber,
                body,
                Telephony.Sms.MESSAGE_TYPE_SENT.toString(),
                minOf(timestamp, startedAtMillis).toString(),
            ),
            "${Telephony.Sms.DATE} DESC",
        )?.use { cursor ->
            check(cursor.moveToFirst()) { "AOSP Telephony Sent row was not created" }
            return ContentUris.withAppendedId(
                Telephony.Sms.CONTENT_URI,
                cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms._ID)),
            )
        }
        // This is reached only when the provider returns a null cursor.
        error("AOSP Telephony provider query returned null")
    }

    /**
     * The flag is cleared in finally, so a throwing block does not leave it set on a reused
     * thread.
     */
    private inline fun <T> suppressCarrierSend(block: () -> T): T {
        suppressPendingSend.set(true)
        try {
            return block()
        } finally {
            suppressPendingSend.remove()
        }
    }

    companion object {
        private const val TAG = "AospMsgSend"
        private const val AOSP_MESSAGING_PACKAGE = "com.android.messaging"
        private const val REQUEST_STATUS_SUCCESS = 0
        private const val REQUEST_STATUS_FAILED = 2
        private const val RAW_STATUS_OK = 0
        private const val INSERT_ACTION_CLASS =
            "com.android.messaging.datamodel.action.InsertNewMessageAction"
        private const val ACTION_BASE_CLASS =
            "com.android.messaging.datamodel.action.Action"
        private const val PENDING_ACTION_CLASS =
            "com.android.messaging.datamodel.action.ProcessPendingMessagesAction"
        private const val DATA_MODEL_CLASS =
            "com.android.messaging.datamodel.DataModel"
        private const val BUGLE_DATABASE_CLASS =
            "com.android.messaging.datamodel.BugleDatabaseOperations"
        private const val MESSAGE_DATA_CLASS =
            "com.android.messaging.datamodel.data.MessageData"
        private const val PROCESS_SENT_CLASS =
            "com.android.messaging.datamodel.action.ProcessSentMessageAction"

        // Set while this thread drives Bugle actions, so the pending-send hook skips the carrier send.
        private val suppressPendingSend = ThreadLocal.withInitial { false }

        /**
         * Any missing class or member makes this log and return null. The hook is installed only
         * after every lookup has succeeded.
         */
        fun resolve(runtime: HookRuntime): AospMessagingSendAdapter? = runCatching {
            val classLoader = runtime.classLoader
            val insertAction = classLoader.loadClass(INSERT_ACTION_CLASS)
            val action = classLoader.loadClass(ACTION_BASE_CLASS)
            val pendingAction = classLoader.loadClass(PENDING_ACTION_CLASS)
            val dataModel = classLoader.loadClass(DATA_MODEL_CLASS)
            val bugleDatabase = classLoader.loadClass(BUGLE_DATABASE_CLASS)
            val messageData = classLoader.loadClass(MESSAGE_DATA_CLASS)
            val processSentAction = classLoader.loadClass(PROCESS_SENT_CLASS)

            val actionConstructor = insertAction.getDeclaredConstructor(
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                String::class.java,
            ).apply { isAccessible = true }
            val executeAction = insertAction.getDeclaredMethod("executeAction").apply {
                isAccessible = true
            }
            val schedulePending = pendingAction.getDeclaredMethod(
                "scheduleProcessPendingMessagesAction",
                Boolean::class.javaPrimitiveType,
                action,
            ).apply { isAccessible = true }
            val lastSentTimestamp = insertAction.getDeclaredMethod("getLastSentMessageTimestamp").apply {
                isAccessible = true
            }
            val dataModelGet = dataModel.getDeclaredMethod("get").apply {
                isAccessible = true
            }
            val dataModelGetDatabase = dataModel.getDeclaredMethod("getDatabase").apply {
                isAccessible = true
            }
            // single throws when zero or several overloads match, and that makes resolve return
            // null.
            val readMessageBySmsUri = bugleDatabase.declaredMethods.single { method ->
                Modifier.isStatic(method.modifiers) &&
                    method.name == "readMessageData" &&
                    method.parameterTypes.contentEquals(arrayOf(dataModelGetDatabase.returnType, Uri::class.java)) &&
                    method.returnType == messageData
            }.apply { isAccessible = true }
            val messageIdGetter = messageData.getDeclaredMethod("getMessageId").apply {
                isAccessible = true
            }
            val messageSmsUriGetter = messageData.getDeclaredMethod("getSmsMessageUri").apply {
                isAccessible = true
            }
            val processSentConstructor = processSentAction.getDeclaredConstructor().apply {
                isAccessible = true
            }
            val processSentResult = processSentAction.getDeclaredMethod(
                "processResult",
                String::class.java,
                Uri::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                action,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
            ).apply { isAccessible = true }

            // The flag is a ThreadLocal, so only schedules made on a thread inside
            // suppressCarrierSend or processSentStatus return null. Schedules from every other
            // thread proceed as normal.
            runtime.hooks.around(schedulePending, "aosp-messaging.outgoing.prevent-carrier-send") {
                if (suppressPendingSend.get() == true) {
                    MaiHokuLog.i(
                        TAG,
                        "Suppressed Bugle ProcessPendingMessagesAction for Xiaomi network SMS",
                    )
                    null
                } else {
                    proceed()
                }
            }
            MaiHokuLog.i(
                TAG,
                "Resolved native AOSP InsertNewMessageAction + ProcessSentMessageAction outgoing pipeline",
            )
            AospMessagingSendAdapter(
                insertActionConstructor = actionConstructor,
                executeInsertAction = executeAction,
                lastSentTimestamp = lastSentTimestamp,
                dataModelGet = dataModelGet,
                dataModelGetDatabase = dataModelGetDatabase,
                readMessageBySmsUri = readMessageBySmsUri,
                messageIdGetter = messageIdGetter,
                messageSmsUriGetter = messageSmsUriGetter,
                processSentActionConstructor = processSentConstructor,
                processSentResult = processSentResult,
            )
        }.onFailure { throwable ->
            MaiHokuLog.e(TAG, "Could not resolve AOSP native outgoing-message pipeline", throwable)
        }.getOrNull()
    }
}
