package net.mivorio.dev528355.app520497;

import android.os.Handler;
import android.os.Looper;

/**
 * The playlists the PlaylistManagers load and expand reach the running player through the two
 * static entry points below. They run on a manager's worker thread and hand the playlist on to
 * the {@link PlaylistListener} the running service registers (on the main thread); with no
 * service running they do nothing.
 */
public class AudioService {

    /** Implemented by the running service: take a new copy of a playlist it may be playing. */
    interface PlaylistListener {
        void onPlaylistLoaded(Playlist playlist);

        void onPlaylistExpanded(Playlist playlist);
    }

    /** Set by the running service (onCreate) and cleared when it goes (onDestroy). */
    static volatile PlaylistListener playlistListener;

    public static void onPlaylistLoaded(final Playlist playlist) {
        final PlaylistListener listener = playlistListener;
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onPlaylistLoaded(playlist);
                }
            });
    }

    public static void onPlaylistExpanded(final Playlist playlist) {
        final PlaylistListener listener = playlistListener;
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onPlaylistExpanded(playlist);
                }
            });
    }
}
