/*
 * A plain holder of a playlist's settings and descriptive strings, all public fields, so it can be
 * copied wholesale by reflection. fields() lists every non-static, non-synthetic field declared on
 * this class, and copyAttributes assigns each one from another instance. Because the list comes
 * from getDeclaredFields, a field added here is copied with no further change, while fields
 * declared in a subclass are not. The copy is shallow: strings and enum constants are shared,
 * which does no harm since both are immutable.
 */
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
    /**
     * These defaults hold only for a new holder; copyAttributes overwrites them with whatever the
     * source has, null included.
     */
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    public Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;

    public String title, description, author, artwork, imageUrl, album, artist, genre;
    /** Further attributes some managers carry over from the collapsed playlist to the expanded one. */
    public String albumArt, annotation, artDims, artResId, artUrl, artworkUrl, attributes;
    public String audioDataUrlPrefix, autoPlay, baseDir, baseDirectory, baseUrl, cacheDir, category;
    public String continuous, copyright, coverArt, creator, currentTrack, defaultAlbum, defaultArtist;
    public String defaultArtwork, defaultGenre, defaultImage, descriptionBase, descriptionSource;
    public String descriptions, descriptionsResId, entries, expandAll, expandPlaylists, expandVideo;
    public String expandYouTube, extra, extras, fe, fileBase, fileExtension, fileListSource, fileNames;
    public String filename, files, filesResId, flags, format, fs, group, handler, htmlDescription;
    public String image, imageDataUrlPrefix, imageName, imageUri, imageUrlPrefix, info, isShoutcast;
    public String lastUpdated, link, listingUrl, mediaDir, metadata, modified, options, path, playMode;
    public String position, prefix, properties, rootDir, rootFolder, rootPath, settings;
    public String shoutcastDescriptionTitleFormat, size, sortOrder, source, sourceDirectory;
    public String sourceName, sourceUrl, subtitle, te, titleBase, titleSource, titles, titlesResId;
    public String trackDescriptions, trackTitles, trackType, trackTypeBase, trackTypeDefault;
    public String trackTypes, trackTypesResId, tracks, ts, type, types, url, userAgent, version;
    public String videoDataUrlPrefix, website, year, zipUrl;

    /** The attribute fields (instance fields of this class). */
    static Field[] fields() {
        // getDeclaredFields returns no fixed order, which does not matter because each field is
        // copied on its own.
        Field[] all = PlaylistAttributes.class.getDeclaredFields();
        java.util.List<Field> fields = new java.util.ArrayList<>();
        for (Field f : all)
            if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic())
                fields.add(f);
        return fields.toArray(new Field[0]);
    }

    /** Copies every attribute from another holder. */
    void copyAttributes(PlaylistAttributes from) {
        // A null source makes the first f.get throw NullPointerException, which is not caught
        // here.
        try {
            for (Field f : fields())
                f.set(this, f.get(from));
        } catch (IllegalAccessException e) {
            // IllegalAccessException is not expected since every field is public; it is rethrown
            // unchecked so callers need no handler.
            throw new IllegalStateException(e);
        }
    }
}
