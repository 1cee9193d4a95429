/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome as a local broadcast and records a status in SharedPreferences, which other components
 * read through the static helpers. onHandleIntent dispatches on the intent action. LOAD goes
 * through loadPlaylist. EXPAND builds a new playlist from the static currentPlaylist plus four
 * string-array resources and may then call savePlaylist. SAVE writes currentPlaylist. Cancel
 * requests arrive through onStartCommand on the main thread, which sets the volatile cancelled
 * flag and marks the live loader and expander cancelled; onDestroy does the same for the loader
 * unless a save is in progress.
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

public class Audio604176_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from this prefix, while the extra keys below are
     * separate full strings; receivers must match these exact values.
     */
    private static final String ACTION_PREFIX = 
          "net.mivorio.dev528355.app520497.Audio604176.PlaylistManager.";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String FILES_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String FILENAME =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    private static final String STATUS =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREFS_NAME =
            "net.mivorio.dev528355.app520497.Audio604176.PlaylistManager";

    /**
     * These are volatile because the worker thread replaces or updates them while onStartCommand
     * and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader store;
    /**
     * In-memory copy of the last status, kept in step with the preferences by setStatus;
     * broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives any one service instance. EXPAND and SAVE read it, and it is replaced
     * after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel request and never cleared in this class, so every LOAD or EXPAND
     * handled later by the same instance ends with a cancelled status.
     */
    private volatile boolean cancelled;

    public Audio604176_PlaylistManager() {
        super("Audio604176_PlaylistManager");
    }

    /**
     * Read by other components after a loaded or expanded broadcast, because the service assigns
     * the playlist before sending either one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which only applies when the
     * limit is above 0. Any readable file is accepted whatever its timestamp, and the one-day
     * default in onHandleIntent is bypassed.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604176_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. If the
     * loader is cancelled without throwing, status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store == null) {
            return playlist;
        }
        try {
            // The time is taken before the load, so age is measured from when loading started, not
            // from when it finished.
            long currentTime = System.currentTimeMillis();
            store.load(this, filename);
            if (!store.isCancelled() && !store.hasFailed()) {
                long age = currentTime - store.timestamp;
                // Example: timestamp 1000, now 5000 and limit 3000 give age 4000 > 3000, so STALE
                // and null. A timestamp in the future gives a negative age, which is also treated
                // as stale.
                if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent checks for
                    // cancellation or broadcasts, so it hears of it even when the request ends as
                    // cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (store.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the value setStatus stores under the same literal key, falling back to UNKNOWN when
     * the key is absent; valueOf throws if the stored string is not an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status field, so callers must call setStatus first or receivers see the
     * previous state.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so the stored value is updated before the
     * broadcast that follows a status change.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, skips the save and falls through to
     * ERROR_SAVING with an error broadcast; an IOException ends the same way.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        boolean saved = false;
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel request or onDestroy during the save targets
            // this saving loader.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, playlistFileName);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(playlistFileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * The field is set before the preferences, so a broadcast built right after this call reads
     * the same value that getStatus will return.
     */
    private void setStatus(PlaylistStatus update) {
        status = update;
        saveStatus("STATUS", update);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so callers that poll either helper also wait on
     * an expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, a pending or running loader is left alone; otherwise it is
        // stopped by setting its state directly to CANCELLED.
        if (status != PlaylistStatus.SAVING
                && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the file name is checked, so getStatus reports loading
                // even for a request about to fail.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(FILENAME);
                // defaults to one day
                final long maxAgeInMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty name fails at once with ERROR_LOADING and a null file name in
                // the error broadcast.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                playlist = loadPlaylist(playlistFileName, maxAgeInMillisecs);
                // Cancellation outranks the result. A playlist that loaded fully is still dropped
                // with CANCELLED_LOADING if any of the three cancel signals is set.
                if (cancelled || store != null && store.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(STATUS, status.name());
                    loadedIntent.putExtra(FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast so receivers calling getCurrentPlaylist get
                    // this playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(FILENAME, playlistFileName);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a concurrent setCurrentPlaylist cannot change the source
                // partway through the expand.
                final Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String prevPlaylistId = source.id;
                // An absent extra reads as 0, which is not a valid resource id, so the
                // getStringArray calls below would throw for it.
                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                String playlistFileName = intent.getStringExtra(FILENAME);
                // A null name passes the empty-string test, since equals on null is false. If
                // saving is also requested, savePlaylist then rejects the null name with
                // ERROR_SAVING.
                boolean saveFile = !"".equals(playlistFileName)
                       && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                // Checked before any resources are read, so a cancel that has already arrived
                // skips the expand and reports the source playlist's id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(source.id, source.name);
                        if (expander != null) {
                            final String[] fileNames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander takes its metadata and existing tracks from the source,
                            // and expand then receives the four resource arrays in file, title,
                            // description, track-type order.
                            expander.title = source.title;
                            expander.type = source.type;
                            expander.description = source.description;
                            expander.tracks = source.tracks;
                            playlist = expander
                                    .expand(fileNames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel that lands during expand is detected here; the built result is
                // discarded and the earlier id is reported.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, prevPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before currentPlaylist is replaced
                    // and before the broadcast is sent.
                    AudioService.onPlaylistExpanded(playlist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, prevPlaylistId);
                    return;
                }

                if (playlist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                // The save runs after the expanded broadcast, so status moves from EXPANDED to
                // SAVING and then SAVED or ERROR_SAVING, and a failed save leaves the expanded
                // playlist in place.
                if (saveFile) {
                    savePlaylist(playlist, playlistFileName);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; if nothing has been loaded or set, this is null and
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist2 = currentPlaylist;
                final String playlistFileName2 = intent.getStringExtra(FILENAME);
                savePlaylist(playlist2, playlistFileName2);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, so a cancel takes effect while an
     * earlier intent is still being handled on the worker thread. The intent is still passed to
     * super, which queues it as usual.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
