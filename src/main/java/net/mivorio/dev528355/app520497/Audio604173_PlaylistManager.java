/*
 * Runs playlist loading, expansion and saving as a background service that handles one request
 * intent at a time. A load reads a playlist file, rejects it when too old, and publishes it as the
 * shared current playlist. An expand builds a fuller playlist from four string-array resources and
 * can save it afterwards, and a save writes the current playlist to a file. Each step writes a
 * status to shared preferences, so the static query helpers can read it without a service
 * instance. Results go out as local broadcasts, and a cancel request is caught in onStartCommand
 * before it reaches the request queue.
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
 * As an IntentService, requests are passed to onHandleIntent on one worker thread in arrival
 * order, while onStartCommand runs on the main thread as each intent arrives.
 */
public class Audio604173_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds only the persisted status, read back by loadStatus and the is...
     * helpers.
     */
    private static final String                 PLAYLIST_MANAGER_PREFS_NAME         = "net.mivorio.dev528355.app520497.Audio604173.PlaylistManager";
    private static final String                 STATUS_PREFS_KEY        = "STATUS";

    /**
     * Shared by the request actions and, through BROADCAST_PREFIX, by the outgoing broadcast
     * actions.
     */
    private static final String                 ACTION_PREFIX                       = "net.mivorio.dev528355.app520497.Audio604173.PlaylistManager.";

    /**
     * Extras use their own prefix, so extra keys differ from action strings.
     */
    private static final String                 EXTRA_PREFIX                        = "net.mivorio.dev528355.app520497.PlaylistManager.";

    private static final String                  ACTION_LOAD     = ACTION_PREFIX + "action.LOAD";
    private static final String                  EXTRA_FILENAME                      = EXTRA_PREFIX + "extra.FILENAME";
    private static final String                  EXTRA_MAX_AGE_MILLISECS             = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; it mirrors the last value persisted under STATUS_PREFS_KEY.
     */
    private volatile PlaylistStatus             status                              = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance; load and expand replace it on success,
     * while expand and save read it as their input.
     */
    private static Playlist                     currentPlaylist                     = null;

    /**
     * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader    loader;

    private static final String                 ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
    private static final String                 EXTRA_FILES_RES_ID                  = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String                 EXTRA_TITLES_RES_ID                 = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String                 EXTRA_DESCRIPTIONS_RES_ID           = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String                 EXTRA_TRACK_TYPES_RES_ID            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String                 EXTRA_SAVE_AFTER_EXPANDING          = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private volatile Playlist.PlaylistExpander  expander;

    private static final String                 ACTION_SAVE          = ACTION_PREFIX + "action.SAVE";

    private static final String                 ACTION_CANCEL      = ACTION_PREFIX + "action.CANCEL";

    /**
     * Set only by onStartCommand and never cleared in this class, so once a cancel arrives, every
     * later load or expand this instance handles reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is delivered; broadcasts sent through it
     * stay inside the app process.
     */
    private	LocalBroadcastManager             broadcastManager;

    private static final String                 BROADCAST_PREFIX                    = ACTION_PREFIX + "broadcast.";

    private static final String                 BROADCAST_PLAYLIST_LOADED           = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String                 BROADCAST_PLAYLIST_NOT_LOADED       = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String                 BROADCAST_ERROR                     = BROADCAST_PREFIX + "ERROR";
    /**
     * Carries the status enum name as a string, taken from the status field when the broadcast is
     * built.
     */
    private static final String                 EXTRA_STATUS                        = EXTRA_PREFIX + "extra.STATUS";
    private static final String                 EXTRA_PLAYLIST_ID                   = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String                 BROADCAST_PLAYLIST_EXPANDED         = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String                 BROADCAST_PLAYLIST_SAVED            = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public Audio604173_PlaylistManager() {
        super("Audio604173_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in load, so a readable file is accepted however
     * old its timestamp is.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio604173_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when open() leaves the loader
     * cancelled or failed. A cancel sets no status, so it stays LOADING; a failure sets
     * ERROR_LOADING.
     */
    private Playlist load(final String filename, final long getUpdateAfterMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the age is measured from when the request began, not
                // from when reading finished.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // nothing to read
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with a max age of 1000, now at 5000 and a timestamp of 3000, the
                    // age is 2000, which exceeds 1000, so STALE results. A timestamp of 6000 gives
                    // an age of -1000, and a timestamp in the future also counts as stale.
                    long timeSinceLastUpdate = now - loader.timestamp;
                    if (getUpdateAfterMillisecs > 0
                            && (timeSinceLastUpdate < 0 || timeSinceLastUpdate > getUpdateAfterMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is notified here, before onHandleIntent makes its cancel
                    // check and before it sets currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to keep NOT_FOUND apart from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise it turns the stored enum name
     * back into a value.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_PREFS_KEY))
                status = PlaylistStatus.valueOf(settings.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra comes from the field, so each caller sets the status first; a null filename
     * or id is left out rather than sent as null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is in the file before the next step runs and any
     * loadStatus call after it sees the new value.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor spe = settings.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                spe.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and falls through to
     * ERROR_SAVING. An IOException from the write also falls through after its stack trace is
     * printed.
     */
    private void save(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Saving reuses the loader field, which lets onStartCommand reach a running save;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The return skips the shared error tail that follows; only a completed write
                // reaches SAVED.
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Arrive (via if or exception) at the error situation
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the persisted value in step; the field feeds broadcasts, and
     * the preferences feed the static helpers.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREFS_KEY, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status, so it works from any context
     * without a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is not cancelled here, so destroying the service does
        // not mark a running write as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so a bad request briefly
                // shows LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; createLoadIntent always
                // supplies 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = load(filename, maxAgeMillisecs);
                    // The cancel test comes before the playlist is published. A cancel that lands
                    // after load returned a playlist still ends in CANCELLED_LOADING, and
                    // currentPlaylist keeps its old value.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast goes out, so
                        // receivers calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else  if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared current playlist; nothing in the intent
                // names a playlist.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    // Each id must name an existing string array, because Resources.getStringArray
                    // throws NotFoundException for any other id, and that exception is not caught
                    // here.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null filename does not. Example:
                    // null plus a true extra reaches save(expanded, null), which ends in
                    // ERROR_SAVING and an error broadcast.
                    boolean saveAfter = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // The flag is checked once before the work starts; a cancel during expansion
                    // is caught later through expander.isCancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander copies these fields from the source playlist so the
                                // built playlist keeps them.
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes priority over any result, so a playlist built after a
                    // cancel is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service hears of the new playlist before currentPlaylist
                        // changes and before the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent intentb = new Intent();
                            intentb.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentb.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            intentb.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentb);
                        }
                        // Status moves on from EXPANDED to SAVING, then SAVED or ERROR_SAVING; a
                        // save failure sends its own error broadcast after the expanded one.
                        if (saveAfter) {
                            save(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save sets SAVING again when its inputs are valid; a null current playlist ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                save(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread even while onHandleIntent is busy, so a cancel reaches the
        // running loader or expander without waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service; onDestroy then checks the loader and expander again.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it when
        // its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    // Names the screen calls these helpers by.
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) { return loadStatus(contextWrapper); }
}
