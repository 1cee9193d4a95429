package net.mivorio.dev528355.app520497;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Hands all preference setup to PreferencesHelper through the a() hook.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
        PreferencesHelper.setUp(this);
    }
}
