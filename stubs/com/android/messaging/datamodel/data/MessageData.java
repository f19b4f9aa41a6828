// Stand-in for AOSP Messaging's message record (the app is not on these machines).
package com.android.messaging.datamodel.data;

import android.net.Uri;

public class MessageData {
    public static final int STATUS_OUTGOING_COMPLETE = 1;
    public static final int STATUS_OUTGOING_YET_TO_SEND = 4;
    public static final int STATUS_OUTGOING_FAILED = 8;

    private final String messageId;
    private final String recipient;
    private final String text;
    private final Uri smsMessageUri;
    private volatile int status = STATUS_OUTGOING_YET_TO_SEND;

    public MessageData(String messageId, String recipient, String text, Uri smsMessageUri) {
        this.messageId = messageId;
        this.recipient = recipient;
        this.text = text;
        this.smsMessageUri = smsMessageUri;
    }

    public String getMessageId() { return messageId; }

    public String getRecipient() { return recipient; }

    public String getText() { return text; }

    public Uri getSmsMessageUri() { return smsMessageUri; }

    public int getStatus() { return status; }

    public void setStatus(int status) { this.status = status; }
}
