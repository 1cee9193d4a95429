package net.mivorio.dev528355.app520497;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Hands all preference setup to PreferencesHelper through the onCreatePreferences hook.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferencesHelper.setUp(this);
    }
}
