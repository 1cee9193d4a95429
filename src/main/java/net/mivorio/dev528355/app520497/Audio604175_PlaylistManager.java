/*
 * Runs playlist requests one at a time on the IntentService worker thread and reports each outcome
 * by local broadcast. onHandleIntent dispatches on the action: loading and saving go through a
 * Playlist.PlaylistLoader, and expanding builds a new playlist from four string-array resources
 * with a Playlist.PlaylistExpander seeded from the current playlist. The current playlist lives in
 * a static field shared with the static helpers. Every status change is kept in a volatile field
 * and in private SharedPreferences, so other components can query it through readStatus. A CANCEL
 * intent is acted on in onStartCommand on the main thread, which sets a flag and cancels the
 * active loader or expander while a request is still running.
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

public class Audio604175_PlaylistManager extends IntentService {

    /**
     * Common prefix of every action and broadcast name below; getPrefix hands it to other classes.
     */
    private static final String PREFIX = "net.mivorio.dev528355.app520497.Audio604175.PlaylistManager.";
    /**
     * Preferences file that holds only the persisted status.
     */
    private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio604175.PlaylistManager";
    private static final String LOAD_ACTION = PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = PREFIX + "action.CANCEL";
    /**
     * Preferences key for the status written by setStatus; broadcasts carry the status under
     * STATUS_EXTRA0 instead.
     */
    private static final String STATUS_EXTRA = "STATUS";
    private static final String FILENAME_EXTRA = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds; onHandleIntent uses one day when the extra is absent, and 0 turns
     * the check off.
     */
    private static final String MAX_AGE_EXTRA = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four extras name string-array resources read during expansion; a missing extra reads
     * as 0.
     */
    private static final String FILES_RES_ID_EXTRA = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_ID_EXTRA = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    private static final String LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED_BROADCAST = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED_BROADCAST = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = PREFIX + "broadcast.ERROR";
    private static final String STATUS_EXTRA0 = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist survives between service instances and the static helpers can reach
     * it; it is null until a load succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Loader, expander and flag are volatile because onStartCommand and onDestroy cancel them on
     * the main thread while the worker uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio604175_PlaylistManager() {
        // Names the worker thread.
        super("Audio604175_PlaylistManager");
    }

    /* default */ static Intent createLoadIntent(Context context, String filename) {
        final Intent i = new Intent(LOAD_ACTION, null, context, Audio604175_PlaylistManager.class);
        i.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 skips the staleness check, so the playlist is always loaded.
        i.putExtra(MAX_AGE_EXTRA, 0L);
        return i;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Returns the playlist only when the load succeeded and the file is young enough, otherwise
     * null with the reason stored as status. For example, with a one-day limit of 86400000 ms and
     * a timestamp 90000000 ms old, fileAge exceeds the limit and the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        PlaylistStatus newStatus = null;
        // Kept in the field so a cancel arriving mid-load can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Taken before loading, so time spent reading the file does not count toward its age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                p = null;
                if (loader.hasFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } else {
                final long fileAge = now - loader.timestamp;
                // A negative age means a timestamp later than now, which is also treated as stale.
                if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                    p = null;
                    newStatus = PlaylistStatus.STALE;
                } else {
                    p = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only after FRESH is stored.
                    AudioService.onPlaylistLoaded(p);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException one because FileNotFoundException is
            // its subclass.
            p = null;
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            p = null;
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        // A cancelled loader sets no status here, so the status stays LOADING and the caller
        // reports it.
        if (newStatus != null) {
            setStatus(newStatus);
        }
        return p;
    }

    /* default */ static PlaylistStatus readStatus(ContextWrapper context) {
        // Returned when no status has ever been persisted.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_EXTRA)) {
            final String s = prefs.getString(STATUS_EXTRA, PlaylistStatus.UNKNOWN.name());
            // Stored values come from name() in persistStatus, so valueOf maps them back; any
            // other string would make it throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process get it.
     */
    private void broadcastSaved(String filename) {
        final Intent i = new Intent();
        i.setAction(SAVED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries the current status, so callers set the failure status before calling this; filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        final Intent i = new Intent();
        i.setAction(ERROR_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS_EXTRA0, status.name());
        if (filename != null) {
            i.putExtra(FILENAME_EXTRA, filename);
        }
        if (id != null) {
            i.putExtra(PLAYLIST_ID_EXTRA, id);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit writes synchronously, so a readStatus right after setStatus sees the new value.
     */
    private void persistStatus(String name, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) {
            return;
        }
        ed.putString(name, status.name());
        ed.commit();
    }

    /* default */ static void setCurrentPlaylist(Playlist p) {
        // Installs the playlist that a later EXPAND or SAVE request will work on.
        currentPlaylist = p;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise moves
     * through SAVING to SAVED or ERROR_SAVING and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the loader field, where onDestroy leaves it alone because the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Routing every change through here keeps the field and the preferences in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS_EXTRA, newStatus);
    }

    /* default */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* default */ static boolean isExpanding(ContextWrapper context) {
        // These checks read the preferences, not the field, so they work from any component
        // without a service instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /* default */ static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /* default */ static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers rely on this having run, which the framework guarantees before
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null) {
            return;
        }
        final String action = workIntent.getAction();
        Intent i = null;
        if (LOAD_ACTION.equals(action)) {

            // Stored before the extras are read, so isLoadingOrExpanding reports true for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = workIntent.getStringExtra(FILENAME_EXTRA);
            long maxAge = 86400000L;
            maxAge = workIntent.getLongExtra(MAX_AGE_EXTRA, maxAge);
            if (filename != null && !"".equals(filename)) {

                final Playlist p = loadPlaylist(filename, maxAge);
                // Cancellation may come from the CANCEL flag, the loader, or a leftover expander,
                // and it takes precedence over any result.
                if (cancelled || loader != null && loader.isCancelled() ||
                        expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (p != null) {
                    if (p != null) {
                        i = new Intent();
                        i.setAction(LOADED_BROADCAST);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on a successful load.
                        currentPlaylist = p;
                        i.putExtra(FILENAME_EXTRA, filename);
                        i.putExtra(PLAYLIST_ID_EXTRA, p.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    i = new Intent();
                    i.setAction(NOT_LOADED_BROADCAST);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    i.putExtra(STATUS_EXTRA0, status.name());
                    i.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Taken as a snapshot so a concurrent setCurrentPlaylist cannot change which playlist
            // is expanded.
            final Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String basePlaylistId = basePlaylist.id;
            Playlist expandedPlaylist = null;

            final int filesResId = workIntent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            final int titlesResId = workIntent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            final int descResId = workIntent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            final int trackTypesResId = workIntent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            final String filename = workIntent.getStringExtra(FILENAME_EXTRA);
            // A null filename passes this test, and savePlaylist then rejects it with
            // ERROR_SAVING.
            final boolean write = !"".equals(filename) &&
                    workIntent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

            // The flag was set by an earlier CANCEL intent.
            if (cancelled) {
                expandedPlaylist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else if (basePlaylist == null) {
                expandedPlaylist = null;
            } else {
                final Resources res = getResources();
                if (res == null) {
                    expandedPlaylist = null;
                } else {
                    expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                    if (expander == null) {
                        expandedPlaylist = null;
                    } else {
                        // Each id must name a string-array resource; an absent extra gives 0, for
                        // which getStringArray throws Resources.NotFoundException.
                        final String[] tracks = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        final Playlist.PlaylistExpander pe = expander;
                        // Carries the base playlist's settings, options, flags and extras over to
                        // the expanded one.
                        pe.settings = basePlaylist.settings;
                        pe.options = basePlaylist.options;
                        pe.flags = basePlaylist.flags;
                        pe.extras = basePlaylist.extras;
                        final Playlist.PlaylistExpander ex =
                                pe.expand(tracks, titles, descriptions, trackTypes);
                        expandedPlaylist = ex.build();
                    }
                }
            }
            // Checked after expand returns, because a cancel can arrive while it runs.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService learns of the new playlist before any broadcast receiver does.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    i = new Intent();
                    i.setAction(EXPANDED_BROADCAST);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    i.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                }
                // Saving follows the EXPANDED broadcast, so the status moves on to SAVING and then
                // SAVED or ERROR_SAVING.
                if (write) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
            }
        } else if (SAVE_ACTION.equals(action)) {
            // Set here as well so that even a rejected save passes through SAVING before
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist p = currentPlaylist;
            savePlaylist(p, workIntent.getStringExtra(FILENAME_EXTRA));
        } else if (CANCEL_ACTION.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be busy, so a cancel takes effect at
        // once instead of waiting in the queue; super still queues the intent, and onHandleIntent
        // ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Names the screen calls these helpers by.
    static Playlist getLoadedPlaylist() { return getCurrentPlaylist(); }
    static void setPendingPlaylist(Playlist p) { setCurrentPlaylist(p); }
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
    /**
     * True only while the persisted status is LOADING or EXPANDING.
     */
    static boolean isRunning(ContextWrapper context) { return isLoadingOrExpanding(context); }
    /**
     * True exactly when the persisted status is SAVING or EXPANDING.
     */
    static boolean isSaved(ContextWrapper context) { return isSavingOrExpanding(context); }
}
