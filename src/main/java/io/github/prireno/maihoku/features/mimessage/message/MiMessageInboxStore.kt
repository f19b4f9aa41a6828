/*
 * Keeps a local SQLite record of incoming SMS events so acknowledgement and telephony import can
 * be retried independently. persist validates an event and either inserts a new row or refreshes
 * routing fields of an identical retransmission inside one transaction. A row counts as awaiting
 * acknowledgement while ack_sent_at is 0 and awaiting import while telephony_uri is NULL. The mark
 * methods move rows in and out of those two states. pendingAcks and pendingImports read them back
 * through a shared bounded query and cursor mapper.
 */
package io.github.prireno.maihoku.features.mimessage.message

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class MiMessageInboxStore(
    context: Context,
) : SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION),
    MiMessageInboxRepository {
    /**
     * ack_sent_at 0 and a NULL telephony_uri are the "still pending" markers that pendingAcks and
     * pendingImports select on.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_MESSAGES (
                message_id TEXT PRIMARY KEY NOT NULL,
                packet_id TEXT NOT NULL,
                sender_mid TEXT NOT NULL,
                sender_jid TEXT NOT NULL,
                recipient_mid TEXT NOT NULL,
                address TEXT NOT NULL,
                body TEXT NOT NULL,
                sent_at INTEGER NOT NULL DEFAULT 0,
                received_at INTEGER NOT NULL,
                subscription_id INTEGER NOT NULL DEFAULT -1,
                ack_sent_at INTEGER NOT NULL DEFAULT 0,
                ack_attempts INTEGER NOT NULL DEFAULT 0,
                last_ack_error TEXT,
                telephony_uri TEXT,
                telephony_imported_at INTEGER NOT NULL DEFAULT 0,
                last_import_error TEXT
            )
            """.trimIndent(),
        )
        // Each index leads with a pending-state column and then received_at, matching a pending
        // query's filter and its oldest-first order.
        db.execSQL("CREATE INDEX index_mi_inbox_pending_ack ON $TABLE_MESSAGES(ack_sent_at, received_at)")
        db.execSQL("CREATE INDEX index_mi_inbox_pending_import ON $TABLE_MESSAGES(telephony_uri, received_at)")
    }

    override fun onUpgrade(
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int,
    ) {
        // Only schema version 1 exists, so raising DATABASE_VERSION without replacing this makes
        // opening an existing database throw.
        error("Unsupported Mi Message inbox database upgrade: $oldVersion -> $newVersion")
    }

    override fun persist(
        event: MiMessageEventProcessor.Event.IncomingSms,
        subscriptionId: Int,
        receivedAt: Long,
    ): PersistedIncomingMessage {
        // IDs must parse as positive longs. "0", "-5", "abc" or a value past Long range all fail
        // with IllegalArgumentException before the database is touched.
        require(event.messageId.toLongOrNull() != null && event.messageId.toLong() > 0) {
            "Incoming Mi Message ID is invalid"
        }
        require(event.packetId.isNotBlank() && event.packetId.length <= 160) {
            "Incoming XMPP packet ID is invalid"
        }
        require(event.senderMid.toLongOrNull() != null && event.senderMid.toLong() > 0) {
            "Incoming sender MID is invalid"
        }
        // The JID only has to contain the domain substring and fit in 256 chars. recipientMid is
        // not validated here.
        require(event.senderJid.length <= 256 && event.senderJid.contains("@xiaomi.com")) {
            "Incoming sender JID is invalid"
        }
        require(event.threadAddress.isNotBlank() && event.threadAddress.length <= 128) {
            "Incoming SMS address is invalid"
        }
        require(event.body.isNotEmpty() && event.body.length <= MAX_BODY_CHARS) {
            "Incoming SMS body is empty or too large"
        }
        // The lookup and the following write share one transaction. Any throw before
        // setTransactionSuccessful rolls back on endTransaction.
        val database = writableDatabase
        database.beginTransaction()
        try {
            val existing =
                database.query(
                    TABLE_MESSAGES,
                    null,
                    "message_id=?",
                    arrayOf(event.messageId),
                    null,
                    null,
                    null,
                    "1",
                ).use { cursor -> if (cursor.moveToFirst()) cursor.toStoredMessage() else null }
            // A repeated message ID must carry the same sender, recipient, address and body.
            // Otherwise check throws and nothing is written.
            if (existing != null) {
                check(
                    existing.senderMid == event.senderMid &&
                        existing.recipientMid == event.recipientMid &&
                        existing.address == event.threadAddress &&
                        existing.body == event.body,
                ) {
                    "Mi Message ID collision: existing message content does not match the retransmission"
                }
                // Only routing fields are refreshed. Ack and import progress is kept, so a
                // retransmission does not put an already handled row back into either pending
                // list.
                database.update(
                    TABLE_MESSAGES,
                    ContentValues().apply {
                        put("packet_id", event.packetId)
                        put("sender_jid", event.senderJid)
                        put("subscription_id", subscriptionId)
                    },
                    "message_id=?",
                    arrayOf(event.messageId),
                )
                // The row is re-read so the caller gets the stored state, including earlier ack
                // and import columns, rather than the event's values.
                val persisted = requireNotNull(readByMessageId(database, event.messageId))
                database.setTransactionSuccessful()
                return PersistedIncomingMessage(persisted, inserted = false)
            }
            // The ack and import columns take their schema defaults, so a new row starts in both
            // pending lists. insertOrThrow throws on a constraint failure instead of returning -1.
            database.insertOrThrow(
                TABLE_MESSAGES,
                null,
                ContentValues().apply {
                    put("message_id", event.messageId)
                    put("packet_id", event.packetId)
                    put("sender_mid", event.senderMid)
                    put("sender_jid", event.senderJid)
                    put("recipient_mid", event.recipientMid)
                    put("address", event.threadAddress)
                    put("body", event.body)
                    put("sent_at", event.sentAt)
                    put("received_at", receivedAt)
                    put("subscription_id", subscriptionId)
                },
            )
            val persisted = requireNotNull(readByMessageId(database, event.messageId))
            database.setTransactionSuccessful()
            return PersistedIncomingMessage(persisted, inserted = true)
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Counts this attempt and clears any prior error. An unknown messageId matches no row and is
     * ignored silently.
     */
    override fun markAckSent(
        messageId: String,
        timestamp: Long,
    ) {
        writableDatabase.execSQL(
            "UPDATE $TABLE_MESSAGES SET ack_sent_at=?, ack_attempts=ack_attempts+1, last_ack_error=NULL WHERE message_id=?",
            arrayOf(timestamp, messageId),
        )
    }

    /**
     * Resetting ack_sent_at to 0 keeps or returns the row in pendingAcks for retry. The error is
     * cut to 80 chars.
     */
    override fun markAckFailed(
        messageId: String,
        error: String,
    ) {
        writableDatabase.execSQL(
            "UPDATE $TABLE_MESSAGES SET ack_sent_at=0, ack_attempts=ack_attempts+1, last_ack_error=? WHERE message_id=?",
            arrayOf(error.take(80), messageId),
        )
    }

    override fun pendingAcks(limit: Int): List<StoredIncomingMessage> =
        queryMessages(
            where = "ack_sent_at=0",
            orderBy = "received_at ASC",
            limit = limit,
        )

    /**
     * Rows stay here until markImported sets a URI. markImportFailed does not remove them.
     */
    override fun pendingImports(limit: Int): List<StoredIncomingMessage> =
        queryMessages(
            where = "telephony_uri IS NULL",
            orderBy = "received_at ASC",
            limit = limit,
        )

    /**
     * A non-null URI takes the row out of pendingImports and clears the last import error.
     */
    override fun markImported(
        messageId: String,
        uri: String,
        timestamp: Long,
    ) {
        writableDatabase.update(
            TABLE_MESSAGES,
            ContentValues().apply {
                put("telephony_uri", uri)
                put("telephony_imported_at", timestamp)
                putNull("last_import_error")
            },
            "message_id=?",
            arrayOf(messageId),
        )
    }

    /**
     * Records only the error, capped at 80 chars. telephony_uri stays NULL, so the row is retried,
     * and no attempt count is kept for imports.
     */
    override fun markImportFailed(
        messageId: String,
        error: String,
    ) {
        writableDatabase.update(
            TABLE_MESSAGES,
            ContentValues().apply { put("last_import_error", error.take(80)) },
            "message_id=?",
            arrayOf(messageId),
        )
    }

    /**
     * where and orderBy come from the fixed strings in this class and are passed without bind
     * arguments.
     */
    private fun queryMessages(
        where: String,
        orderBy: String,
        limit: Int,
    ): List<StoredIncomingMessage> {
        // The limit is clamped to 1..500, e.g. 0 becomes 1 and 1000 becomes 500, so a bad caller
        // value never yields an empty or unbounded read.
        val bounded = limit.coerceIn(1, 500)
        return readableDatabase.query(
            TABLE_MESSAGES,
            null,
            where,
            null,
            null,
            null,
            orderBy,
            bounded.toString(),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(cursor.toStoredMessage())
                }
            }
        }
    }

    /**
     * Must be given the database in use by the caller's open transaction so the read sees its
     * uncommitted write.
     */
    private fun readByMessageId(
        database: SQLiteDatabase,
        messageId: String,
    ): StoredIncomingMessage? =
        database.query(
            TABLE_MESSAGES,
            null,
            "message_id=?",
            arrayOf(messageId),
            null,
            null,
            null,
            "1",
        ).use { cursor -> if (cursor.moveToFirst()) cursor.toStoredMessage() else null }

    /**
     * The nullable text columns come back as null from getString. A missing column throws via
     * getColumnIndexOrThrow.
     */
    private fun Cursor.toStoredMessage(): StoredIncomingMessage =
        StoredIncomingMessage(
            messageId = getString(getColumnIndexOrThrow("message_id")),
            packetId = getString(getColumnIndexOrThrow("packet_id")),
            senderMid = getString(getColumnIndexOrThrow("sender_mid")),
            senderJid = getString(getColumnIndexOrThrow("sender_jid")),
            recipientMid = getString(getColumnIndexOrThrow("recipient_mid")),
            address = getString(getColumnIndexOrThrow("address")),
            body = getString(getColumnIndexOrThrow("body")),
            sentAt = getLong(getColumnIndexOrThrow("sent_at")),
            receivedAt = getLong(getColumnIndexOrThrow("received_at")),
            subscriptionId = getInt(getColumnIndexOrThrow("subscription_id")),
            ackSentAt = getLong(getColumnIndexOrThrow("ack_sent_at")),
            ackAttempts = getInt(getColumnIndexOrThrow("ack_attempts")),
            lastAckError = getString(getColumnIndexOrThrow("last_ack_error")),
            telephonyUri = getString(getColumnIndexOrThrow("telephony_uri")),
            telephonyImportedAt = getLong(getColumnIndexOrThrow("telephony_imported_at")),
            lastImportError = getString(getColumnIndexOrThrow("last_import_error")),
        )

    companion object {
        const val DATABASE_VERSION = 1
        // Upper bound in characters checked by persist on the message body.
        const val MAX_BODY_CHARS = 8192

        const val DATABASE_NAME = "mi_message_inbox.db"
        const val TABLE_MESSAGES = "incoming_messages"
    }
}
