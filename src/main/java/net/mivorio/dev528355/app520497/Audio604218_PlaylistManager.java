/*
 * Runs playlist load, expand and save jobs one at a time on a background worker and reports each
 * outcome to the rest of the app through local broadcasts. A load reads a playlist file, accepts
 * it only if it is fresh enough, and publishes it as the shared current playlist. An expand reads
 * string arrays from app resources into the current playlist and can save the result afterwards. A
 * save writes the current playlist to a named file. Every step is written to private preferences
 * as a status, which the static queries read. A cancel request is handled as it arrives, not
 * queued behind running work.
 */
package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Work arrives as intents, and the base class runs onHandleIntent for each one in turn on a single
 * worker thread. onStartCommand runs on the main thread, so it can cancel work while the worker is
 * still busy.
 */
public class Audio604218_PlaylistManager extends IntentService {

    /**
     * Command actions and broadcast actions all start with the string returned by getActionPrefix,
     * so a receiver can match them by that prefix. The extra keys below use a different prefix and
     * are not covered by it.
     */
    private static final String ACTION_LOAD =
                                              "net.mivorio.dev528355.app520497.Audio604218" +
                                              ".PlaylistManager" +
                                              ".action.LOAD";
    private static final String ACTION_EXPAND =
                                                "net.mivorio.dev528355.app520497.Audio604218" +
                                                ".PlaylistManager" +
                                                ".action.EXPAND";
    private static final String ACTION_SAVE =
                                              "net.mivorio.dev528355.app520497.Audio604218" +
                                              ".PlaylistManager" +
                                              ".action.SAVE";
    private static final String ACTION_CANCEL =
                                                "net.mivorio.dev528355.app520497.Audio604218" +
                                                ".PlaylistManager" +
                                                ".action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED =
                                                         "net.mivorio.dev528355.app520497.Audio604218" +
                                                         ".PlaylistManager" +
                                                         ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
                                                             "net.mivorio.dev528355.app520497.Audio604218" +
                                                             ".PlaylistManager" +
                                                             ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
                                                           "net.mivorio.dev528355.app520497.Audio604218" +
                                                           ".PlaylistManager" +
                                                           ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
                                                        "net.mivorio.dev528355.app520497.Audio604218" +
                                                        ".PlaylistManager" +
                                                        ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
                                               "net.mivorio.dev528355.app520497.Audio604218" +
                                               ".PlaylistManager" +
                                               ".broadcast.ERROR";
    private static final String PLAYLIST_ID_KEY =
                                                  "net.mivorio.dev528355.app520497.PlaylistManager" +
                                                  ".extra.PLAYLIST_ID";
    private static final String FILENAME_KEY =
                                               "net.mivorio.dev528355.app520497.PlaylistManager" +
                                               ".extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_KEY =
                                                        "net.mivorio.dev528355.app520497.PlaylistManager" +
                                                        ".extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_KEY =
                                                           "net.mivorio.dev528355.app520497.PlaylistManager" +
                                                           ".extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_KEY =
                                             "net.mivorio.dev528355.app520497.PlaylistManager" +
                                             ".extra.STATUS";
    /**
     * Name of the preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PLAYLIST_PREFS_NAME =
                                                      "net.mivorio.dev528355.app520497" +
                                                      ".Audio604218.PlaylistManager";

    /**
     * Static, so one current playlist is shared by every instance and by callers of getPlaylist
     * and setPlaylist, and it stays set after the service is destroyed.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The loader is used both to load and to save. It is volatile because the main thread reads it
     * to cancel while the worker thread replaces it.
     */
    private volatile net.mivorio.dev528355.app520497.Playlist.PlaylistLoader loader;
    private volatile net.mivorio.dev528355.app520497.Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel request and read on the worker thread between steps.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status, used for the STATUS extra of outgoing broadcasts;
     * setStatus keeps it in step with the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Gets the current playlist status
     * 
     * @param ctx Context to use to get playlist status
     * @return The current playlist status
     */

    static PlaylistStatus getStatus(ContextWrapper ctx) {
        // Reads the persisted status rather than the field, so this works from any component even
        // when no service instance exists. It falls back to UNKNOWN if the preferences or the key
        // are absent.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Puts a max age of 0, which loadPlaylist treats as no age limit, so a playlist from this
     * intent is accepted however old it is. An intent without that extra defaults to one day
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604218_PlaylistManager.class);
        intent.putExtra(FILENAME_KEY, filename);
        intent.putExtra(MAX_AGE_MILLISECS_KEY, 0L);
        return intent;
    }

    /**
     * Determines whether or not the playlist service is expanding a playlist
     * 
     * @param ctx Context to use
     * @return True if the service is expanding a playlist
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether or not the playlist service is loading or expanding a playlist
     * 
     * @param ctx Context to use
     * @return True if the service is loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus currentStatus = getStatus(ctx);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Determines whether or not the playlist service is saving or expanding a playlist
     * 
     * @param ctx Context to use
     * @return True if the service is saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus currentStatus = getStatus(ctx);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Returned value equals the common start of every action string above, up to and including the
     * final dot.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev528355.app520497.Audio604218.PlaylistManager.";
    }

    public Audio604218_PlaylistManager() {
        super("Audio604218_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so it is not cut off when the service stops, while a
        // pending or running load is marked cancelled. An expand is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = net.mivorio.dev528355.app520497.Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets a status before doing any work, so the static queries report LOADING,
        // EXPANDING or SAVING while the job runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_KEY);
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_KEY,
                        86400000L);
                // A null or empty filename skips loading altogether and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation can show up through the service flag, the loader or the
                    // expander, so all three are checked before any result is reported. A
                    // cancelled load broadcasts an error even if a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // Reached when loadPlaylist returned null without a cancel. The
                            // broadcast carries the status it set, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so the receiver can tell why.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        // Overrides whatever status loadPlaylist left, so observers see the cancel
                        // rather than a load result.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the shared current playlist; without one, only
                // ERROR_EXPANDING with no filename or id is broadcast.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing and is passed as is
                    // to getStringArray.
                    final int filesResId = intent.getIntExtra(
                                                    "net.mivorio.dev528355.app520497.PlaylistManager"
                                                                    + ".extra.FILES_RES_ID",
                                                    0);
                    final int titlesResId = intent.getIntExtra(
                                                    "net.mivorio.dev528355.app520497.PlaylistManager"
                                                                    + ".extra.TITLES_RES_ID",
                                                    0);
                    final int descriptionsResId = intent.getIntExtra(
                                                    "net.mivorio.dev528355.app520497.PlaylistManager"
                                                                    + ".extra.DESCRIPTIONS_RES_ID",
                                                    0);
                    final int trackTypesResId = intent.getIntExtra(
                                                    "net.mivorio.dev528355.app520497.PlaylistManager"
                                                                    + ".extra.TRACK_TYPES_RES_ID",
                                                    0);
                    final String filename = intent.getStringExtra(FILENAME_KEY);
                    // Saving follows only when the extra is true and the filename is not the empty
                    // string. A null filename still passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                                                    && intent.getBooleanExtra(
                                                                        SAVE_AFTER_EXPANDING_KEY,
                                                                        false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion began is reported without creating an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new net.mivorio.dev528355.app520497.Playlist.PlaylistExpander(playlist.id,
                                    playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander copies its four expand options from the playlist
                                // being expanded.
                                expander.expandAll = playlist.expandAll;
                                expander.expandPlaylists = playlist.expandPlaylists;
                                expander.expandVideo = playlist.expandVideo;
                                expander.expandYouTube = playlist.expandYouTube;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked before the result, because a cancelled expander may still have built
                    // a playlist that must not be published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the broadcast replaces the shared
                        // current playlist with the expanded one, so a later save writes the
                        // expanded version.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this intent is handled, not when it was
                // sent.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME_KEY);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handling cancel here, on the main thread, lets it take effect while the worker is still
        // busy with an earlier intent; queued, it would wait until that work ended. The cancel
        // intent is still passed to the base class.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = net.mivorio.dev528355.app520497.Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, so onDestroy runs and cancels pending or running work that
            // is not a save.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the loaded playlist only if the loader neither failed nor was cancelled and the file
     * is fresh enough; every other path returns null and leaves a status that explains why. A
     * cancelled loader that did not fail leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        loader = new net.mivorio.dev528355.app520497.Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The current time is taken before loading, so the file's age does not include the
                // time spent reading it.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.timestamp;
                    // A max age of 0 or less disables the check. Otherwise the age must lie
                    // between 0 and the max. For example, with the one-day default of 86400000 ms,
                    // a timestamp 1000 ms old gives age 1000 and is FRESH, while a timestamp in
                    // the future gives a negative age and is STALE.
                    if (maxAgeMilliSecs <= 0 || !(age < 0 || age > maxAgeMilliSecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, but it only becomes the shared
                        // current playlist when the loaded broadcast is sent.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static, so code outside the service can replace the playlist that later expand and save
     * requests work on.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so a receiver that calls getPlaylist on this broadcast gets
            // the new playlist.
            setPlaylist(playlist);
            intent.putExtra(FILENAME_KEY, filename);
            intent.putExtra(PLAYLIST_ID_KEY, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by enum name, so a receiver can turn it back with valueOf.
        intent.putExtra(STATUS_KEY, status.name());
        intent.putExtra(FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, as for a load, so a receiver sees the expanded playlist.
            setPlaylist(playlist);
            intent.putExtra(PLAYLIST_ID_KEY, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by every failure and cancel path. The filename and playlist id are added only when
     * known, so a receiver must allow for either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_KEY, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_KEY, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_KEY, playlistId);
        }
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Saving needs a playlist and a non-empty filename; if either is missing, or the write throws,
     * ERROR_SAVING is set and an error broadcast is sent. A successful save sends only the saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Status is SAVING during the write, so onDestroy leaves this loader running.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a cancel that arrives during the save marks this loader
            // rather than an earlier one.
            loader = new net.mivorio.dev528355.app520497.Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the stored copy together, so the broadcast extras and the static
     * queries report the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call on any thread sees the new
                // value once setStatus has returned.
                editor.commit();
            }
        }
    }

}
