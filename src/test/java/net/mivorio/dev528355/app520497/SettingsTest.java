/*
 * Opens the settings screen from a Website screen's options menu and checks that a preference
 * change is kept. The options menu is filled into an empty menu, its settings item is selected,
 * and the recorded intent is used to build SettingsActivity. The cache checkbox in the preferences
 * fragment starts checked, is clicked, and CacheSettings is initialised again before checking that
 * caching now reads as disabled.
 */
package net.mivorio.dev528355.app520497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.CheckBoxPreference;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsOpenFromTheMenuAndKeepAChange() {
        MivorioActivity screen = Robolectric.buildActivity(Website802873.class).setup().get();
        // The popup menu serves only as an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(menu);
        MenuItem settings = menu.findItem(R.id.menu_settings);
        assertTrue(screen.onOptionsItemSelected(settings));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        MivorioPreferencesFragment fragment = (MivorioPreferencesFragment)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference cache = (CheckBoxPreference) fragment.findPreference(CacheSettings.KEY_ENABLED);
        assertTrue(cache.isChecked());
        cache.performClick();
        // Initialised after the click so isEnabled reflects what the click stored.
        CacheSettings.init(activity);
        assertFalse(CacheSettings.isEnabled());
    }
}
