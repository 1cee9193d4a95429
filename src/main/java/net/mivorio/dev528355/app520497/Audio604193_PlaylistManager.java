/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. ACTION_LOAD reads a file through
 * Playlist.PlaylistLoader and, if it is young enough, keeps it in a static slot. ACTION_EXPAND
 * needs that slot filled first: it fills the playlist out from four string-array resources through
 * Playlist.PlaylistExpander, stores the result back and may save it. ACTION_SAVE writes whatever
 * the slot holds. Each status change is also committed to private shared preferences, so static
 * helpers can report progress to other components without a reference to the service.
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

public class Audio604193_PlaylistManager extends IntentService {

    /**
     * Built from getActionPrefix during class initialisation, so every action and broadcast name
     * shares one prefix.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    public static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";
    public static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    /**
     * Only createLoadIntent sets this extra, always to 0; an intent built any other way falls back
     * to the 24-hour default in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";

    private static final String SHARED_PREF_KEY =
            "net.mivorio.dev528355.app520497.Audio604193.PlaylistManager";
    private static final String SHARED_PREF_STATUS =
            "STATUS";

    /**
     * Static, so the playlist outlives each service instance; expand and save read it here, and a
     * successful load or expand replaces it.
     */
    private static Playlist loadedPlaylist = null;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * These fields are written on the worker thread in onHandleIntent and on the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Reused by savePlaylist for the writing loader, so after a save it no longer refers to the
     * last load.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value committed to preferences by setStatus; broadcastError and the not-loaded
     * broadcast read this field to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio604193_PlaylistManager() {
        super(Audio604193_PlaylistManager.class.getSimpleName());
    }

    static public String getActionPrefix() {
        return "net.mivorio.dev528355.app520497.Audio604193.PlaylistManager.";
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context,
     * even while no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = readStatus(context);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here as well, because an expand may end in a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = readStatus(context);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts go through the app-local manager, so only receivers in this process see the
        // results.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Persisted before any work starts, so isLoadingOrExpanding is true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before it is widened
                // to long.
                long maxAgeInMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        1000 * 60 * 60 * 24); // Default to 24 hours.

                Playlist loadedPlaylist = null;
                // A null or empty filename skips the loader entirely and reports ERROR_LOADING
                // with no filename extra.
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Intent broadcast;
                // Cancellation is checked after loadPlaylist returns: a loader cancelled mid-read
                // leaves status at LOADING, and this branch turns it into CANCELLED_LOADING.
                if (!cancelled &&
                    (loader == null || !loader.isCancelled()) &&
                    (expander == null || !expander.isCancelled())) {

                    if (loadedPlaylist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver that reacts by
                        // sending ACTION_EXPAND finds the playlist in place.
                        setLoadedPlaylist(loadedPlaylist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // Expansion works only on a playlist already stored by a successful load or by
                // setLoadedPlaylist; with none it reports ERROR_EXPANDING.
                Playlist fileList = getLoadedPlaylist();

                if (fileList == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so the error broadcasts after expanding can still name the playlist being
                // expanded.
                String playlistId = fileList.id;

                // Callers must supply all four array ids; a missing one stays 0, which
                // getStringArray cannot resolve to a resource.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty save name turns saving off; a null name still lets the flag through,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(saveFileName) ?
                        false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before expansion began stops here, before any resources
                // are read.
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, fileList.id);
                    return;
                } else if (fileList != null) {
                    Resources res = getResources();
                    if (res != null) {

                        // Assigned to the field before the work starts, so onStartCommand and
                        // onDestroy on the main thread can cancel this expander.
                        expander = new Playlist.PlaylistExpander(
                                fileList.id,
                                fileList.name);

                        if (expander != null) {

                            String[] files =
                                    res.getStringArray(filesResId);
                            String[] titles =
                                    res.getStringArray(titlesResId);
                            String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    res.getStringArray(trackTypesResId);

                            // The stored playlist's defaults are passed on, so the expanded
                            // playlist keeps them.
                            expander.defaultArtist = fileList.defaultArtist;
                            expander.defaultGenre = fileList.defaultGenre;
                            expander.defaultAlbum = fileList.defaultAlbum;
                            expander.defaultArtwork = fileList.defaultArtwork;

                            expandedPlaylist = expander.expand(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after building because cancel() can be called from the main thread while
                // expand or build runs.
                if (expander != null && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else {
                    if (expandedPlaylist != null) {

                        // Set before AudioService is told and before the broadcast, so a receiver
                        // that reads the persisted status sees EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the stored playlist with the expanded one, so a later
                            // ACTION_SAVE writes the expanded list.
                            setLoadedPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // Runs on the same worker call, so status goes EXPANDED, SAVING, then
                            // SAVED or ERROR_SAVING before the next queued intent starts.
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static slot holds; if nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                Playlist fileList = getLoadedPlaylist();

                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(fileList, saveFileName);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            // Cancel is handled here on the main thread as soon as the intent arrives; in
            // onHandleIntent it would queue behind the job it means to stop. The intent is still
            // queued afterwards, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly; onHandleIntent then
                    // sees isCancelled after load returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the loader that is writing the file, so it is left
        // alone so the write can finish.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored value is always a name written by
     * setStatus, which valueOf turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREF_KEY, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(SHARED_PREF_STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(
                                SHARED_PREF_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * EXTRA_STATUS is taken from the status field at send time, so each caller calls setStatus
     * first; for example, an empty load filename goes out as ERROR_LOADING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast;
        broadcast = new Intent();
        {
            broadcast.setAction(BROADCAST_ERROR);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            broadcast.putExtra(EXTRA_STATUS, status.name());
            if (filename != null) {
                broadcast.putExtra(EXTRA_FILENAME, filename);
            }
            if (playlistId != null) {
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Returns the playlist only when it is FRESH; otherwise it returns null and leaves STALE,
     * NOT_FOUND or ERROR_LOADING in status. A cancelled, non-failed load leaves LOADING for the
     * caller to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {

        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Sampled before load, so the age is measured from the start of the read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A max age of 0 or less turns the age check off. With the 24-hour default, a
                    // file stamped 2 hours ago gives age 7,200,000, which is at most 86,400,000,
                    // so it is FRESH. A stamp later than now gives a negative age, which counts as
                    // STALE.
                    if (maxAgeInMillisecs <= 0 ||
                            (age >= 0 && age <= maxAgeInMillisecs)) {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of a fresh playlist here, before onHandleIntent
                        // stores it and broadcasts.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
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

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist fileList, String filename) {

        // Rejects a null playlist or a null or empty name before any file is touched.
        if (fileList == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, which is why onDestroy checks for SAVING before
            // cancelling it.
            loader = new Playlist.PlaylistLoader(fileList);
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
    }

    /**
     * Uses commit, not apply, so the status is on disk before setStatus returns and a static
     * reader sees it at once.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {

        SharedPreferences.Editor prefs;
        SharedPreferences savedPrefs = getSharedPreferences(
                SHARED_PREF_KEY, Context.MODE_PRIVATE);
        if (savedPrefs != null) {
            prefs = savedPrefs.edit();
            if (prefs != null) {
                prefs.putString(key, status.name());
                prefs.commit();
            }
        }
    }

    /**
     * Keeps the instance field and the persisted copy in step; callers in this class change status
     * only through here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(SHARED_PREF_STATUS, newStatus);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist list) {
        loadedPlaylist = list;
    }

    /**
     * Builds a load request with max age 0, so any saved playlist that loads without failing
     * counts as FRESH whatever its timestamp.
     */
    static Intent createLoadIntent(
            Context context,
            String filename) {

        Intent intent = new Intent(Audio604193_PlaylistManager.ACTION_LOAD,
                null, context, Audio604193_PlaylistManager.class);

        intent.putExtra(Audio604193_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio604193_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                (long) 0);
        return intent;
    }

    // Names the screen calls these helpers by.
    static Playlist getPlaylist() { return getLoadedPlaylist(); }
    static void setPlaylist(Playlist list) { setLoadedPlaylist(list); }
    static String getPrefix() { return getActionPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
    /**
     * Both isActive and isBusy report true while EXPANDING; they differ only in whether LOADING or
     * SAVING also counts.
     */
    static boolean isActive(ContextWrapper context) { return isLoadingOrExpanding(context); }
    static boolean isBusy(ContextWrapper context) { return isSavingOrExpanding(context); }
}
