package net.mivorio.dev528355.app520497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MivorioActivity: the common menu's navigation and the ad decision. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    /** A screen whose common menu names the launcher, itself and a screen that is not built in. */
    public static class Screen extends MainActivity {
        @Override
        public String[] getActivityClasses() {
            return new String[] {"MainActivity", Screen.class.getName(),
                    "net.mivorio.dev528355.app520497.Audio999999"};
        }
    }

    @Test
    public void commonMenuOpensTheOtherScreens() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Menu menu = new PopupMenu(screen, new View(screen)).getMenu();
        assertTrue(screen.createOptionsMenu(screen.getMenuInflater(), menu));

        Menu screens = menu.getItem(0).getSubMenu();
        assertEquals(screen.getString(R.string.menu_screens), menu.getItem(0).getTitle().toString());
        // the screen itself is left out
        assertEquals(2, screens.size());
        assertEquals("MainActivity", screens.getItem(0).getTitle().toString());

        assertTrue(screen.onOptionsItemSelected(screens.getItem(0)));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        MenuItem missing = screens.getItem(1);
        assertEquals("Audio999999", missing.getTitle().toString());
        assertFalse(screen.onOptionsItemSelected(missing));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void adPolicyAllowsAdsOnlyForAScreenBuiltWithAnAdType() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        MivorioActivity.AdPolicy policy = new MivorioActivity.AdPolicy();
        assertFalse(policy.isAllowed(screen, "none"));
        assertFalse(policy.isAllowed(screen, "NONE"));
        assertFalse(policy.isAllowed(screen, ""));
        assertFalse(policy.isAllowed(screen, null));
        assertFalse(policy.isAllowed(null, "banner"));
        assertTrue(policy.isAllowed(screen, "banner"));
    }
}
