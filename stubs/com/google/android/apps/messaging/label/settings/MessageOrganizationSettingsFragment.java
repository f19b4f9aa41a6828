// Stand-in for Google Messages' "Message organization" settings fragment and its peer (the app is
// not on these machines): a Fragment that holds the PreferenceFragmentCompat showing its screen,
// whose preferences it creates (the OTP deletion switch) and whose screen it gets and sets.
package com.google.android.apps.messaging.label.settings;

import android.os.Bundle;
import android.os.Trace;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

public class MessageOrganizationSettingsFragment extends Fragment {
    private final Preferences preferences = new Preferences();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(requireContext());
        view.setId(View.generateViewId());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getChildFragmentManager().beginTransaction().replace(view.getId(), preferences).commitNow();
    }

    public void createPreferences(Bundle savedInstanceState, String rootKey) {
        String trace = "MessageOrganizationSettingsFragmentPeer:toggleOtpDeletionEnabled";
        PreferenceScreen screen = preferences.getPreferenceManager().createPreferenceScreen(requireContext());
        SwitchPreference otpDeletion = new SwitchPreference(requireContext());
        otpDeletion.setKey("otp_deletion_enabled");
        otpDeletion.setTitle("Delete one-time passwords after 24 hours");
        otpDeletion.setOnPreferenceChangeListener((preference, enabled) -> {
            Trace.beginSection(trace);
            Trace.endSection();
            return true;
        });
        screen.addPreference(otpDeletion);
        setPreferenceScreen(screen);
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferences.getPreferenceScreen();
    }

    public void setPreferenceScreen(PreferenceScreen screen) {
        preferences.setPreferenceScreen(screen);
    }

    /** The PreferenceFragmentCompat that shows the peer's screen. */
    public static class Preferences extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            ((MessageOrganizationSettingsFragment) getParentFragment()).createPreferences(savedInstanceState, rootKey);
        }
    }
}
