// Stand-in for AOSP Messaging's conversation screen (the app is not on these machines): it holds
// the compose bar and learns the conversation's participants once they are loaded.
package com.android.messaging.ui.conversation;

import android.content.Context;
import com.android.messaging.datamodel.data.ConversationData;

public class ConversationFragment {
    public static class Binding {
        private ConversationData data;

        public ConversationData getData() {
            return data;
        }
    }

    private final Context activity;
    private final ComposeMessageView mComposeMessageView;
    private final Binding mBinding = new Binding();

    public ConversationFragment(Context activity, ComposeMessageView composeMessageView) {
        this.activity = activity;
        this.mComposeMessageView = composeMessageView;
    }

    public Context getActivity() {
        return activity;
    }

    public void onConversationParticipantDataLoaded(ConversationData data) {
        mBinding.data = data;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
