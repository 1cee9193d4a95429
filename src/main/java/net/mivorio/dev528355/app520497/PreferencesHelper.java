/*
 * One static call that loads the preference XML into a given fragment; the private constructor
 * keeps it uninstantiable.
 */
package net.mivorio.dev528355.app520497;

/** Fills the settings screen from res/xml/preferences.xml (kept in the default shared preferences). */
final class PreferencesHelper {

    private PreferencesHelper() {
    }

    /** Adds the app's settings to the fragment. */
    static void setUp(MivorioPreferencesFragment fragment) {
        fragment.addPreferencesFromResource(R.xml.preferences);
    }
}
