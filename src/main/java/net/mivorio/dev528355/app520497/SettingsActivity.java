/*
 * An activity whose only content is the preferences fragment, placed in the root content view.
 */
package net.mivorio.dev528355.app520497;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** Hosts the settings screen, MivorioPreferencesFragment; opened from the common options menu. */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, when the fragment manager restores the existing fragment;
        // replacing it again would discard that one for a fresh copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MivorioPreferencesFragment()).commit();
    }
}
