/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in a private SharedPreferences file, so other components can poll progress through the
 * static is... helpers without binding. A successful load or expand replaces the static current
 * playlist, which later EXPAND and SAVE requests read, so a load or setCurrentPlaylist call has to
 * come first. Cancel requests are caught in onStartCommand on the main thread, where they flag the
 * running loader or expander before the worker reaches them.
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

// Extends IntentService
/**
 * Manage playlists. (Intent service)
 *
 */
public class Audio604170_PlaylistManager extends IntentService {

    public static final String APP_PREFIX = "net.mivorio.dev528355.app520497.Audio604170";
    /**
     * Serves both as the SharedPreferences file name and as the prefix of every action and
     * broadcast name below.
     */
    public static final String PREFS_NAME = APP_PREFIX + ".PlaylistManager";
    /**
     * Key under which setStatus stores the status enum's name.
     */
    public static final String STATUS_PREF = "STATUS";
    
    // ====================== Intent Actions ============================================================================
    public static final String ACTION_LOAD = PREFS_NAME+".action.LOAD";
    public static final String ACTION_EXPAND = PREFS_NAME+".action.EXPAND";
    public static final String ACTION_SAVE = PREFS_NAME+".action.SAVE";
    public static final String ACTION_CANCEL = PREFS_NAME+".action.CANCEL";
    // ====================== Intent Extras ============================================================================

    public static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read only for LOAD; when the extra is absent onHandleIntent falls back to 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    /**
     * The four resource extras are string-array IDs read together by EXPAND, one array each for
     * files, titles, descriptions and track types.
     */
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";

    // ====================== Activity Broadcasts ======================================================================
    public static final String BROADCAST_PLAYLIST_LOADED = PREFS_NAME+".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME+".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME+".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFS_NAME+".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFS_NAME+".broadcast.ERROR";

    /**
     * Static so it outlives each service instance; written after a successful load or expand or by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist ourPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the status last passed to setStatus; the broadcasts read their
     * EXTRA_STATUS from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader or expander currently in use so that a cancel or onDestroy on the main
     * thread can reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio604170_PlaylistManager() {
        super("Audio604170_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; it always carries a max age, so the 24-hour
     * default in onHandleIntent never applies to it.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // Create an intent to load a playlist.
        Intent result = new Intent(ACTION_LOAD, null, context, Audio604170_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistFilename);  // a max age of 0 disables the staleness check
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the prefix shared by every ACTION_ and BROADCAST_ constant, for example
     * "...PlaylistManager." before "action.LOAD".
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Returns the built playlist only when the load finished without cancel or failure and passed
     * the age check; every other path returns null and leaves its reason in status. A cancelled
     * load that did not fail sets no status here, so status stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // only build the playlist if it's not too stale
                    long age = startTime - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp two hours before
                    // startTime, age is 7,200,000 and the playlist is built; a timestamp later
                    // than startTime gives a negative age and counts as STALE.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before the caller's cancel
                        // check and broadcast.
                        AudioService.onPlaylistLoaded(result);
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
        return result;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component with a
     * context; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_PREF)) {
            // Enum.valueOf throws IllegalArgumentException for a string that is not a constant
            // name; writeStatusPref only ever stores names.
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Attaches the current status name so receivers can tell which failure happened; filename and
     * playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after sees the new value.
     */
    private void writeStatusPref(String label, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(label, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        ourPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
     * with an error broadcast, as does an IOException. On success the early return skips that
     * tail.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Saving goes through a loader wrapped around the playlist, and it is kept in the
            // field so onDestroy can see it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field first and then persists it, keeping the broadcast status and the polled
     * status in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatusPref(STATUS_PREF, status);
    }

    static Playlist getCurrentPlaylist() {
        return ourPlaylist;
    }

    /**
     * These helpers run in other components and so see only the persisted value, not this
     * instance's field.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so that it exists before the worker handles any intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone; only a running or pending load is marked
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked so pollers see LOADING at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // build the broadcast intent, and send it if we haven't been cancelled (even if we managed to load)
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // A cancel overrides even a successful load: the current playlist stays
                    // unchanged and only an error broadcast is sent.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent goodIntent = new Intent();
                        goodIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        goodIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared current playlist is replaced only here, after the cancel
                        // check.
                        ourPlaylist = playlist;
                        goodIntent.putExtra(EXTRA_FILENAME, filename);
                        goodIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(goodIntent);
                    }
                } else {
                    Intent badIntent = new Intent();
                    badIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    badIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason that loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    badIntent.putExtra(EXTRA_STATUS, status.name());
                    badIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(badIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;  // can't do anything without one!
                }
                final String playlistId = playlist.id;
                // The IDs default to 0, which names no resource, so callers must supply all four
                // for getStringArray to succeed.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving; a null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander keeps the source playlist's ID and name and, below, its
                        // root path, cache and media directories and user agent.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] filenames = res.getStringArray(filesResourceId);
                            String[] titles = res.getStringArray(titlesResourceId);
                            String[] descriptions = res.getStringArray(descriptionsResourceId);
                            String[] trackTypes = res.getStringArray(trackTypesResourceId);
                            expander.rootPath = playlist.rootPath;
                            expander.cacheDir = playlist.cacheDir;
                            expander.mediaDir = playlist.mediaDir;
                            expander.userAgent = playlist.userAgent;
                            // The four arrays are passed in order to expand, and build produces
                            // the new playlist.
                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expansion because a cancel from onStartCommand can land while
                // expand is running.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast, and the shared playlist is
                    // replaced before listeners receive the expanded ID.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent goodIntent = new Intent();
                        goodIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        goodIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        ourPlaylist = expandedPlaylist;
                        goodIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(goodIntent);
                    }
                    // Saving happens after the EXPANDED broadcast, so status then moves on to
                    // SAVING and SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current, which may be null if nothing was loaded or
                // expanded, giving ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, before it is queued, so a cancel reaches
        // work already running on the worker thread.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service after flagging the cancel, which leads to onDestroy and its own
            // cancellation checks.
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
