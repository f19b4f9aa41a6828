// Stand-in for AOSP Messaging's action that stores a received SMS (the app is not on these
// machines): it writes the row into the Telephony inbox.
package com.android.messaging.datamodel.action;

import android.content.ContentValues;
import android.net.Uri;
import com.android.messaging.datamodel.DataModel;

public class ReceiveSmsMessageAction extends Action {
    private final ContentValues values;

    public ReceiveSmsMessageAction(ContentValues values) {
        this.values = values;
    }

    @Override
    protected Object executeAction() {
        return DataModel.get().getContext().getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
    }
}
