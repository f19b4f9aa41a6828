// Stand-in for AOSP Messaging's settings screen (the app is not on these machines): an activity
// that shows the app's settings fragment, a PreferenceFragmentCompat on its "bugle" preferences.
package com.android.messaging.ui.appsettings;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

public class ApplicationSettingsActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ApplicationSettingsFragment())
                    .commit();
        }
    }

    public static class ApplicationSettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setSharedPreferencesName("bugle");
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(requireContext()));
        }
    }
}
