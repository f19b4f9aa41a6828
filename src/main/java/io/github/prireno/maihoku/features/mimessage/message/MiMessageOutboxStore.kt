/*
 * Stores outgoing messages for an SMS host in one SQLite table and moves each row through a text
 * status lifecycle. enqueue validates and inserts a QUEUED row, keyed and deduplicated by request
 * ID, and pendingToSend hands queued rows out oldest first. markResolving and then markSubmitted
 * advance a row by request ID and attach the packet ID, after which receipt handlers find the row
 * by packet ID. Every transition is a conditional UPDATE whose WHERE clause lists the allowed
 * prior statuses, so repeated or out-of-order calls leave the row unchanged. recoverInterrupted
 * turns rows left in RESOLVING or SUBMITTED into UNCONFIRMED.
 */
package io.github.prireno.maihoku.features.mimessage.message

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import io.github.prireno.maihoku.features.mimessage.ipc.MiMessageInboxBridge
import io.github.prireno.maihoku.features.mimessage.presence.MiMessagePresencePolicy

/**
 * The helper is built on the application context, so holding a store does not keep the caller's
 * Context alive.
 */
internal class MiMessageOutboxStore(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DATABASE_NAME,
    null,
    DATABASE_VERSION,
) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_OUTGOING (
                $COLUMN_REQUEST_ID TEXT PRIMARY KEY NOT NULL,
                $COLUMN_HOST_PACKAGE TEXT NOT NULL,
                $COLUMN_PHONE_NUMBER TEXT NOT NULL,
                $COLUMN_BODY TEXT NOT NULL,
                $COLUMN_STATUS TEXT NOT NULL,
                $COLUMN_PACKET_ID TEXT,
                $COLUMN_RECIPIENT_MID TEXT,
                $COLUMN_ERROR TEXT,
                $COLUMN_CREATED_AT INTEGER NOT NULL,
                $COLUMN_UPDATED_AT INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // Serves the status-filtered, created-at-ordered lookup used by pendingToSend.
        db.execSQL(
            "CREATE INDEX index_mi_outbox_status_created ON $TABLE_OUTGOING" +
                "($COLUMN_STATUS, $COLUMN_CREATED_AT)",
        )
        // The partial unique index lets many rows have a NULL packet ID before submission, but the
        // database rejects a second row with the same non-null packet ID.
        db.execSQL(
            "CREATE UNIQUE INDEX index_mi_outbox_packet_id ON $TABLE_OUTGOING" +
                "($COLUMN_PACKET_ID) WHERE $COLUMN_PACKET_ID IS NOT NULL",
        )
    }

    /**
     * Only schema version 1 exists, so any version change aborts here with an
     * IllegalStateException instead of migrating.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        error("Unsupported Mi Message outbox database upgrade: $oldVersion -> $newVersion")
    }

    fun enqueue(
        requestId: String,
        hostPackage: String,
        phoneNumber: String,
        body: String,
        now: Long = System.currentTimeMillis(),
    ): MiMessageOutgoingRecord {
        // Accepts 16 to 64 characters from letters, digits, underscore and hyphen, so a
        // 15-character ID is rejected before the database is opened.
        require(requestId.matches(REQUEST_ID_PATTERN)) { "Invalid outgoing request ID" }
        require(MiMessageInboxBridge.isSupportedHost(hostPackage)) { "Unsupported SMS host package" }
        require(MiMessagePresencePolicy.normalizePhoneNumber(phoneNumber) != null) {
            "Invalid outgoing recipient"
        }
        // Length counts UTF-16 chars, so an 8193-char body fails while one of exactly 8192 passes.
        require(body.isNotEmpty() && body.length <= MAX_BODY_CHARS) {
            "Outgoing message body is empty or too large"
        }
        val db = writableDatabase
        // The read and the insert share one transaction, so two concurrent enqueues of the same ID
        // cannot both pass the existence check.
        db.beginTransaction()
        return try {
            val existing = readByRequestId(db, requestId)
            // A retry with identical content returns the stored row in whatever status it has
            // reached, making enqueue idempotent; differing content throws IllegalStateException.
            if (existing != null) {
                check(
                    existing.hostPackage == hostPackage &&
                        existing.phoneNumber == phoneNumber &&
                        existing.body == body,
                ) { "Outgoing request ID was reused with different message content" }
                db.setTransactionSuccessful()
                // Returning from inside try still runs finally, and because the transaction was
                // marked successful, endTransaction commits it.
                return existing
            }
            db.insertOrThrow(TABLE_OUTGOING, null, ContentValues().apply {
                put(COLUMN_REQUEST_ID, requestId)
                put(COLUMN_HOST_PACKAGE, hostPackage)
                put(COLUMN_PHONE_NUMBER, phoneNumber)
                put(COLUMN_BODY, body)
                put(COLUMN_STATUS, "QUEUED")
                put(COLUMN_CREATED_AT, now)
                put(COLUMN_UPDATED_AT, now)
            })
            // Reading back inside the transaction returns the row as stored, including the NULL
            // packet, recipient and error columns.
            val record = readByRequestId(db, requestId)
                ?: throw IllegalArgumentException("Required value was null.")
            db.setTransactionSuccessful()
            record
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Rows come back oldest created first, and the limit is clamped, so 0 becomes 1 and 500
     * becomes 100.
     */
    fun pendingToSend(limit: Int = 32): List<MiMessageOutgoingRecord> = readableDatabase.query(
        TABLE_OUTGOING,
        null,
        "$COLUMN_STATUS=?",
        arrayOf("QUEUED"),
        null,
        null,
        "$COLUMN_CREATED_AT ASC",
        limit.coerceIn(1, 100).toString(),
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) add(cursor.toOutgoingRecord())
        }
    }

    /**
     * Not wrapped in a transaction: the update commits first, then the query also returns rows
     * that were already UNCONFIRMED, newest update first, at most 100.
     */
    fun recoverInterrupted(now: Long = System.currentTimeMillis()): List<MiMessageOutgoingRecord> {
        val db = writableDatabase
        db.update(
            TABLE_OUTGOING,
            ContentValues().apply {
                put(COLUMN_STATUS, "UNCONFIRMED")
                put(COLUMN_ERROR, "PROCESS_RESTART_DURING_SEND")
                put(COLUMN_UPDATED_AT, now)
            },
            "$COLUMN_STATUS IN (?, ?)",
            arrayOf("RESOLVING", "SUBMITTED"),
        )
        return db.query(
            TABLE_OUTGOING,
            null,
            "$COLUMN_STATUS=?",
            arrayOf("UNCONFIRMED"),
            null,
            null,
            "$COLUMN_UPDATED_AT DESC",
            "100",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.toOutgoingRecord())
            }
        }
    }

    /**
     * Only statuses past submission are returned, so QUEUED, RESOLVING and SUBMITTED rows never
     * appear; the limit is clamped to 1 through 100.
     */
    fun recentHostStatusUpdates(limit: Int = 100): List<MiMessageOutgoingRecord> =
        readableDatabase.query(
            TABLE_OUTGOING,
            null,
            "$COLUMN_STATUS IN (?, ?, ?, ?)",
            arrayOf(
                "SERVER_ACCEPTED",
                "DELIVERED",
                "FAILED",
                "UNCONFIRMED",
            ),
            null,
            null,
            "$COLUMN_UPDATED_AT DESC",
            limit.coerceIn(1, 100).toString(),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.toOutgoingRecord())
            }
        }

    /**
     * Returns false if the row is missing or no longer QUEUED, which lets only one caller claim a
     * queued row.
     */
    fun markResolving(requestId: String, now: Long = System.currentTimeMillis()): Boolean =
        transition(requestId, "QUEUED", "RESOLVING", now)

    fun markSubmitted(
        requestId: String,
        packetId: String,
        recipientMid: String,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        // Keeps packet IDs non-blank and at most 160 characters.
        require(packetId.isNotBlank() && packetId.length <= 160)
        // Only a positive number parses here: "12345" passes, while "0", "-5" and "abc" throw
        // IllegalArgumentException.
        require(recipientMid.toLongOrNull()?.let { it > 0 } == true)
        // Succeeds only from RESOLVING, and it clears any earlier error so the row carries just
        // the packet ID and recipient.
        return writableDatabase.update(
            TABLE_OUTGOING,
            ContentValues().apply {
                put(COLUMN_STATUS, "SUBMITTED")
                put(COLUMN_PACKET_ID, packetId)
                put(COLUMN_RECIPIENT_MID, recipientMid)
                put(COLUMN_UPDATED_AT, now)
                putNull(COLUMN_ERROR)
            },
            "$COLUMN_REQUEST_ID=? AND $COLUMN_STATUS=?",
            arrayOf(requestId, "RESOLVING"),
        ) == 1
    }

    /**
     * SERVER_ACCEPTED is in its own allowed list, so a duplicate receipt only refreshes
     * updated_at, while a DELIVERED or FAILED row is never moved back.
     */
    fun markServerAccepted(
        packetId: String,
        now: Long = System.currentTimeMillis(),
    ): MiMessageOutgoingRecord? = updateByPacketId(
        packetId,
        "SERVER_ACCEPTED",
        null,
        now,
        arrayOf(
            "SUBMITTED",
            "SERVER_ACCEPTED",
            "UNCONFIRMED",
        ),
    )

    /**
     * An UNCONFIRMED row can still become DELIVERED when a late receipt arrives, which also clears
     * the error text.
     */
    fun markDelivered(
        packetId: String,
        now: Long = System.currentTimeMillis(),
    ): MiMessageOutgoingRecord? = updateByPacketId(
        packetId,
        "DELIVERED",
        null,
        now,
        arrayOf(
            "SUBMITTED",
            "SERVER_ACCEPTED",
            "UNCONFIRMED",
        ),
    )

    /**
     * Every status except DELIVERED and FAILED may move to FAILED; the row is re-read afterwards,
     * so the caller gets its current state even when no update happened.
     */
    fun markFailed(
        requestId: String,
        error: String,
        now: Long = System.currentTimeMillis(),
    ): MiMessageOutgoingRecord? {
        val db = writableDatabase
        db.update(
            TABLE_OUTGOING,
            ContentValues().apply {
                put(COLUMN_STATUS, "FAILED")
                // A 200-character error is stored as its first 96 characters.
                put(COLUMN_ERROR, error.take(MAX_ERROR_CHARS))
                put(COLUMN_UPDATED_AT, now)
            },
            "$COLUMN_REQUEST_ID=? AND $COLUMN_STATUS IN (?, ?, ?, ?, ?)",
            arrayOf(
                requestId,
                "QUEUED",
                "RESOLVING",
                "SUBMITTED",
                "SERVER_ACCEPTED",
                "UNCONFIRMED",
            ),
        )
        return findByRequestId(requestId)
    }

    /**
     * Only SUBMITTED or SERVER_ACCEPTED rows move here, so a delivered or failed row keeps its
     * final status.
     */
    fun markUnconfirmed(
        packetId: String,
        now: Long = System.currentTimeMillis(),
    ): MiMessageOutgoingRecord? = updateByPacketId(
        packetId,
        "UNCONFIRMED",
        "SERVER_SENT_RECEIPT_TIMEOUT",
        now,
        arrayOf("SUBMITTED", "SERVER_ACCEPTED"),
    )

    fun findByRequestId(requestId: String): MiMessageOutgoingRecord? =
        readByRequestId(readableDatabase, requestId)

    /**
     * The unique packet index means at most one row can match, so the limit of 1 loses nothing.
     */
    fun findByPacketId(packetId: String): MiMessageOutgoingRecord? = readableDatabase.query(
        TABLE_OUTGOING,
        null,
        "$COLUMN_PACKET_ID=?",
        arrayOf(packetId),
        null,
        null,
        null,
        "1",
    ).use { cursor ->
        if (cursor.moveToFirst()) cursor.toOutgoingRecord() else null
    }

    /**
     * The status check in the WHERE clause makes this a compare-and-set: it reports true only when
     * exactly one row was in the from status.
     */
    private fun transition(
        requestId: String,
        from: String,
        to: String,
        now: Long,
    ): Boolean = writableDatabase.update(
        TABLE_OUTGOING,
        ContentValues().apply {
            put(COLUMN_STATUS, to)
            put(COLUMN_UPDATED_AT, now)
        },
        "$COLUMN_REQUEST_ID=? AND $COLUMN_STATUS=?",
        arrayOf(requestId, from),
    ) == 1

    /**
     * Returns the row read after the update whether or not its status changed, and null only when
     * no row has that packet ID.
     */
    private fun updateByPacketId(
        packetId: String,
        status: String,
        error: String?,
        now: Long,
        allowedFrom: Array<String>,
    ): MiMessageOutgoingRecord? {
        val values = ContentValues().apply {
            put(COLUMN_STATUS, status)
            // Passing null clears a stale error, so a later success does not keep an earlier
            // timeout message.
            if (error == null) putNull(COLUMN_ERROR) else put(COLUMN_ERROR, error)
            put(COLUMN_UPDATED_AT, now)
        }
        // For three allowed statuses this gives "?,?,?", matched by the packet ID followed by
        // those three values in the argument array.
        val placeholders = allowedFrom.joinToString(",") { "?" }
        writableDatabase.update(
            TABLE_OUTGOING,
            values,
            "$COLUMN_PACKET_ID=? AND $COLUMN_STATUS IN ($placeholders)",
            arrayOf(packetId, *allowedFrom),
        )
        return findByPacketId(packetId)
    }

    private fun readByRequestId(
        db: SQLiteDatabase,
        requestId: String,
    ): MiMessageOutgoingRecord? = db.query(
        TABLE_OUTGOING,
        null,
        "$COLUMN_REQUEST_ID=?",
        arrayOf(requestId),
        null,
        null,
        null,
        "1",
    ).use { cursor ->
        if (cursor.moveToFirst()) cursor.toOutgoingRecord() else null
    }

    /**
     * Queries pass a null projection, so every column is present; getString yields null for the
     * nullable packet, recipient and error columns.
     */
    private fun Cursor.toOutgoingRecord(): MiMessageOutgoingRecord = MiMessageOutgoingRecord(
        requestId = getString(getColumnIndexOrThrow(COLUMN_REQUEST_ID)),
        hostPackage = getString(getColumnIndexOrThrow(COLUMN_HOST_PACKAGE)),
        phoneNumber = getString(getColumnIndexOrThrow(COLUMN_PHONE_NUMBER)),
        body = getString(getColumnIndexOrThrow(COLUMN_BODY)),
        status = getString(getColumnIndexOrThrow(COLUMN_STATUS)),
        packetId = getString(getColumnIndexOrThrow(COLUMN_PACKET_ID)),
        recipientMid = getString(getColumnIndexOrThrow(COLUMN_RECIPIENT_MID)),
        error = getString(getColumnIndexOrThrow(COLUMN_ERROR)),
        createdAt = getLong(getColumnIndexOrThrow(COLUMN_CREATED_AT)),
        updatedAt = getLong(getColumnIndexOrThrow(COLUMN_UPDATED_AT)),
    )

    companion object {
        const val DATABASE_NAME = "mi_message_outbox.db"
        const val DATABASE_VERSION = 1
        const val MAX_BODY_CHARS = 8192

        private const val TABLE_OUTGOING = "outgoing_messages"
        private const val COLUMN_REQUEST_ID = "request_id"
        private const val COLUMN_HOST_PACKAGE = "host_package"
        private const val COLUMN_PHONE_NUMBER = "phone_number"
        private const val COLUMN_BODY = "body"
        private const val COLUMN_STATUS = "status"
        private const val COLUMN_PACKET_ID = "packet_id"
        private const val COLUMN_RECIPIENT_MID = "recipient_mid"
        private const val COLUMN_ERROR = "error"
        private const val COLUMN_CREATED_AT = "created_at"
        private const val COLUMN_UPDATED_AT = "updated_at"
        private const val MAX_ERROR_CHARS = 96
        // The pattern must match the whole ID, so a valid ID with a space or other extra character
        // appended is rejected.
        private val REQUEST_ID_PATTERN = Regex("[A-Za-z0-9_-]{16,64}")
    }
}
