// Stand-in for Google Messages' own database, bugle_db (the app is not on these machines): its
// conversations, each with its participants and their normalized destinations.
package com.google.android.apps.messaging.shared.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BugleDatabase extends SQLiteOpenHelper {
    public BugleDatabase(Context context) {
        super(context, "bugle_db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE conversations (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        db.execSQL("CREATE TABLE participants (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " normalized_destination TEXT UNIQUE)");
        db.execSQL("CREATE TABLE conversation_to_participants (conversation_id INTEGER, participant_id INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The one-to-one conversation with [destination], created when there is none. */
    public long conversationWith(String destination) {
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor rows = db.rawQuery("SELECT cp.conversation_id FROM conversation_to_participants cp"
                + " JOIN participants p ON p._id = cp.participant_id WHERE p.normalized_destination = ?",
                new String[] {destination})) {
            if (rows.moveToFirst()) return rows.getLong(0);
        }
        ContentValues participant = new ContentValues();
        participant.put("normalized_destination", destination);
        long participantId = db.insertOrThrow("participants", null, participant);
        long conversationId = db.insertOrThrow("conversations", "_id", new ContentValues());
        ContentValues link = new ContentValues();
        link.put("conversation_id", conversationId);
        link.put("participant_id", participantId);
        db.insertOrThrow("conversation_to_participants", null, link);
        return conversationId;
    }

    /** The participant's destination of conversation [id], or null when there is no such one. */
    public String destinationOf(long id) {
        try (Cursor rows = getReadableDatabase().rawQuery("SELECT p.normalized_destination"
                + " FROM conversation_to_participants cp JOIN participants p ON p._id = cp.participant_id"
                + " WHERE cp.conversation_id = ?", new String[] {String.valueOf(id)})) {
            return rows.moveToFirst() ? rows.getString(0) : null;
        }
    }
}
