// Stand-in for AOSP Messaging's compose bar (the app is not on these machines): a vertical
// column holding the editor row; sending stores the message and hands it to the carrier.
package com.android.messaging.ui.conversation;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.android.messaging.datamodel.action.InsertNewMessageAction;

public class ComposeMessageView extends LinearLayout {
    public interface Host {
        int getConversationSelfSubId();
        String getRecipient();
    }

    private final EditText mComposeEditText;
    private final Host mHost;

    public ComposeMessageView(Context context, Host host) {
        super(context);
        setOrientation(VERTICAL);
        mHost = host;
        mComposeEditText = new EditText(context);
        LinearLayout row = new LinearLayout(context);
        row.addView(mComposeEditText);
        addView(row);
    }

    public EditText getComposeEditText() {
        return mComposeEditText;
    }

    protected void sendMessageInternal(boolean checkMessageSize) {
        InsertNewMessageAction.insertNewMessage(mHost.getConversationSelfSubId(), mHost.getRecipient(),
                mComposeEditText.getText().toString());
        mComposeEditText.setText("");
    }
}
