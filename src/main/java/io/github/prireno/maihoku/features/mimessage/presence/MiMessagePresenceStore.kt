package io.github.prireno.maihoku.features.mimessage.presence

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLite cache of phone-to-MID associations and of the last Presence of each MID. A Presence
 * stays valid for [TTL_MS] after it arrives.
 */
internal class MiMessagePresenceStore(
    context: Context,
) : SQLiteOpenHelper(context.applicationContext, "maihoku_mx_presence.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE contacts (phone_key TEXT PRIMARY KEY NOT NULL, phone_number TEXT NOT NULL, mid TEXT NOT NULL)")
        db.execSQL("CREATE INDEX index_contacts_mid ON contacts(mid)")
        db.execSQL(
            "CREATE TABLE presence (mid TEXT PRIMARY KEY NOT NULL, status TEXT NOT NULL, capabilities INTEGER NOT NULL, " +
                "updated_at INTEGER NOT NULL, expires_at INTEGER NOT NULL)",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        error("Unsupported Mi Message presence database upgrade: $oldVersion -> $newVersion")
    }

    fun saveContact(phoneNumber: String, mid: String) {
        val key = requireNotNull(MiMessagePresencePolicy.normalizePhoneNumber(phoneNumber)) { "Invalid phone number" }
        val values = ContentValues().apply {
            put("phone_key", key)
            put("phone_number", phoneNumber)
            put("mid", mid)
        }
        writableDatabase.insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun findMidByPhoneKey(phoneKey: String): String? = single("SELECT mid FROM contacts WHERE phone_key = ?", phoneKey)

    fun findPhoneNumber(phoneKey: String): String? = single("SELECT phone_number FROM contacts WHERE phone_key = ?", phoneKey)

    fun findPhoneNumbers(mid: String): List<String> =
        readableDatabase.rawQuery("SELECT phone_number FROM contacts WHERE mid = ?", arrayOf(mid)).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
        }

    /** The record while it is valid at [now]; null once expired or when there is none. */
    fun getPresence(mid: String, now: Long = System.currentTimeMillis()): MiMessagePresenceCacheRecord? =
        readableDatabase.rawQuery(
            "SELECT status, capabilities, updated_at, expires_at FROM presence WHERE mid = ? AND expires_at > ?",
            arrayOf(mid, now.toString()),
        ).use { cursor ->
            if (!cursor.moveToFirst()) null
            else MiMessagePresenceCacheRecord(mid, cursor.getString(0), cursor.getLong(1), cursor.getLong(2), cursor.getLong(3))
        }

    fun hasPresenceRecord(mid: String): Boolean = single("SELECT mid FROM presence WHERE mid = ?", mid) != null

    /** Returns whether the status or capabilities differ from the stored record. */
    fun updatePresence(mid: String, status: String, capabilities: Long, now: Long): Boolean {
        val previous = readableDatabase.rawQuery("SELECT status, capabilities FROM presence WHERE mid = ?", arrayOf(mid)).use {
            if (it.moveToFirst()) it.getString(0) to it.getLong(1) else null
        }
        val values = ContentValues().apply {
            put("mid", mid)
            put("status", status)
            put("capabilities", capabilities)
            put("updated_at", now)
            put("expires_at", now + TTL_MS)
        }
        writableDatabase.insertWithOnConflict("presence", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return previous != (status to capabilities)
    }

    /** MIDs whose record has expired at [now]; the records stay until deletePresence. */
    fun expireDue(now: Long): List<String> =
        readableDatabase.rawQuery("SELECT mid FROM presence WHERE expires_at <= ?", arrayOf(now.toString())).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
        }

    fun deletePresence(mid: String) {
        writableDatabase.delete("presence", "mid = ?", arrayOf(mid))
    }

    private fun single(sql: String, argument: String): String? =
        readableDatabase.rawQuery(sql, arrayOf(argument)).use { if (it.moveToFirst()) it.getString(0) else null }

    companion object {
        const val TTL_MS = 60_000L
    }
}
