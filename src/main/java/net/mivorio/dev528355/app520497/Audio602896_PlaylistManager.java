/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast. Every step records a PlaylistStatus both in the status field
 * and in private shared preferences, so the static getStatus and is… helpers can read progress
 * from any context without binding to the service. A successful load or expand stores its playlist
 * in the static currentPlaylist, which a later expand request takes as input and a save request
 * writes out. A cancel intent is handled in onStartCommand on the calling thread, ahead of the
 * queue, by flagging the active loader and expander so the worker reports a CANCELLED_* status
 * instead of a result.
 */
package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands each queued intent to onHandleIntent on a single worker thread, so load,
 * expand and save requests never overlap with each other.
 */
public class Audio602896_PlaylistManager extends IntentService {
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read by onDestroy on the main thread; volatile keeps the
     * latest write visible there. It starts as UNKNOWN in memory only, while the preferences keep
     * whatever was last committed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each expand request; the main thread reads it in onStartCommand and onDestroy
     * to cancel the running expansion.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the loader for a load and also for a save, which is why onDestroy checks for SAVING
     * before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel intent and reset nowhere here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives the service instance for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    public Audio602896_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio602896_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
     * when maxAgeMillis is greater than 0. Intents built without this extra fall back to one day
     * instead.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio602896_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev528355.app520497.Audio602896.PlaylistManager.";
    }

    /**
     * Receivers registered for these broadcasts must match these exact strings; the extra keys
     * below use a different prefix from the actions.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int. It applies when a LOAD
     * intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    private static final String PREF_STATUS = "STATUS";
    private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio602896.PlaylistManager";

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is young
     * enough; otherwise it returns null and leaves the reason in status. For example, with a
     * one-day limit and a timestamp 30 hours old, fileAge is 108,000,000 ms, so the status becomes
     * STALE and the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist loadedPlaylist = null;
        // Stored in the field before loading starts so that a cancel arriving on the main thread
        // can reach this loader mid-load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // Captured before the read, so the age is measured from when the request started
                // rather than from when the read finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load leaves the status unchanged; a failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, is also treated as
                    // stale.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return loadedPlaylist;
                    }
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return loadedPlaylist;

            } catch (FileNotFoundException fnfe) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(newStatus);
        }
        return loadedPlaylist;
    }

    /**
     * Reads the last committed status from the same preferences file that saveStatus writes, so
     * any Activity or other ContextWrapper can query it without a service instance. It returns
     * UNKNOWN when nothing has been stored yet. Values are stored with name(), so valueOf maps
     * them back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus rval = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = ctx.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                rval = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return rval;
    }

    /**
     * The SAVED broadcast carries only the filename, not a playlist id.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the current status name so receivers can tell which failure occurred, which means
     * setStatus must be called first. The filename and id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filenameAttempted, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filenameAttempted != null)
            intent.putExtra(EXTRA_FILENAME, filenameAttempted);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the worker thread, so by the time setStatus returns,
     * getStatus callers see the new value.
     */
    private void saveStatus(String pref, PlaylistStatus statusValue) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, statusValue.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails with ERROR_SAVING before any loader is
     * created. The loader field is replaced by one wrapping this playlist, and SAVED plus its
     * broadcast happen only if save returns without an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        try {
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the persisted preference in step; every status change in this
     * class goes through here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted value rather than the instance field, so they report the
     * last committed status even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so broadcaster is set before any
        // broadcast is sent. All broadcasts stay inside this process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Do NOT cancel loading when saving.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Context appCtx = this;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding turns
                // true as soon as the request starts.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);
                    // Report a cancellation instead of the load result.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                        return;
                    }

                    if (loadedPlaylist != null) {

                        if (loadedPlaylist != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(ACTION_PLAYLIST_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = loadedPlaylist;
                            bIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            bIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(bIntent);
                        }
                    } else {
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent bIntent = new Intent();
                        bIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bIntent.putExtra(EXTRA_STATUS, status.name());
                        bIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcaster.sendBroadcast(bIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The input is the playlist currently held in currentPlaylist. If there is none,
                // the request ends with ERROR_EXPANDING and an error broadcast carrying no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // Callers must supply all four array resource ids; a missing extra gives 0,
                    // and getStringArray throws Resources.NotFoundException for that id.
                    int filesResourceId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving also needs a filename that is not the empty string. A null filename
                    // still passes this test, and savePlaylist then turns it into ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist loadedPlaylist = null;
                    // A cancel received before this point stops the request before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            Resources res = appCtx.getResources();
                            if (res != null)
                            {
                                // Stored in the field before expand runs so a cancel can reach it.
                                // The source playlist's options, settings, properties and extras
                                // are carried over by assignment.
                                expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResourceId);
                                    String[] titles = res.getStringArray(titlesResourceId);
                                    String[] descriptions = res.getStringArray(descriptionsResourceId);
                                    String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                    expander.options = playlistToExpand.options;
                                    expander.settings = playlistToExpand.settings;
                                    expander.properties = playlistToExpand.properties;
                                    expander.extras = playlistToExpand.extras;

                                    loadedPlaylist = expander.expand(files, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Report a cancellation that happened while expanding.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {

                        if (loadedPlaylist != null) {
                            // If saving follows, the status moves on to SAVING and then to SAVED
                            // or ERROR_SAVING, so the final persisted status reflects the save,
                            // not the expansion.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, which becomes
                            // currentPlaylist just after.
                            AudioService.onPlaylistExpanded(loadedPlaylist);
                            if (loadedPlaylist != null) {
                                Intent bIntent = new Intent();
                                bIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = loadedPlaylist;
                                bIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(bIntent);
                            }

                            if (saveAfterExpanding)
                                savePlaylist(loadedPlaylist, playlistFilename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);

                        }

                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING when no current playlist or
                // filename is present.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is cancelled by setting its state field directly, while the expander
                // is cancelled through its cancel method.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
