// Stand-in for AOSP Messaging's own message database (the app is not on these machines): the
// app's messages in memory.
package com.android.messaging.datamodel;

import android.net.Uri;
import com.android.messaging.datamodel.data.MessageData;
import java.util.ArrayList;
import java.util.List;

/**
 * Messages are kept only in this list and are lost with the process, unlike the real class, which
 * wraps a SQLite database.
 */
public class DatabaseWrapper {
    private final List<MessageData> messages = new ArrayList<>();

    public synchronized MessageData add(String recipient, String text, Uri smsUri) {
        MessageData message = new MessageData(String.valueOf(messages.size() + 1), recipient, text, smsUri);
        messages.add(message);
        return message;
    }

    public synchronized MessageData find(String messageId) {
        for (MessageData message : messages) {
            if (message.getMessageId().equals(messageId)) return message;
        }
        return null;
    }

    public synchronized MessageData findBySmsUri(Uri smsUri) {
        for (MessageData message : messages) {
            if (smsUri.equals(message.getSmsMessageUri())) return message;
        }
        return null;
    }

    public synchronized List<MessageData> pending() {
        List<MessageData> pending = new ArrayList<>();
        for (MessageData message : messages) {
            if (message.getStatus() == MessageData.STATUS_OUTGOING_YET_TO_SEND) pending.add(message);
        }
        return pending;
    }
}
