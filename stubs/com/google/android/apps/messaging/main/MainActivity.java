// Stand-in for Google Messages' main screen (the app is not on these machines): an Activity that
// shows the conversation its intent names, by its id in bugle_db ("conversation_id") or by an
// smsto: number, with the compose field below it.
package com.google.android.apps.messaging.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.google.android.apps.messaging.shared.datamodel.BugleDatabase;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        EditText compose = new EditText(this);
        compose.setId(getResources().getIdentifier("compose_message_text", "id", getPackageName()));
        screen.addView(compose);
        setContentView(screen);
        showConversation(getIntent());
    }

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
        showConversation(intent);
    }

    private void showConversation(Intent intent) {
        String id = intent.getStringExtra("conversation_id");
        Uri data = intent.getData();
        try (BugleDatabase database = new BugleDatabase(this)) {
            if (id != null) {
                setTitle(database.destinationOf(Long.parseLong(id)));
            } else if (data != null && "smsto".equals(data.getScheme())) {
                database.conversationWith(data.getSchemeSpecificPart());
                setTitle(data.getSchemeSpecificPart());
            }
        }
    }
}
