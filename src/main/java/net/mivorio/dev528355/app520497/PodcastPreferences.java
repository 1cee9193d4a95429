/*
 * A single static reader of the stored player type.
 */
package net.mivorio.dev528355.app520497;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings, read from the app's default SharedPreferences (the settings screen writes them). */
public class PodcastPreferences {

    public static final String KEY_PLAYER_TYPE = "player_type";

    /** The player type the settings name, STREAM by default. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant; the STREAM name is used only when the key is absent.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
