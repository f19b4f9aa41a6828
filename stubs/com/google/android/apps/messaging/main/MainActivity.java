// Stand-in for Google Messages' main screen (the app is not on these machines): an Activity that
// shows the conversation its intent names.
package com.google.android.apps.messaging.main;

import android.app.Activity;
import android.content.Intent;

public class MainActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
