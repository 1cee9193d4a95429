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
 * IntentService runs one intent at a time on a worker thread, while onStartCommand and onDestroy
 * run on the main thread. Status is also persisted so other components can query it through
 * readStatus without binding to the service.
 */
public class Audio604203_PlaylistManager extends IntentService {
    // Playlist to read or write
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
     * while the worker assigns them.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by ACTION_CANCEL and never cleared, so it stays set for the rest of this service
     * instance.
     */
    volatile private boolean cancelled;

    public Audio604203_PlaylistManager() {
        super("Audio604203_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check. An intent without this extra is checked against
     * ONE_DAY instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604203_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio604203.PlaylistManager.";

    /**
     * Actions this Storage Manager can perform
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast Intents sent when operations complete.
     */
    private static final String BROADCAST_ACTION_BASE = "net.mivorio.dev528355.app520497.Audio604203.PlaylistManager.broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_BASE + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";

    /**
     * Extras returned with broadcasts from PlaylistManager
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.extra.";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    // Extras used with LOAD action
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // Extras used with EXPAND action
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // SharedPreferences layout
    private static final String STATUS_SHARED_PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * Stored in the preferences file named by ACTION_PREFIX without its trailing dot.
     */
    private static final String STATUS_PREF_KEY = "STATUS";

    // 1 day = 1000 millisecs * 60 secs * 60 mins * 24 hours
    private static final long ONE_DAY = 1000L * 60 * 60 * 24;


    /**
     * Load the playlist stored in the given playlist file.
     *  @param fileSpec file containing playlist XML
     * @param maxAgeMillisecs maximum age for contents that will be read, in milliseconds;
     *                        values of 0 or less disable the age check.
     */
    private Playlist loadPlaylist(String fileSpec, long maxAgeMillisecs) {
        // Returns null on every failure. A cancelled read returns before any status is set, so
        // the caller decides what to report; a failed one sets ERROR_LOADING.
        Playlist pl = null;

        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                // Taken before reading, so the time the read takes does not count toward the
                // content's age.
                long start = System.currentTimeMillis();

                storage.load(this, fileSpec);

                if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (storage.isCancelled() || storage.hasFailed()) return pl;

                long dateCreated = storage.timestamp;
                // Example: with maxAgeMillisecs = ONE_DAY = 86,400,000 and a timestamp 90,000,000
                // ms before start, elapsed exceeds the limit and the result is STALE. A timestamp
                // later than start gives a negative elapsed, which is also STALE.
                long elapsed = start - dateCreated;

                // Contents older than maxAgeMillisecs, or dated in the future, are stale.
                if (maxAgeMillisecs > 0) {
                    if (elapsed < 0 || elapsed > maxAgeMillisecs) {
                        setStatus(PlaylistStatus.STALE);
                        return pl;
                    }
                }

                // Built only after the age check passes, so stale contents never become a
                // Playlist.
                pl = storage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Tell AudioService what the last loaded playlist is
                AudioService.onPlaylistLoaded(pl);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and must be caught first to
                // report NOT_FOUND separately.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Retrieve the last stored status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(STATUS_SHARED_PREFS, Context.MODE_PRIVATE);

        if (sharedPref != null && sharedPref.contains(STATUS_PREF_KEY)) {
            // valueOf throws IllegalArgumentException for a stored name that matches no current
            // constant, so renaming a PlaylistStatus constant affects values already stored. With
            // no stored value the result is UNKNOWN.
            String statusName = sharedPref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Reads, and any expansion, are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Null is possible when the system restarts the service.
        if (intent != null) {
            Playlist pl = null;
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load the playlist named by EXTRA_FILENAME
                setStatus(PlaylistStatus.LOADING);
                final String fileSpec = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to ONE_DAY when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);

                if (fileSpec == null || "".equals(fileSpec)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileSpec, null);
                } else {
                    pl = loadPlaylist(fileSpec, maxAgeMillisecs);

                    // Cancellation wins over a successful read: the result is reported as
                    // CANCELLED_LOADING and currentPlaylist is left unchanged.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileSpec, null);
                    } else if (pl != null) {
                        // Playlist loaded
                        if (pl != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            resultIntent.putExtra(EXTRA_FILENAME, fileSpec);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        // Playlist not loaded
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, fileSpec);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so the whole expansion works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    // 0 is never a valid resource id. getStringArray throws
                    // Resources.NotFoundException for it, so callers must supply all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileSpec = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileSpec) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This flag is checked only before expanding. The expander's own cancel state
                    // is checked afterwards.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        pl = expandPlaylist(source, filesResId, titlesResId, descResId, trackTypesResId);
                    }

                    // Checked before using pl, so a cancelled expansion is never published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (pl != null) {
                        // Save the expanded playlist afterwards if that was requested.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Tell AudioService about the expanded playlist
                        AudioService.onPlaylistExpanded(pl);

                        if (pl != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the optional save, so a later SAVE also writes the
                            // expanded playlist.
                            currentPlaylist = pl;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }

                        // Runs after the EXPANDED broadcast and sends its own SAVED or error
                        // broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(pl, fileSpec);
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
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist yields ERROR_SAVING.
                Playlist _pl = getCurrentPlaylist();
                final String fileSpec = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(_pl, fileSpec);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel reaches the task in
     * progress instead of waiting in the queue. The CANCEL intent is still queued by super and
     * ignored there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If command is ACTION_CANCEL then cancel the currently running action
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Unlike onDestroy, this also cancels a save in progress.
                if (storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Send a Broadcast to indicate that a playlist has been saved.
     * @param filename The filename that was saved.
     */
    private void broadcastSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Send a Broadcast to indicate that an error has occurred.
     *
     * @param filename The filename that caused the error (null if none)
     * @param playlistId The playlist id of the playlist that caused the error (null if none)
     */
    private void broadcastError(String filename, String playlistId) {
        // Reports the status last passed to setStatus, so callers set the status before
        // broadcasting.
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) resultIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Store a status indicator
     */
    private void putStatus(String prefKey, PlaylistStatus status) {
        // commit writes synchronously, so readStatus elsewhere sees the new value as soon as this
        // returns.
        SharedPreferences sharedPref = getSharedPreferences(STATUS_SHARED_PREFS, Context.MODE_PRIVATE);

        if (sharedPref != null) {
            SharedPreferences.Editor e = sharedPref.edit();
            if (e != null) {
                e.putString(prefKey, status.name());
                e.commit();
            }
        }
    }

    /**
     * Set the current playlist (can be null)
     *
     * @param pl The current playlist (can be null)
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Expand the current playlist. Return the new playlist, which can be null.
     *
     * @param source                   The source playlist
     * @param filesResId                The playlist files array resource
     * @param titlesResId               The playlist titles array resource
     * @param descResId              The playlist descriptions array resource
     * @param uris                     The playlist track types array resource
     * @return The expanded playlist or null if the expansion failed.
     */
    private Playlist expandPlaylist(Playlist source, int filesResId, int titlesResId,
                                    int descResId, int uris) {
        Playlist pl = null;
        Resources res;

        if (source != null) {
            res = getResources();
            if (res != null) {
                expander = new Playlist.PlaylistExpander(source.id, source.name);
                if (expander != null) {
                    String[] filesArray = res.getStringArray(filesResId);
                    String[] titlesArray = res.getStringArray(titlesResId);
                    String[] descArray =  res.getStringArray(descResId);
                    String[] typesArray = res.getStringArray(uris);
                    // A local reference, so a later assignment to the field cannot switch
                    // expanders midway.
                    Playlist.PlaylistExpander currentExpander = expander;
                    currentExpander.baseUrl = source.baseUrl;
                    currentExpander.sourceUrl = source.sourceUrl;
                    currentExpander.folder = source.folder;
                    currentExpander.entries = source.entries;
                    pl = currentExpander.expand(filesArray, titlesArray, descArray, typesArray).build();
                }
            }
        }
        return pl;
    }

    /**
     * Save the given playlist under the given filename.
     * @param pl the playlist to save (can be null)
     * @param filespec The filename to save it under (can be null or empty)
     */
    private void savePlaylist(Playlist pl, String filespec) {

        // A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
        // storage.
        if (pl == null || filespec == null || "".equals(filespec)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filespec, null);
        } else {
            // Save the given playlist
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so a cancel request can reach the writer.
            storage = new Playlist.PlaylistLoader(pl);
            if (storage != null) {
                try {
                    storage.save(this, filespec);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filespec);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filespec, null);
                }
            }

        }
    }

    /**
     * Set status and store in shared preferences
     * @param stat the new status
     */
    private void setStatus(PlaylistStatus stat) {
        // The field is updated before persisting, so broadcasts sent right after carry the new
        // status.
        status = stat;
        putStatus(STATUS_PREF_KEY, stat);
    }

    /**
     * @return the current playlist, which may be null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context Context
     * @return true if the current playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the last status written even when the service
        // is not running.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context Context
     * @return true if the current playlist is being loaded or expanded
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context Context
     * @return true if the current playlist is being saved or expanded
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving because an expansion may end with a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
