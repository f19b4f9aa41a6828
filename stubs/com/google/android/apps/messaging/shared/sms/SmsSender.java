// Stand-in for Google Messages' SMS transport (the app is not on these machines; its own classes
// carry obfuscated names): it hands a message whose row the app already wrote to the carrier
// through SmsManager, with the app's sent callback.
package com.google.android.apps.messaging.shared.sms;

import android.app.PendingIntent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Log;
import com.google.android.apps.messaging.shared.datamodel.data.datatypes.MessageIdType;

public class SmsSender {
    private static final String TAG = "BugleSms";

    /** The recipient as the app keeps it. */
    public static class Recipient {
        private final String destination;

        public Recipient(String destination) {
            this.destination = destination;
        }

        public String normalized() {
            if (destination == null) Log.w(TAG, "getNormalizedDestination: none");
            return destination == null ? null : destination.replace(" ", "");
        }
    }

    private final PendingIntent sentIntent;

    public SmsSender(PendingIntent sentIntent) {
        this.sentIntent = sentIntent;
    }

    public void send(Recipient recipient, String body, Uri messageUri, int subId, String selfNumber,
            boolean requireDeliveryReport, MessageIdType messageId, long timestamp) {
        Log.i(TAG, "sending message. destination: (redacted)");
        SmsManager.getSmsManagerForSubscriptionId(subId).sendTextMessage(recipient.normalized(), null, body, sentIntent, null);
        Log.i(TAG, "SMS sent to the carrier");
    }
}
