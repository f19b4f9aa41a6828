// Stand-in for AOSP Messaging's pending-message pass (the app is not on these machines): it
// hands every pending outgoing message to the carrier through SmsManager.
package com.android.messaging.datamodel.action;

import android.telephony.SmsManager;
import com.android.messaging.datamodel.DataModel;
import com.android.messaging.datamodel.data.MessageData;

public class ProcessPendingMessagesAction {
    public static void scheduleProcessPendingMessagesAction(boolean failed, Action processingAction) {
        for (MessageData message : DataModel.get().getDatabase().pending()) {
            SmsManager.getDefault().sendTextMessage(message.getRecipient(), null, message.getText(), null, null);
            message.setStatus(MessageData.STATUS_OUTGOING_COMPLETE);
        }
    }
}
