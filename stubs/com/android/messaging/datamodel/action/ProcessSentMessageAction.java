// Stand-in for AOSP Messaging's action that records a send result (the app is not on these
// machines): it marks the app's message sent or failed.
package com.android.messaging.datamodel.action;

import android.net.Uri;
import com.android.messaging.datamodel.DataModel;
import com.android.messaging.datamodel.data.MessageData;

public class ProcessSentMessageAction extends Action {
    @Override
    protected Object executeAction() {
        return null;
    }

    public static void processResult(String messageId, Uri updatedMessageUri, int status, int rawStatus,
            boolean sentByPlatform, Action processingAction, int subId, int resultCode, int errorCode) {
        MessageData message = DataModel.get().getDatabase().find(messageId);
        if (message != null) {
            message.setStatus(status == 0 ? MessageData.STATUS_OUTGOING_COMPLETE : MessageData.STATUS_OUTGOING_FAILED);
        }
    }
}
