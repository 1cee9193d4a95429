/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action, and reports each outcome as a local broadcast carrying
 * a status name, filename or playlist id. Each status change goes into the status field and is
 * also committed to private shared preferences, so static helpers such as readStatus and isLoading
 * can report progress to other components. The last loaded or expanded playlist lives in a static
 * field shared across service instances. Expand builds on it and save writes it, so a load (or
 * setLoadedPlaylist) must come first. A cancel intent is acted on in onStartCommand on the main
 * thread, ahead of the queue, by marking the current loader and expander cancelled and stopping
 * the service.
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
 * An {@link IntentService} that loads, expands and saves the {@link Playlist} used by the audio app
 * in the background and reports the results through local broadcasts.
 */
public class Audio604216_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; a successful load or expand replaces it,
     * expand and save read it, and other classes reach it through getLoadedPlaylist and
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Written on the worker thread while a load or save runs and read on the main thread by
     * onStartCommand and onDestroy; volatile lets a cancel see the loader or expander currently in
     * use.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Always holds the last value passed to setStatus; error and not-loaded broadcasts copy its
     * name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never reset here, so it stays true for the rest of this
     * instance's life and every later load or expand it handles reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, before any intent is handled; all outgoing broadcasts go through it
     * and so stay inside the app process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Prefix shared by every incoming action and outgoing broadcast, and returned by
     * getActionPrefix.
     */
    private static final String ACTION_BASE = "net.mivorio.dev528355.app520497.Audio604216.PlaylistManager.";

    // Incoming Actions
    /**
     * Param: EXTRA_FILENAME
     * Param: EXTRA_MAX_AGE_MILLISECS
     */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    /**
     * Param: EXTRA_FILES_RES_ID
     * Param: EXTRA_TITLES_RES_ID
     * Param: EXTRA_DESCRIPTIONS_RES_ID
     * Param: EXTRA_TRACK_TYPES_RES_ID
     * Param: EXTRA_FILENAME
     * Param: EXTRA_SAVE_AFTER_EXPANDING
     */
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    /**
     * Takes only EXTRA_FILENAME and writes whatever playlist is currently held in loadedPlaylist.
     */
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    /**
     * Acted on in onStartCommand; it is still queued by the superclass, but onHandleIntent has no
     * branch for it, so it does nothing there.
     */
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    // Outgoing Actions
    public static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
    /**
     * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID of the playlist that became loadedPlaylist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS, which tells why nothing was loaded, and EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * IMPORTANT: If an expanded playlist is saved, then {@link #BROADCAST_PLAYLIST_SAVED} is sent
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries only EXTRA_FILENAME; a failed save sends BROADCAST_ERROR instead.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age in milliseconds of a stored playlist before it is considered stale. Values of 0 or less disable the check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The default max age before a playlist is considered stale: 24 hours
     */
    private static final long DEFAULT_MAX_AGE = 24L * 60L * 60L * 1000L;

    /**
     * Generally associated with the broadcast actions
     */
    public static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    /**
     * If a new playlist is loaded, it's ID is included in notifications
     */
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Used by the {@link #ACTION_EXPAND} action
     */
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Resource ids of string arrays read with getIntExtra, so an absent extra becomes 0.
     */
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Used by the {@link #ACTION_EXPAND} action to indicate that the new playlist should be saved
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Stores the current status in the preferences.
     */
    private static final String PREF_NAME = "net.mivorio.dev528355.app520497.Audio604216.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name and from which readStatus parses it back.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * The name passed to the superclass names the worker thread that runs onHandleIntent.
     */
    public Audio604216_PlaylistManager() {
        super("Audio604216_PlaylistManager");
    }

    /**
     * Builds an intent that loads the playlist stored at the specified filename, regardless of its age.
     * @param context The context
     * @param filename The name of the file to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Giving both the action and this class makes the intent explicit, so it starts this
        // service and onHandleIntent dispatches on the action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604216_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 takes the maxAgeMillis < 1 branch in loadPlaylist, so any stored
        // timestamp is accepted; a load intent without this extra would fall back to
        // DEFAULT_MAX_AGE, 86,400,000 ms.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the stored copy
     * is young enough; then it sets FRESH and notifies AudioService. Otherwise it returns null
     * with status STALE, NOT_FOUND or ERROR_LOADING, or with status still LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in the field so a cancel from onStartCommand or onDestroy can mark this loader
        // while load runs.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Captured before load, so age is measured from when loading began, not from when
                // it finished.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);

                // On cancel no status is set here, so the caller still sees LOADING. A failure
                // sets ERROR_LOADING.
                if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit and status becomes STALE; a timestamp later than
                    // now gives a negative age, which is also STALE unless the check is disabled
                    // by a value below 1.
                    if(maxAgeMillis < 1 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if(null != preferences && preferences.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Copies the current status field, so callers set the status first; every caller here does.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if(null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is stored before this returns and readStatus
     * in another component sees it.
     */
    private void saveStatusPreference(String prefKey, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if(null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if(null != editor) {
                editor.putString(prefKey, status.name());
                editor.commit();
            }
        }
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio604216_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Null playlist or null or empty filename fails at once with ERROR_SAVING. Success sets SAVED
     * and sends BROADCAST_PLAYLIST_SAVED. An IOException sets ERROR_SAVING and sends
     * BROADCAST_ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader left from an earlier load; onDestroy leaves this loader alone while
        // status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if(null != playlistStore) {
            try {
                playlistStore.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step; every status change in this class passes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference(PREF_KEY_STATUS, this.status);
    }

    /**
     * @return The currently loaded playlist if there is one, if not, then null.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a check for either reports an
     * expand in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a loader that is pending or running is marked cancelled on destroy, and not while
        // status is SAVING; a running expander is cancelled regardless.
        if(status != PlaylistStatus.SAVING && null != playlistStore && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(null != expander && (expander.isRunning() || expander.isPending())) {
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
                // createLoadIntent always passes 0 here; any other sender that omits the extra
                // gets the 24-hour limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                if(null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Discard the result if loading or expanding was cancelled in the meantime
                    if(cancelled || (null != playlistStore && playlistStore.isCancelled()) || (null != expander && expander.isCancelled())) {
                        // A cancel takes priority over any result, so a playlist read just before
                        // the cancel is dropped and loadedPlaylist keeps its old value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(null != playlist) {
                        if(playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Only a load that finished without cancel replaces the shared
                            // playlist, and it does so before the broadcast goes out, so receivers
                            // can read it through getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status says why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(errorIntent);
                    }
                } else {
                    // A null or empty filename fails without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist already in memory; without one it ends in
                // ERROR_EXPANDING with neither filename nor id in the broadcast.
                Playlist loadedPlaylist = getLoadedPlaylist();
                if(null != loadedPlaylist) {
                    Playlist playlist = null;
                    String playlistId = loadedPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving; a null filename with the extra set still
                    // yields true, and savePlaylist then reports ERROR_SAVING.
                    final boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if(null != loadedPlaylist) {
                        Resources res = getResources();
                        if(null != res) {
                            // Stored in the field before the work starts so a cancel from the main
                            // thread can reach it.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if(null != expander) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Set the original list as the base list
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.files = loadedPlaylist.files;
                                playlistExpander.descriptions = loadedPlaylist.descriptions;
                                playlistExpander.titles = loadedPlaylist.titles;
                                playlistExpander.trackTypes = loadedPlaylist.trackTypes;

                                // The resource arrays go to expand with the loaded playlist's
                                // lists as the base, and build produces a new playlist, leaving
                                // loadedPlaylist unchanged until the success branch below.
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after building, so a cancel during expand discards the new playlist
                    // and keeps the previous one.
                    if(null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded result, which replaces loadedPlaylist just below.
                        AudioService.onPlaylistExpanded(playlist);

                        if(playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            Audio604216_PlaylistManager.loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(loadedIntent);
                        }

                        // Runs after the EXPANDED broadcast, so receivers get EXPANDED before
                        // SAVED or the save error.
                        if(autoSave) {
                            savePlaylist(playlist, filename);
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
                // savePlaylist sets SAVING again or, on a missing playlist or filename,
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Whatever the static field holds is saved; when nothing has been loaded it is
                // null and the save fails with ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(null != intent) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if(null != playlistStore) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(null != expander) {
                    expander.cancel();
                }

                // Stops the service; onDestroy then cancels any loader or expander still pending
                // or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // Names the screen calls these helpers by.
    static Intent buildLoadIntent(Context context, String filename) { return createLoadIntent(context, filename); }
}
