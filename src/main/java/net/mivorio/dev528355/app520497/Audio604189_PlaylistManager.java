/*
 * Runs playlist work on the IntentService worker thread: loading a playlist definition file,
 * expanding the current playlist from string-array resources, and saving it. Callers start it with
 * ACTION_ intents. Each result goes out as a LocalBroadcastManager broadcast carrying the file
 * name, playlist id or status name. Every status change is kept in memory and also written to
 * SharedPreferences, so the static isLoading/isExpanding/isSaving checks can read it without an
 * instance. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE read.
 * ACTION_CANCEL acts in onStartCommand on the main thread, by flagging the running loader or
 * expander, rather than waiting in the queue.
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
 * Loads, expands and saves playlists in the background.
 */
public class Audio604189_PlaylistManager extends IntentService {
    // Actions
    public static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio604189.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio604189.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio604189.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio604189.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions are this prefix plus a name, so they share the text returned by
     * getActionPrefix followed by "broadcast.".
     */
    private static final String BROADCAST_ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio604189.PlaylistManager.broadcast.";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    // Extras
    public static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the preferences file that saveStatus writes and readStatus reads; it holds one key,
     * STATUS.
     */
    private static final String PREFERENCES_NAME = "net.mivorio.dev528355.app520497.Audio604189.PlaylistManager";
    private static final String STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status set by setStatus. It is volatile because onDestroy and the
     * worker thread both read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist survives between intents and can be reached by getCurrentPlaylist
     * without an instance; LOAD and EXPAND replace it, and SAVE reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by loadPlaylist and savePlaylist on the worker thread; onStartCommand and onDestroy
     * set its state to CANCELLED from the main thread, so it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL in onStartCommand; onHandleIntent checks it after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;

    public Audio604189_PlaylistManager() {
        super("Audio604189_PlaylistManager");
    }

    /**
     * Creates an intent that can be posted to {@link Context#startService(Intent)} to load a playlist.
     * @param context The context performing the load.
     * @param fileName The playlist definition file.
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent never
        // yields STALE. An intent without the extra gets the 24-hour default in onHandleIntent
        // instead.
        long maxAge = 0;

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604189_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    /**
     * ACTION_ constants are this prefix plus "action." and a name; EXTRA_ constants use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev528355.app520497.Audio604189.PlaylistManager.";
    }

    /**
     * Returns null when nothing was built, and leaves the reason in status (STALE, NOT_FOUND or
     * ERROR_LOADING). A loader that reports complete returns null without setting a status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Despite its name this holds the current time, used as "now" when working out the
                // file's age.
                long maxAge = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled loader returns null with status still LOADING; onHandleIntent then
                // sees loader.isCancelled() and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Age of the loaded data relative to now; it is negative when loader.timestamp
                // lies in the future.
                long age = maxAge - loader.timestamp;

                // With maxAgeMilliSecs 86,400,000 (one day) and a timestamp two days old, age is
                // 172,800,000, which is over the limit, so the result is STALE. A timestamp one
                // minute in the future gives age -60,000, which is also STALE.
                if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist and broadcasts
                // it.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // A missing definition file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status so other components can query it. It returns UNKNOWN when the key
     * is absent. Enum.valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            String statusStr = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status field as EXTRA_STATUS, so callers set the failure status first.
     * Null file names and ids are left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String tag, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                // commit writes synchronously, so a readStatus that follows this call sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Not synchronized and not volatile; the worker thread writes it and other callers read it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty file name, or no playlist, fails at once with ERROR_SAVING and an error
        // broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist to be saved. While status
            // is SAVING, onDestroy will not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the preferences copy are updated
     * together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expansion both
     * return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so every broadcast helper can use it; the helpers are only called from
        // onHandleIntent, which runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still running is marked cancelled, unless a save is under way, so that
        // a save can finish when the service stops.
        if (status != PlaylistStatus.SAVING && loader != null
            && (loader.isCancelled() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A running or pending expansion is cancelled so that it does not outlive the service.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so isLoading returns true
                // for the whole time the intent is handled.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Background load
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Abort here if cancelled
                    if (cancelled || (loader != null && (loader.isCancelled()))
                        || (expander != null && expander.isCancelled())) {
                        // Cancellation takes priority over any result: a playlist that loaded
                        // fully is thrown away if ACTION_CANCEL arrived during the load.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // Return the loaded playlist
                        if (playlist != null) {
                            final Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is stored before the broadcast, so receivers
                            // that call getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            playlistIntent.putExtra(EXTRA_FILENAME, fileName);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                    } else {
                        // No playlist loaded
                        final Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the reason loadPlaylist left behind, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        playlistIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist curPlaylist = getCurrentPlaylist();
                // Expansion needs a playlist from an earlier LOAD or EXPAND in this process,
                // because the static field is not persisted.
                if (curPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = curPlaylist.id;
                // Resource ids default to 0. Resources.getStringArray then throws
                // Resources.NotFoundException, so callers must supply all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs a non-empty name and the flag. A null name passes this test, but
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                String[] files, titles, descriptions, trackTypes;
                Playlist playlist = null;

                // Abort here if cancelled
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, curPlaylist.id);
                } else if (curPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander takes the current playlist's id and name, so the
                        // expanded playlist keeps the id that error broadcasts report.
                        expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.name);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            // Copy settings from the original playlist
                            expander.baseDir = curPlaylist.baseDir;
                            expander.rootDir = curPlaylist.rootDir;
                            expander.baseUrl = curPlaylist.baseUrl;
                            expander.extra = curPlaylist.extra;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Abort here if cancelled
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // Already reported as cancelled before the expansion started.
                } else if (expander != null && expander.isCancelled()) {
                    // ACTION_CANCEL during the expansion makes expander.cancel() report cancelled
                    // here, and the partial result is dropped.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                // Return the expanded playlist
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist before it becomes the static current playlist
                    // and before the broadcast.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        final Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                    if (saveAfterExpanding) {
                        // The save runs in the same intent, so status goes from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING, so this line
                // only marks the start earlier.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. That lets a cancel reach the
        // loader or expander while onHandleIntent is still busy on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After cancelling, the service asks to stop. super.onStartCommand still queues
                // the CANCEL intent, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Names the screen calls these helpers by.
    static String getPrefix() { return getActionPrefix(); }
}
