// Stand-in for Google Messages' main settings fragment (the app is not on these machines; its
// own classes carry obfuscated names): a PreferenceFragmentCompat with the notification sound
// row, which opens the system's ringtone picker.
package com.google.android.apps.messaging.settings;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

public class GeneralSettingsFragment extends PreferenceFragmentCompat {
    private static final String SOUND_KEY = "notification_sound";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
        Preference sound = new Preference(requireContext());
        sound.setKey(SOUND_KEY);
        sound.setTitle("Notification sound");
        screen.addPreference(sound);
        setPreferenceScreen(screen);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if (!SOUND_KEY.equals(preference.getKey())) return super.onPreferenceTreeClick(preference);
        startActivity(new Intent("android.intent.action.RINGTONE_PICKER")
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION));
        return true;
    }
}
