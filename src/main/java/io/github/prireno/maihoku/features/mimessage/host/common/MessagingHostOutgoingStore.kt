/*
 * Keeps a local SQLite table of outgoing requests with one row per request id. Each row holds the
 * host package, address, body, telephony uri, an optional bugle message id, a subscription id, a
 * status string and created and updated timestamps. save checks a record and inserts it, find
 * reads a row back through toOutgoingRecord, and updateStatus later rewrites only the status and
 * update time. Each method reaches the database through SQLiteOpenHelper on its own, so a caller
 * can create a store, use it and then close it.
 */
package io.github.prireno.maihoku.features.mimessage.host.common

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.github.prireno.maihoku.features.mimessage.ipc.MiMessageInboxBridge

class MessagingHostOutgoingStore(
    context: Context
) : SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_OUTGOING (
                $COLUMN_REQUEST_ID TEXT PRIMARY KEY NOT NULL,
                $COLUMN_HOST_PACKAGE TEXT NOT NULL,
                $COLUMN_ADDRESS TEXT NOT NULL,
                $COLUMN_BODY TEXT NOT NULL,
                $COLUMN_TELEPHONY_URI TEXT NOT NULL,
                $COLUMN_BUGLE_MESSAGE_ID TEXT,
                $COLUMN_SUBSCRIPTION_ID INTEGER NOT NULL DEFAULT -1,
                $COLUMN_STATUS TEXT NOT NULL,
                $COLUMN_CREATED_AT INTEGER NOT NULL,
                $COLUMN_UPDATED_AT INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // The composite index serves queries that filter on status and order by created_at.
        db.execSQL("CREATE INDEX index_host_outbox_status_created ON $TABLE_OUTGOING($COLUMN_STATUS, $COLUMN_CREATED_AT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only version 1 exists, so any version change throws instead of migrating. Raising
        // DATABASE_VERSION without changing this method makes opening an existing database fail.
        error("Unsupported host outgoing-message database upgrade: $oldVersion -> $newVersion")
    }

    /**
     * Each require throws IllegalArgumentException before anything is written, so a record that
     * breaks these rules never reaches the table.
     */
    fun save(record: MessagingHostOutgoingRecord) {
        // A request id made from a UUID with its hyphens removed has 32 letters and digits, which
        // is inside the 16 to 64 range of REQUEST_ID_PATTERN.
        require(REQUEST_ID_PATTERN.matches(record.requestId))
        require(MiMessageInboxBridge.isSupportedHost(record.hostPackage))
        // The address needs a non-blank character and may be at most 128 characters long. The body
        // must not be empty, may be only whitespace, and may be at most 8,192 characters long.
        require(record.address.isNotBlank() && record.address.length <= 128)
        require(record.body.isNotEmpty() && record.body.length <= 8_192)
        require(record.telephonyUri.startsWith("content://sms/"))
        // Because of CONFLICT_ABORT, a second save with an existing request id aborts the insert
        // instead of replacing the stored row.
        writableDatabase.insertWithOnConflict(
            TABLE_OUTGOING,
            null,
            ContentValues().apply {
                put(COLUMN_REQUEST_ID, record.requestId)
                put(COLUMN_HOST_PACKAGE, record.hostPackage)
                put(COLUMN_ADDRESS, record.address)
                put(COLUMN_BODY, record.body)
                put(COLUMN_TELEPHONY_URI, record.telephonyUri)
                // The bugle message id is the only column in the schema allowed to hold NULL.
                put(COLUMN_BUGLE_MESSAGE_ID, record.bugleMessageId)
                put(COLUMN_SUBSCRIPTION_ID, record.subscriptionId)
                put(COLUMN_STATUS, record.status)
                put(COLUMN_CREATED_AT, record.createdAt)
                put(COLUMN_UPDATED_AT, record.updatedAt)
            },
            SQLiteDatabase.CONFLICT_ABORT
        )
    }

    /**
     * Returns the row for requestId, or null when none exists. The use block closes the cursor in
     * both cases, and the limit of 1 matches the primary key, which allows at most one row per id.
     */
    fun find(requestId: String): MessagingHostOutgoingRecord? =
        readableDatabase.query(
            TABLE_OUTGOING,
            null,
            "$COLUMN_REQUEST_ID=?",
            arrayOf(requestId),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            cursor.takeIf(Cursor::moveToFirst)?.toOutgoingRecord()
        }

    /**
     * Changes only status and updated_at. Because request_id is the primary key, at most one row
     * can change, so false means no row has that id.
     */
    fun updateStatus(requestId: String, status: String, now: Long = System.currentTimeMillis()): Boolean {
        val updated = writableDatabase.update(
            TABLE_OUTGOING,
            ContentValues().apply {
                put(COLUMN_STATUS, status)
                put(COLUMN_UPDATED_AT, now)
            },
            "$COLUMN_REQUEST_ID=?",
            arrayOf(requestId)
        )
        return updated == 1
    }

    /**
     * Reads the cursor's current row by column name. A NULL bugle message id comes back as null,
     * and every other column is NOT NULL in the schema.
     */
    private fun Cursor.toOutgoingRecord(): MessagingHostOutgoingRecord =
        MessagingHostOutgoingRecord(
            requestId = getString(getColumnIndexOrThrow(COLUMN_REQUEST_ID)),
            hostPackage = getString(getColumnIndexOrThrow(COLUMN_HOST_PACKAGE)),
            address = getString(getColumnIndexOrThrow(COLUMN_ADDRESS)),
            body = getString(getColumnIndexOrThrow(COLUMN_BODY)),
            telephonyUri = getString(getColumnIndexOrThrow(COLUMN_TELEPHONY_URI)),
            bugleMessageId = getString(getColumnIndexOrThrow(COLUMN_BUGLE_MESSAGE_ID)),
            subscriptionId = getInt(getColumnIndexOrThrow(COLUMN_SUBSCRIPTION_ID)),
            status = getString(getColumnIndexOrThrow(COLUMN_STATUS)),
            createdAt = getLong(getColumnIndexOrThrow(COLUMN_CREATED_AT)),
            updatedAt = getLong(getColumnIndexOrThrow(COLUMN_UPDATED_AT))
        )

    companion object {
        const val DATABASE_NAME = "maihoku_network_sms_outgoing.db"
        const val DATABASE_VERSION = 1
        private const val TABLE_OUTGOING = "outgoing_messages"
        private const val COLUMN_REQUEST_ID = "request_id"
        private const val COLUMN_HOST_PACKAGE = "host_package"
        private const val COLUMN_ADDRESS = "address"
        private const val COLUMN_BODY = "body"
        private const val COLUMN_TELEPHONY_URI = "telephony_uri"
        private const val COLUMN_BUGLE_MESSAGE_ID = "bugle_message_id"
        private const val COLUMN_SUBSCRIPTION_ID = "subscription_id"
        private const val COLUMN_STATUS = "status"
        private const val COLUMN_CREATED_AT = "created_at"
        private const val COLUMN_UPDATED_AT = "updated_at"
        // The whole id must match: 16 to 64 ASCII letters, digits, underscores or hyphens.
        private val REQUEST_ID_PATTERN = Regex("[A-Za-z0-9_-]{16,64}")
    }
}
