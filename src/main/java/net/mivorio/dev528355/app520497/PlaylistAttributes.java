package net.mivorio.dev528355.app520497;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The attributes a playlist carries besides its tracks. Playlist and its PlaylistExpander both
 * hold them: a PlaylistManager copies them from the collapsed playlist to the expander, build()
 * hands them all on to the new playlist, and PlaylistLoader saves and loads them with the tracks.
 */
class PlaylistAttributes {
    public String id;
    /** The owning screen's class name. */
    public String name;
    /** The asset folder that asset track uris are relative to; null or empty means the root. */
    public String folder;
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    public Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;

    public String title, description, author, artwork, imageUrl, album, artist, genre;

    /** The attribute fields (instance fields of this class). */
    static Field[] fields() {
        Field[] all = PlaylistAttributes.class.getDeclaredFields();
        java.util.List<Field> fields = new java.util.ArrayList<>();
        for (Field f : all)
            if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic())
                fields.add(f);
        return fields.toArray(new Field[0]);
    }

    /** Copies every attribute from another holder. */
    void copyAttributes(PlaylistAttributes from) {
        try {
            for (Field f : fields())
                f.set(this, f.get(from));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
