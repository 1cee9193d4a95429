/*
 * Holds one immutable status snapshot read from a stream server, with the six counters as public
 * final ints and the song title behind a getter. The only normalising step is turning a null title
 * into "".
 */
package net.mivorio.dev528355.app520497;

/**
 * What a live stream server reports about its stream (the seven fields of a SHOUTcast status
 * page, see StreamInfoTask). empty() is the one "nothing found" result; screens compare it by
 * identity.
 */
public class LoadResult {

    /**
     * The shared instance that empty() returns. Screens compare results by identity, so a new
     * LoadResult built with the same zeros and "" does not count as empty.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    /** Listeners connected now. */
    public final int currentListeners;
    /** 1 while a source feeds the stream (online), 0 when it is offline. */
    public final int online;
    /** Most listeners connected at once since the server started. */
    public final int peakListeners;
    /** Listener slots the server allows. */
    public final int maxListeners;
    /** Distinct listener addresses among the current ones. */
    public final int uniqueListeners;
    /** Stream bitrate in kbps. */
    public final int bitrate;
    private final String songTitle;

    public LoadResult(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Storing a null title as "" means getSongTitle() never returns null, so callers can use
        // the title without a null check.
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    /** The "nothing found" result. */
    public static LoadResult empty() {
        return EMPTY;
    }

    /** The title of the song playing now; "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
