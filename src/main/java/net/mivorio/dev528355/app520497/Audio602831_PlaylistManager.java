/*
 * Loads, expands and saves one playlist on an IntentService worker thread, keeps the current
 * playlist in a static field, and reports each outcome through local broadcasts. Every step writes
 * a PlaylistStatus to a volatile field and to private shared preferences, so other components can
 * poll progress through the static getStatus helpers without binding. Loading reads a file with
 * Playlist.PlaylistLoader, checks its age and notifies AudioService. Expanding builds a new
 * playlist from four string-array resources with Playlist.PlaylistExpander and can then save it. A
 * cancel intent is caught on the main thread in onStartCommand, which flags the in-flight loader
 * or expander and stops the service.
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
import java.util.concurrent.TimeUnit;

/**
 * IntentService runs onHandleIntent for one queued intent at a time on a single worker thread,
 * while onStartCommand and onDestroy run on the main thread; the volatile fields below are the
 * state these two threads share.
 */
public class Audio602831_PlaylistManager extends IntentService {
    // Actions.
    private static final String ACTION_NOPREFIX_LOAD = "action.LOAD";
    private static final String ACTION_NOPREFIX_SAVE = "action.SAVE";
    private static final String ACTION_NOPREFIX_EXPAND = "action.EXPAND";
    private static final String ACTION_NOPREFIX_CANCEL = "action.CANCEL";
    // Extras use the package prefix without the component name.
    private static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.";
    /**
     * A full extra key is EXTRA_PREFIX plus this value, e.g.
     * "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", unlike action and
     * broadcast names, which start with getPrefix().
     */
    private static final String EXTRA_NOPREFIX_FILENAME = "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_NOPREFIX_FILES_RES_ID = "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_NOPREFIX_TITLES_RES_ID = "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_NOPREFIX_DESCRIPTIONS_RES_ID = "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_NOPREFIX_TRACK_TYPES_RES_ID = "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0, as createLoadIntent sends, turns off the age check; when the extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_NOPREFIX_MAX_AGE_MILLISECS = "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_NOPREFIX_SAVE_AFTER_EXPANDING = "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name() of the status field at the moment the broadcast is built.
     */
    private static final String EXTRA_NOPREFIX_STATUS = "PlaylistManager.extra.STATUS";
    private static final String EXTRA_NOPREFIX_PLAYLIST_ID = "PlaylistManager.extra.PLAYLIST_ID";
    // Broadcasts.
    private static final String BROADCAST_NOPREFIX_ERROR = "broadcast.ERROR";
    private static final String BROADCAST_NOPREFIX_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOPREFIX_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_NOPREFIX_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_NOPREFIX_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    // Shared preferences.
    private static final String SHARED_PREFS_NAME = "net.mivorio.dev528355.app520497.Audio602831.PlaylistManager";
    private static final String SHARED_PREF_NOPREFIX_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance; replaced only after a successful load or
     * expand, or by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read in onDestroy on the main thread; only the persisted
     * copy is visible to other components.
     */
    private volatile PlaylistStatus status;
    /**
     * Points to the loader of the running load or save, so the main thread can set its state to
     * CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; once set, every later load in this instance reports
     * CANCELLED_LOADING and every expand reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio602831_PlaylistManager() {
        super("Audio602831_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Receivers must match the full name, e.g. getPrefix() + "broadcast.PLAYLIST_LOADED".
     */
    public static String getPrefix() {
        return "net.mivorio.dev528355.app520497.Audio602831.PlaylistManager.";
    }

    /**
     * Sends a max age of 0, so a file that can be read is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getPrefix() + ACTION_NOPREFIX_LOAD, null,
                context, Audio602831_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + EXTRA_NOPREFIX_FILENAME, filename);
        intent.putExtra(EXTRA_PREFIX + EXTRA_NOPREFIX_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, or the loader was cancelled or
     * failed. In the cancelled case no status is set here, so it stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before load starts, so a cancel arriving mid-load reaches this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        PlaylistStatus loaderStatus = null;
        try {
            // Taken before the read, so the age is measured from when loading began, not when it
            // ended.
            long timeStarted = System.currentTimeMillis();
            loader.load(this, filename);
            // A loader that was cancelled but did not fail leaves loaderStatus null;
            // onHandleIntent then sees isCancelled() and records CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                // Nothing loaded.
                if (loader.hasFailed()) {
                    loaderStatus = PlaylistStatus.ERROR_LOADING;
                }
            }
            else {
                // Example: with maxAgeMillis of one day (86,400,000) and a timestamp 90,000,000 ms
                // before timeStarted, age exceeds the limit and the result is STALE; a timestamp
                // later than timeStarted gives a negative age, which is also STALE.
                long age = timeStarted - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    loaderStatus = PlaylistStatus.STALE;
                }
                else {
                    // AudioService is notified here, before onHandleIntent assigns currentPlaylist
                    // and broadcasts.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        }
        catch (FileNotFoundException e) {
            // This catch must stay before the IOException one, because FileNotFoundException is a
            // subclass and would otherwise be reported as ERROR_LOADING.
            loaderStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            loaderStatus = PlaylistStatus.ERROR_LOADING;
        }

        // Writing the status once here means a failed load persists exactly one of NOT_FOUND,
        // STALE or ERROR_LOADING.
        if (loaderStatus != null) {
            setStatus(loaderStatus);
        }

        return playlist;
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(SHARED_PREF_NOPREFIX_STATUS, playlistStatus);
    }

    /**
     * The status extra is read from the field, so callers must call setStatus before sending.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + BROADCAST_NOPREFIX_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + EXTRA_NOPREFIX_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + EXTRA_NOPREFIX_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + EXTRA_NOPREFIX_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the calling thread, which is the worker thread for all
     * shown callers.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREF_NOPREFIX_STATUS)) {
            String strStatus = prefs.getString(SHARED_PREF_NOPREFIX_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(strStatus);
        }

        return playlistStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored value, so it reports the last status written even after the service has
     * stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio602831_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist pl, String filename) {
        // A null or empty filename or a null playlist records ERROR_SAVING before the error
        // broadcast, so the broadcast carries that status.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the load loader in the shared field, so a cancel during a save flags this one;
        // onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + BROADCAST_NOPREFIX_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + EXTRA_NOPREFIX_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast goes through it and stays inside
        // the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread while the worker may be busy, so it acts directly on the
            // shared loader and expander.
            if ((getPrefix() + ACTION_NOPREFIX_CANCEL).equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass and reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ((getPrefix() + ACTION_NOPREFIX_LOAD).equals(action)) {
            // Persisted first, so isLoadingOrExpanding returns true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_PREFIX +
                    Audio602831_PlaylistManager.EXTRA_NOPREFIX_FILENAME);
            // Defaults to one day when the intent has no max-age extra.
            long maxAgeMillis = intent.getLongExtra(
                    EXTRA_PREFIX + EXTRA_NOPREFIX_MAX_AGE_MILLISECS,
                    TimeUnit.DAYS.toMillis(1));

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
            }
            else {
                Playlist pl = loadPlaylist(filename, maxAgeMillis);
                // Report cancellation if the service, the loader or the expander was cancelled.
                if (cancelled || loader != null && loader.isCancelled() ||
                        expander != null && expander.isCancelled()) {
                    // Cancellation wins over a non-null result, in which case currentPlaylist
                    // keeps its old value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                }
                else if (pl != null) {
                    // Loaded.
                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix() + BROADCAST_NOPREFIX_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending, so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = pl;
                        broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_NOPREFIX_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_NOPREFIX_PLAYLIST_ID, pl.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Not loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getPrefix() + BROADCAST_NOPREFIX_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is NOT_FOUND, STALE or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_NOPREFIX_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_NOPREFIX_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
        }
        else if ((getPrefix() + ACTION_NOPREFIX_EXPAND).equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Needs an earlier successful load or setCurrentPlaylist; otherwise the expand ends
            // with ERROR_EXPANDING.
            Playlist pl = currentPlaylist;
            if (pl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
            }
            else {
                String plid = pl.id;
                // Missing ids default to 0, and getStringArray throws Resources.NotFoundException
                // for an id it cannot find, so callers must supply all four.
                int filesResId = intent.getIntExtra(
                        EXTRA_PREFIX +
                        Audio602831_PlaylistManager.EXTRA_NOPREFIX_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(
                        EXTRA_PREFIX +
                                Audio602831_PlaylistManager.EXTRA_NOPREFIX_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_PREFIX +
                                Audio602831_PlaylistManager.EXTRA_NOPREFIX_DESCRIPTIONS_RES_ID,
                        0);
                int trackTypesResId = intent.getIntExtra(
                        EXTRA_PREFIX +
                                Audio602831_PlaylistManager.EXTRA_NOPREFIX_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_PREFIX +
                        Audio602831_PlaylistManager.EXTRA_NOPREFIX_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test; with the save flag set, savePlaylist then
                // records ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_PREFIX + EXTRA_NOPREFIX_SAVE_AFTER_EXPANDING,
                            false);
                }

                Playlist expandedPl = null;
                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, pl.id);
                    return;
                }
                else if (pl != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // Stored in the field before expand runs, so a cancel from the main thread
                        // reaches it; the original playlist's metadata is copied onto it.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            expander.author = pl.author;
                            expander.artwork = pl.artwork;
                            expander.description = pl.description;
                            expander.link = pl.link;
                            expandedPl = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander was cancelled.
                if (expander != null && expander.isCancelled()) {
                    // Cancellation wins even if a playlist was built; plid, taken before
                    // expanding, identifies the original playlist in the error.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, plid);
                }
                else if (expandedPl != null) {
                    // EXPANDED is written and AudioService notified before currentPlaylist
                    // changes; a following save then moves the status to SAVING and on to SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPl);
                    if (expandedPl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix() + BROADCAST_NOPREFIX_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPl;
                        broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_NOPREFIX_PLAYLIST_ID,
                                expandedPl.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPl, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, plid);
                }
            }
        }
        else if ((getPrefix() + ACTION_NOPREFIX_SAVE).equals(action)) {
            // savePlaylist writes SAVING again on success, or ERROR_SAVING on bad input.
            setStatus(PlaylistStatus.SAVING);

            Playlist pl = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_PREFIX +
                    Audio602831_PlaylistManager.EXTRA_NOPREFIX_FILENAME);
            savePlaylist(pl, filename);
        }
        else if ((getPrefix() + ACTION_NOPREFIX_CANCEL).equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public void onDestroy() {
        // Cancel the current operations.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
