package net.mivorio.dev528355.app520497;

/**
 * The kind of player AudioService plays with, chosen in the settings ("player_type"). The
 * constants match R.array.pref_player_type_values; the ordinal travels in the PLAYER_TYPE extra.
 */
public enum PlayerType {
    /** MediaPlayer, playing assets from their file descriptor and remote tracks from their URL. */
    STREAM
}
