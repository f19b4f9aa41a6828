// Stand-in for AOSP Messaging's database queries (the app is not on these machines).
package com.android.messaging.datamodel;

import android.net.Uri;
import com.android.messaging.datamodel.data.MessageData;

public class BugleDatabaseOperations {
    public static MessageData readMessageData(DatabaseWrapper database, Uri smsUri) {
        return database.findBySmsUri(smsUri);
    }
}
