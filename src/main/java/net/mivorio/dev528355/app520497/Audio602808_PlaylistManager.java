/*
 * Runs playlist work on IntentService's single background thread: loading a playlist file,
 * expanding the current playlist from string-array resources, and saving a playlist to a file.
 * onHandleIntent sends each request to loadPlaylist, the expand code or savePlaylist. Each step
 * records a PlaylistStatus both in a field and in SharedPreferences, so the static helpers can
 * query progress from any context. Successful loads and expands replace a process-wide static
 * current playlist before a local broadcast announces the result. Cancel requests skip the queue:
 * onStartCommand handles them on arrival by flagging the running loader or expander.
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
 * An {@link android.app.IntentService} subclass for loading the playlist in the background.
 * Send it an {@link android.content.Intent} with the {@link #ACTION_LOAD ACTION_LOAD} action.
 * Broadcasts are sent when the loading is complete (or unsuccessful).
 *
 */
public class Audio602808_PlaylistManager extends IntentService {
    // IntentService can perform, e.g. ACTION_LOAD
    private static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio602808.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio602808.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio602808.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio602808.PlaylistManager.action.CANCEL";

    // Broadcast notifications, e.g. ERROR
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev528355.app520497.Audio602808.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist, for example a stale file or a missing file.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev528355.app520497.Audio602808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev528355.app520497.Audio602808.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev528355.app520497.Audio602808.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_STATUS and, when known, the filename or the playlist id of the failed request.
     */
    public static final String BROADCAST_ERROR = "net.mivorio.dev528355.app520497.Audio602808.PlaylistManager.broadcast.ERROR";

    // Extra data for the Intents, e.g. FILENAME, PLAYLIST_ID, MAX_AGE, STATUS
    public static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    /**
     * These four extras hold ids of string-array resources that the expand step reads. A missing
     * extra reads as 0, which names no resource, so getStringArray would throw
     * Resources.NotFoundException.
     */
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the freshness test; a load intent without this extra uses
     * a 24-hour limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";

    /** Holds the current playlist, after a successful load or expand operation. */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared in this class, so later loads and expands in
     * the same instance are also treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * This field is reused by savePlaylist, so it may hold a saving loader rather than a loading
     * one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * SharedPreferences file where setStatus stores the status under the key "STATUS".
     */
    private static final String PREFS = "net.mivorio.dev528355.app520497.Audio602808.PlaylistManager";

    public Audio602808_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio602808_PlaylistManager");
    }

    // Static utility method for creating a LOAD intent; this can be used
    // by classes that want to call our intent
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent, so only this service receives it.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio602808_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max file age of 0 disables the staleness check.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public static String getActionPrefix() {
        // Matches the start of the action and broadcast names, but not the extra names, which use
        // a shorter prefix.
        return "net.mivorio.dev528355.app520497.Audio602808.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, because every branch of onHandleIntent may
        // broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the saving loader, so it is left to run; only an
        // unfinished load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Load, expand or save a playlist, update the current playlist if successful, and
     * broadcast this information.
     *
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time, in the order the
        // intents arrived.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
                final long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A null or empty name skips loading and falls through to ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxFileAge);
                    // if cancelled, forget what was just loaded
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // loadPlaylist may already have produced a playlist here, but it is
                        // dropped and never becomes current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist see it.
                        setCurrentPlaylist(playlist);
                        bi.putExtra(EXTRA_FILENAME, filename);
                        bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(bi);
                    } else {
                        Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
                        bi.putExtra(EXTRA_STATUS, status.name());
                        bi.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(bi);
                    }
                } else {
                    // Also reached for a null filename, in which case the error broadcast carries
                    // no filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_CANCEL.equals(action)) {
                ; // Cancelling is handled in onStartCommand (not onHandleIntent)
            } else if (ACTION_SAVE.equals(action)) {
                // Status is set before the null check in savePlaylist, so a missing current
                // playlist goes from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist savingPlaylist = getCurrentPlaylist();
                savePlaylist(savingPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist savingPlaylist = getCurrentPlaylist();
                if (savingPlaylist != null) {
                    // Saved here so the broadcasts below can name the playlist even if expansion
                    // yields nothing.
                    String playlistId = savingPlaylist.id;
                    int fileId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name is excluded here; a null name reaches savePlaylist, which
                    // reports ERROR_SAVING for it.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion started ends the request with no
                    // resources read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savingPlaylist.id);
                        return;
                    } else if (savingPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Kept in a field so that onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(savingPlaylist.id, savingPlaylist.name);
                            if (expander != null) {
                                // The four arrays are passed to expand together; their contents
                                // come from the resource ids in the intent.
                                String[] files = r.getStringArray(fileId);
                                String[] titles = r.getStringArray(titleId);
                                String[] descriptions = r.getStringArray(descriptionId);
                                String[] trackTypes = r.getStringArray(trackTypeId);
                                // expander takes the remaining attributes from the collapsed playlist
                                expander.artUrl = savingPlaylist.artUrl;
                                expander.artResId = savingPlaylist.artResId;
                                expander.artDims = savingPlaylist.artDims;
                                expander.isShoutcast = savingPlaylist.isShoutcast;
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancel during expand wins even if a playlist
                    // was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order: set status, notify AudioService, set the current playlist,
                        // broadcast, then save if asked. A save therefore starts only after
                        // receivers have seen the expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist, which becomes current
                        // just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        bi.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(bi);
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
        }
    }

    /**
     * Returns a playlist only for a fresh, successful, uncancelled load; every other outcome
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before load runs, so the age is measured from the start of the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // In both of these cases null is returned; a failure also sets ERROR_LOADING.
                if (loader.isCancelled()) {
                    ; // cancelled, nothing to return
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING); // loading failed, nothing to return
                } else {
                    // A negative age means the file timestamp is later than now.
                    long age = now - loader.timestamp;
                    // Example: with a limit of 86,400,000 and a file saved 2 hours ago, age is
                    // 7,200,000, so the file is fresh. A timestamp 1 ms in the future gives age
                    // -1, which counts as stale, as does any age over the limit. A limit of 0
                    // makes every file fresh.
                    boolean fresh = !(maxAgeMillis > 0) || (age >= 0 && age <= maxAgeMillis);

                    if (fresh) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; a
                // missing file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Called for each start request. A cancel action is handled here right away:
     * the cancelled flag is set, any running loader or expander is cancelled,
     * and the service is stopped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf ends the service after the queue has drained; onDestroy then cancels
                // anything still marked running or pending.
                stopSelf();
            }
        }
        // The cancel intent is queued like any other and later reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Reads the last stored status; if nothing is stored it returns UNKNOWN. A stored name that is
     * not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    private void storeStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * Updates the field and the stored copy together; the broadcast methods read the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatusPreference("STATUS", status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction(BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast reports the current status field, so setStatus must run before this call.
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            bi.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(bi);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bi = new Intent();
        bi.setAction(BROADCAST_PLAYLIST_SAVED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bi);
    }

    /**
     * Built on the stored status, so callers outside the service can ask without binding to it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy checks for SAVING status so it does not cancel
            // this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returns early so the error steps below run only when the check or the save
                // fails.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the arguments fail the check or when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Static, so the value is shared by all instances and stays after this service is
        // destroyed; it is null until the first successful load or expand.
        Audio602808_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Be careful to make any needed defensive copies of the playlist's mutable fields
     * if it will be used for any sort of time-consuming operation, since it may change
     * before that operation is completed.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
