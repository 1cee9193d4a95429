/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step's status both in a field and in private shared preferences, and reports the
 * outcome through local broadcasts. Loading reads a file through a loader and checks its age.
 * Expanding builds a new playlist from four string-array resources plus the current playlist's
 * metadata, and can then save it. Saving writes the current playlist to a file. A successful load
 * or expand replaces the static current playlist, so an expand or save only has something to work
 * on after a load or a call to setCurrentPlaylist. Cancel requests are caught on the main thread
 * in onStartCommand, before the queued work reaches them.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio604160_PlaylistManager extends IntentService {

    /**
     * Every action and every broadcast action is built on this prefix, so receivers can match them
     * with getActionPrefix.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio604160.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys are built on a different string from ACTION_PREFIX, so they do not start with the
     * value getActionPrefix returns.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";

    /**
     * Private preferences file that holds only the STATUS key, written on every status change.
     */
    private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio604160.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so it outlives the service instance, which stops once its queue is empty. A playlist
     * loaded in one run can then be expanded or saved in a later run and read through the static
     * getters.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because it is written on the worker thread and read from onStartCommand and
     * onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared for the rest of this service instance, so
     * every later load or expand handled by this instance reports itself as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age. Without this extra, the one-day
     * default in onHandleIntent would apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio604160_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Prefix of the actions and broadcasts
     */
     public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio604160_PlaylistManager() {
        super("Audio604160_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, which lets a cancel
        // reach a loader or expander the worker is busy with. The cancel intent is still passed to
        // super and queued, but onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so a save that is in progress is not
        // interrupted when the service is destroyed.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It is used only
                // when the intent carries no max-age extra.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked three ways: the service flag, the loader's state,
                    // and the state of any expander left from an earlier expand in this instance.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // Broadcast if loaded or not loaded
                        if (loadedPlaylist == null) {
                            // The status extra here carries the result loadPlaylist set, such as
                            // NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell why no
                            // playlist arrived.
                            Intent bi = new Intent();
                            bi.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            bi.putExtra(EXTRA_STATUS, status.name());
                            bi.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(bi);
                        }
                        else {
                            Intent bi = new Intent();
                            bi.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only when the load succeeded and
                            // nothing was cancelled.
                            currentPlaylist = loadedPlaylist;
                            bi.putExtra(EXTRA_FILENAME, filename);
                            bi.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(bi);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static field so the whole expand works on one
                // playlist, even if setCurrentPlaylist is called meanwhile.
                Playlist expandingPlaylist = currentPlaylist;
                if (expandingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = expandingPlaylist.id;
                Playlist expandedPlaylist = null;
                // Each resource id is 0 when its extra is absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is true and the filename is not empty. A null
                // filename still passes this check, and savePlaylist later rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding
                        = !"".equals(filename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this intent was handled stops here, before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandingPlaylist.id);
                    return;
                }
                else if (expandingPlaylist != null){
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel the
                        // expand while it runs. The metadata fields are copied from the source
                        // playlist so the expanded one keeps them.
                        expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = expandingPlaylist.description;
                            expander.album = expandingPlaylist.album;
                            expander.author = expandingPlaylist.author;
                            expander.artwork = expandingPlaylist.artwork;
                            expandedPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel takes precedence even if expand produced a playlist. That result is
                // then discarded and currentPlaylist is left unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null){
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before the broadcast goes
                    // out and before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent bi = new Intent();
                    bi.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    bi.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                    broadcastManager.sendBroadcast(bi);
                    // The save reports through its own PLAYLIST_SAVED or ERROR broadcast, sent
                    // after PLAYLIST_EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(currentPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at this point. If there is none, savePlaylist
                // sets ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns UNKNOWN when the key is absent. Otherwise the stored enum name is mapped back with
     * valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREF_STATUS)) {
                String statusName = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The field is updated before the preference because broadcastError reads the field. Callers
     * must set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so readStatus already sees the
                // new status when the following broadcast arrives.
                editor.commit();
            }
        }
    }

    /**
     * Replaces the loader field with one that wraps the playlist. Because status is SAVING during
     * the write, onDestroy does not cancel it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when this request
                // started. For example, with maxAge 86,400,000 and a loader timestamp 90,000,000
                // ms earlier, the age exceeds the limit: status becomes STALE and null is
                // returned. A negative age, meaning a timestamp in the future, also gives STALE
                // unless maxAge is 0 or less.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancellation the method returns null without changing status, and
                // onHandleIntent then sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isCancelled()) {
                    // the loader was notified to cancel
                    // or is in the CANCELLED state
                    // so don't do anything more
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    long ageInMillis = currentTimeMillis - loader.timestamp;
                    if (maxAge <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAge)) {
                        // FRESH is set and AudioService is notified here, before onHandleIntent
                        // sends PLAYLIST_LOADED.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, separate from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastSaved(String filename) {
        Intent bi = new Intent();
        bi.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must check for the
     * extras before using them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction(ACTION_PREFIX + "broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bi.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bi);
    }

    // Names the screen calls these helpers by.
    static Playlist getPlaylist() { return getCurrentPlaylist(); }
    static void setPendingPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
    static String getPrefix() { return getActionPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
    /**
     * Counts only SAVING and EXPANDING, so a load in progress does not make this true.
     */
    static boolean isBusy(ContextWrapper context) { return isSavingOrExpanding(context); }
    static boolean isExpandingOrSaving(ContextWrapper context) { return isSavingOrExpanding(context); }
    /**
     * True once any load, expand or setPendingPlaylist in this process has stored a playlist in
     * the static field.
     */
    static boolean isPlaylistAvailable(ContextWrapper context) { return getCurrentPlaylist() != null; }
}
