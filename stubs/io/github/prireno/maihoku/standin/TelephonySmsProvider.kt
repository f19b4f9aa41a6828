/*
 * Stand-in for the device's Telephony SMS provider (content://sms), which Robolectric does not
 * have. An in-memory SQLite table with the columns the module writes and reads; the tests register
 * it for the "sms" authority. "inbox", "sent" and "outbox" select rows by their message type.
 */
package io.github.prireno.maihoku.standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class TelephonySmsProvider : ContentProvider() {
    private lateinit var database: SQLiteDatabase

    override fun onCreate(): Boolean {
        database = SQLiteDatabase.create(null)
        database.execSQL(
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, body TEXT, " +
                "date INTEGER, date_sent INTEGER, protocol INTEGER, read INTEGER, seen INTEGER, status INTEGER, " +
                "type INTEGER, reply_path_present INTEGER, service_center TEXT, error_code INTEGER, sub_id INTEGER)",
        )
        return true
    }

    /** The message type a box stands for; null for the whole table or one row. */
    private fun type(uri: Uri): Int? = when (uri.pathSegments.firstOrNull()) {
        "inbox" -> 1
        "sent" -> 2
        "outbox" -> 4
        else -> null
    }

    private fun where(uri: Uri, selection: String?, arguments: Array<out String>?): Pair<String?, Array<String>?> {
        val clauses = listOfNotNull(
            type(uri)?.let { "type = $it" },
            uri.lastPathSegment?.toLongOrNull()?.let { "_id = $it" },
            selection?.let { "($it)" },
        )
        return clauses.joinToString(" AND ").ifEmpty { null } to arguments?.map { it }?.toTypedArray()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, arguments: Array<out String>?, sortOrder: String?): Cursor {
        val (clause, values) = where(uri, selection, arguments)
        return database.query("sms", projection?.map { it }?.toTypedArray(), clause, values, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        type(uri)?.let { row.put("type", it) }
        return ContentUris.withAppendedId(Uri.parse("content://sms"), database.insertOrThrow("sms", null, row))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, arguments: Array<out String>?): Int {
        val (clause, whereValues) = where(uri, selection, arguments)
        return database.update("sms", values, clause, whereValues)
    }

    override fun delete(uri: Uri, selection: String?, arguments: Array<out String>?): Int {
        val (clause, values) = where(uri, selection, arguments)
        return database.delete("sms", clause, values)
    }

    override fun getType(uri: Uri): String = "vnd.android.cursor.dir/sms"
}
