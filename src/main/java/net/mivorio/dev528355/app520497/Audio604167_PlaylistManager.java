package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio604167_PlaylistManager extends IntentService {

    /**
     * The action and broadcast names share this prefix, and getPrefix() exposes it so callers can
     * build or match the same names.
     */
    private static final String PREFIX = "net.mivorio.dev528355.app520497.Audio604167.PlaylistManager.";

    // Actions which are supported
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Actions of the broadcast Intents
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // Extras for the Intent
    private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extras returned in a broadcast Intent
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";

    /**
     * Volatile because onStartCommand() and onDestroy() run on the main thread and cancel this
     * while onHandleIntent() uses it on the worker thread. It holds the loader for both reading
     * and writing.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Volatile for the same reason as loader: it is cancelled from the main thread while expanding
     * runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Current playlist
    private static Playlist currentPlaylist;

    /**
     * Every change goes through setStatus(), which also persists it so the static isXxx() checks
     * can read it without an instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Once set it is never cleared, so every later load or expand on this instance is reported as
     * cancelled.
     */
    private volatile boolean cancelRequested;

    private LocalBroadcastManager broadcastManager;

    /**
     * static prefix
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /*
     * Permanent preference name.
     */
    private static final String PREF_NAME = "net.mivorio.dev528355.app520497.Audio604167.PlaylistManager";

    /*
     * Permanent preference key.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Create an intent to load a playlist.
     *
     * @param context The context.
     * @param filename The filename of the playlist.
     * @return The created intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604167_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 accepts a file of any age. Without this extra, onHandleIntent() falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Retrieve the saved status.
     *
     * @param context A context.
     * @return The status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_KEY_STATUS)) {
                String value = pref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf() throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(value);
            }
        }

        return status;
    }

    /**
     * Returns whether or not the playlist is expanding.
     *
     * @param context The context.
     * @return <code>true</code> if playlist is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether or not the playlist is loading or expanding.
     *
     * @param context The context.
     * @return <code>true</code> if playlist is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether or not the playlist is saving or expanding.
     *
     * @param context The context.
     * @return <code>true</code> if playlist is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    public Audio604167_PlaylistManager() {
        super("Audio604167_PlaylistManager");
    }

    /**
     * Loads the playlist from the specified file.
     *
     * @param filename The name of the file.
     * @param maxAgeMillis The maximum age of the file; 0 or less accepts any age.
     * @return the playlist, or null if it is stale or there was an error
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = currentTimeMillis - loader.timestamp;
                    // A negative age (timestamp later than now) is also stale. Example:
                    // maxAgeMillis 86,400,000 and a file written 90,000,000 ms ago gives STALE and
                    // null.
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // This runs before onHandleIntent() checks for cancellation, so the service
                    // can be told of a playlist that is then reported as CANCELLED_LOADING.
                    AudioService.onPlaylistLoaded(playlist);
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
     * Saves the playlist (which is already in memory) to file.
     *
     * @param playlist The playlist to save.
     * @param filename The name of the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is rejected before the status becomes SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader field is reused for writing. onDestroy() checks for SAVING so that it does
        // not mark this write cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPreference(PREF_KEY_STATUS, status);
    }

    /**
     * Saves the specified <code>value</code> with the specified <code>key</code>
     * as a preference.
     *
     * @param key The preference key.
     * @param value The preference value.
     */
    private void saveStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the persisted status is current as soon as
                // setStatus() returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an Intent saying that the playlist was saved.
     *
     * @param filename The name of the file.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an Intent saying that there was an error.
     *
     * @param filename The name of the file.
     * @param playlistId The playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status current at call time, so callers must call setStatus() before
        // broadcastError().
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel loading
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel expanding
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before validation so isLoadingOrExpanding() reports it at once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a file older than one day is treated as stale.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A cancel can arrive from onStartCommand() while loadPlaylist() runs. Any playlist
            // read is then dropped, and currentPlaylist is not replaced.
            if (cancelRequested
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                // Broadcast that playlist was loaded
                Playlist loadedPlaylist = playlist;
                if (loadedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so receivers calling getCurrentPlaylist() see the
                    // new playlist. The field is static, so it outlives this service instance.
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                // Broadcast that playlist was not loaded
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Get the current playlist
            Playlist playlist = null;
            Playlist newPlaylist = null;
            // Expanding works on the playlist from an earlier load or setCurrentPlaylist().
            // Without one, it fails at once.
            Playlist filePlaylist = getCurrentPlaylist();
            if (filePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = filePlaylist.id;

            // Get resource ids
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            // Get filename
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Check to see if the playlist should be saved after expanding
            boolean saveAfterExpanding = false;
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            // Expand the playlist
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, filePlaylist.id);
                return;
            } else {
                playlist = filePlaylist;
                if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so onStartCommand() and onDestroy() can cancel it during
                        // expand().
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] filesArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            // Copy the original metadata so the expanded playlist keeps it.
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            newPlaylist = expander.expand(
                                filesArray,
                                titlesArray,
                                descriptionsArray,
                                trackTypesArray)
                                .build();
                        }
                    }
                }
            }
            // Cancellation during expand() takes precedence over any playlist it built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);

                // If the new playlist was expanded then broadcast that it was
                if (newPlaylist != null) {
                    // Broadcast that playlist was expanded
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before broadcasting so receivers read the expanded playlist.
                    currentPlaylist = newPlaylist;
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);

                }
                // Saving comes after the expanded broadcast, so the status moves from EXPANDED to
                // SAVING, then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist() sets SAVING again, or ERROR_SAVING if the playlist or filename is
            // missing.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing happens here since the cancel is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled here because onHandleIntent() processes intents one at a time
                // on a worker thread. A queued cancel would only run after the work it should
                // stop.
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even when other requests are
                // queued. onDestroy() then cancels what is still running.
                stopSelf();
            }
        }
        // The cancel intent is still queued for onHandleIntent(), where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // Names the screen calls these helpers by.
    static Playlist getPlaylist() { return getCurrentPlaylist(); }
    static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
    static Intent getLoadIntent(Context context, String filename) { return createLoadIntent(context, filename); }
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
    static boolean isRunning(ContextWrapper context) { return isLoadingOrExpanding(context); }
    static boolean isSaving(ContextWrapper context) { return isSavingOrExpanding(context); }
}
