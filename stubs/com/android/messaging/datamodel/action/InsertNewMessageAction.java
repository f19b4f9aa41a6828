// Stand-in for AOSP Messaging's action that stores an outgoing SMS (the app is not on these
// machines): it writes the Telephony Sent row and the app's own message, then schedules the
// carrier send.
package com.android.messaging.datamodel.action;

import android.content.ContentValues;
import android.net.Uri;
import com.android.messaging.datamodel.DataModel;
import com.android.messaging.datamodel.data.MessageData;

public class InsertNewMessageAction extends Action {
    private static volatile long lastSentTimestamp;
    private final int subId;
    private final String recipient;
    private final String text;

    public InsertNewMessageAction(int subId, String recipient, String text, String subject) {
        this.subId = subId;
        this.recipient = recipient;
        this.text = text;
    }

    public static void insertNewMessage(int subId, String recipient, String text) {
        new InsertNewMessageAction(subId, recipient, text, "").executeAction();
    }

    @Override
    protected Object executeAction() {
        long now = System.currentTimeMillis();
        lastSentTimestamp = now;
        ContentValues values = new ContentValues();
        values.put("address", recipient);
        values.put("body", text);
        values.put("date", now);
        values.put("sub_id", subId);
        Uri row = DataModel.get().getContext().getContentResolver().insert(Uri.parse("content://sms/sent"), values);
        MessageData message = DataModel.get().getDatabase().add(recipient, text, row);
        ProcessPendingMessagesAction.scheduleProcessPendingMessagesAction(false, this);
        return message;
    }

    public static long getLastSentMessageTimestamp() {
        return lastSentTimestamp;
    }
}
