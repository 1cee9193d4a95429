/*
 * Holds the five text tags of one audio file as immutable fields, filled once by from() out of a
 * retriever that already has its data source set.
 */
package net.mivorio.dev528355.app520497;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one audio file, as its MediaMetadataRetriever reads them; a tag the file lacks is
 * null.
 */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    public TrackInfo(String title, String artist, String album, String year, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    /** Reads the tags from a retriever whose data source is set. */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        // Each tag is read with its own extractMetadata call, and the results go in the
        // constructor's order. The retriever is not released here, so the caller still owns it and
        // must release it afterwards.
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
    }
}
