/*
 * Value object for a playlist track, passed between components as a Parcelable. Type classifies
 * the track and drives isAsset and isCacheable. matches and areSame compare tracks by type and uri
 * only, and writeToParcel and CREATOR must keep the same field order.
 */
package net.mivorio.dev528355.app520497;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset (uri relative to the playlist's folder), a remote file or a
 * live stream (uri is the URL).
 */
public class AudioItem implements Parcelable {

    /** The kinds of track; {@link #fromId} reads the ids used in the track_types arrays. */
    public enum Type {
        ASSET("asset"), REMOTE_FILE("remote"), LIVE_STREAM("stream");

        public final String id;

        Type(String id) {
            this.id = id;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Unknown or missing ids are assets, the plainest kind. */
        public static Type fromId(String id) {
            for (Type type : values())
                if (type.id.equalsIgnoreCase(id == null ? "" : id.trim()))
                    return type;
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String description;
    public String uri;
    public Type type;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes ASSET, so writeToParcel's type.name() has a value unless type is
        // later set to null.
        this.type = type == null ? Type.ASSET : type;
    }

    /** The shared "no track" item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Remote files and streams come over the network and can be cached; assets cannot. */
    public boolean isCacheable() {
        return type != Type.ASSET;
    }

    /** Whether the uri is a web address (something to share or open). */
    public boolean hasUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same track: same kind and same uri. */
    public boolean matches(AudioItem other) {
        // Title, description, album, artist and year are ignored. Two null uris of the same type
        // match.
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and a non-null are not, in either order, since
        // matches(null) is false.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match createFromParcel exactly: uri, title, description, type name,
        // album, artist, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the three readString calls yield uri,
            // title and description in that order. valueOf throws for a name that is not a Type
            // constant.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
