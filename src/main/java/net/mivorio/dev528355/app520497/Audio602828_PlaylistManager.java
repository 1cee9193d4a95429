/*
 * Handles playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A load reads a stored playlist and
 * checks its timestamp against a maximum age. When the playlist is fresh, the load makes it the
 * static current playlist. Expand and save both work on that current playlist: expand builds a new
 * playlist from string-array resources and can then save it. Each step records a PlaylistStatus in
 * a volatile field and in SharedPreferences, so the static isLoading, isSaving and isExpanding
 * helpers can check progress from another component. A cancel intent is handled on the main thread
 * in onStartCommand and flags the running loader or expander, so the worker reports a cancellation
 * instead of a result.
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

public class Audio602828_PlaylistManager extends IntentService {

    /**
     * PREFIX names the SharedPreferences file and is also the base of every action and broadcast
     * name; getActionPrefix returns it with a trailing dot.
     */
    private static final String PREFIX = "net.mivorio.dev528355.app520497.Audio602828.PlaylistManager";
    
    // load action
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    /**
     * Holds the same string as FILENAME, so both constants read and write the same intent extra.
     */
    private static final String PLAYLIST_ASSET = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds; loadPlaylist runs its staleness check only when this is above
     * zero.
     */
    private static final String PLAYLIST_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // expand action
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    /**
     * Read only when the expand intent's filename extra is not the empty string.
     */
    private static final String SAVE_EXPANDED_PLAYLIST = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The four RES_ID extras are ids of string-array resources; a missing extra reads as 0.
     */
    private static final String FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // save action
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";

    // cancel action
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    // broadcasts
    private static final String BROADCAST_PREFIX = PREFIX + ".broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    /**
     * Not-loaded and error broadcasts carry the PlaylistStatus name under this key, so receivers
     * can tell the cause.
     */
    private static final String STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";

    // SharedPreferences keys
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives a single service instance; the loaded and expanded broadcasts set it,
     * and the EXPAND and SAVE actions read it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load and each save replaces this loader, so a cancel reaches only the most recent one.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Only a cancel intent sets this, and nothing in this class clears it. After a cancel, any
     * later LOAD or EXPAND handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    public Audio602828_PlaylistManager() {
        super("Audio602828_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns the staleness check off; without this extra, onHandleIntent would fall
     * back to the one-day default.
     */
    static Intent createLoadIntent(Context context, String playlistAsset) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio602828_PlaylistManager.class);
        loadIntent.putExtra(PLAYLIST_ASSET, playlistAsset);
        loadIntent.putExtra(PLAYLIST_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }

    public static String getActionPrefix() {
        return PREFIX + ".";
    }
    
    // save the status to SharedPreferences
    private void saveStatus(String key, PlaylistStatus status) {
        // The file name must stay equal to the one readStatus opens.
        SharedPreferences settings = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        // Stored as the enum name; readStatus turns it back into a constant with valueOf.
        editor.putString(key, status.name());
        // commit writes to disk before returning, which keeps the stored status in step with each
        // setStatus call on the worker thread.
        editor.commit();
    }

    /**
     * Sends the current status, plus the asset name and playlist id when they are known; a null
     * value is left out of the intent.
     */
    private void broadcastError(String callerAsset, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(STATUS, status.name());
        if (callerAsset != null) {
            statusIntent.putExtra(FILENAME, callerAsset);
        }
        if (null != playlistId) {
            statusIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastPlaylistSaved(String callerAsset) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(FILENAME, callerAsset);
        broadcastManager.sendBroadcast(statusIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored string that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            savedStatus = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    /**
     * @return True if the saved status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand may end
     * with a save.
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
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone so the save can finish. Otherwise a
        // pending or running loader is only marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
            // NOTE: don't wait for the loading or saving to stop, just signal them to stop
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect even while the worker is still busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // cancel the service
                stopSelf();
            }
        }
        // super still queues the cancel intent; when it reaches onHandleIntent, it matches none of
        // the actions.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * onHandleIntent is executed on a thread other than the UI thread so it's safe
     * to do long operations in it.
     * NOTE: if this is called with an existing earlier intent it will finish that one
     * before running for the current intent.
     * 
     * @param intent
     *      the intent sent to the service with parameters indicating the action to
     *      execute, etc.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String playlistAsset = intent.getStringExtra(PLAYLIST_ASSET);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty asset name fails at once with ERROR_LOADING, and loadPlaylist is
                // never called.
                if (playlistAsset == null || "".equals(playlistAsset)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistAsset, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistAsset, maxAgeMillisecs);
                    // if the loading was not cancelled
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, playlistAsset);
                        } else {
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            statusIntent.putExtra(STATUS, status.name());
                            statusIntent.putExtra(FILENAME, playlistAsset);
                            broadcastManager.sendBroadcast(statusIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistAsset, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This needs an earlier successful load or expand; otherwise it ends in
                // ERROR_EXPANDING with neither an asset nor an id in the broadcast.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    
                    final int filesId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    
                    final String playlistAsset = intent.getStringExtra(FILENAME);
                    boolean savePlaylist = false;
                    // A null filename also passes this test, so the save flag is read and
                    // savePlaylist later ends in ERROR_SAVING.
                    if (!"".equals(playlistAsset)) {
                        savePlaylist = intent.getBooleanExtra(SAVE_EXPANDED_PLAYLIST, false);
                    }
                    
                    Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else {
                        expandedPlaylist = expandPlaylist(playlist, filesId, titlesId, descriptionsId, trackTypesId);
                    }
                    // The expander can be marked cancelled from the main thread while
                    // expandPlaylist runs, so it is checked after the call returns.
                    if (expander != null && expander.isCancelled()) {
                        // expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // notify the AudioService
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (savePlaylist) {
                                savePlaylist(expandedPlaylist, playlistAsset);
                            }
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
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String playlistAsset = intent.getStringExtra(FILENAME);
                // If there is no current playlist, or the filename is null or empty, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(playlist, playlistAsset);
            }
        }
    }
    
    private void setStatus(PlaylistStatus _status) {
        status = _status;
        // Setting the field and persisting it together keeps the broadcast status and the value
        // readStatus sees the same.
        saveStatus(STATUS_KEY, status);
    }

    private Playlist loadPlaylist(String playlistAsset, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            
            try {
                // The time is taken before load runs, so the load's own duration does not add to
                // the measured age.
                long nowMillisecs = System.currentTimeMillis();
                playlistStore.load(this, playlistAsset);

                // nothing more to do if the loader was cancelled or failed
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // No playlist is returned. A failure sets ERROR_LOADING; after a cancel the
                    // status stays as the caller set it, or LOADING.
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: with a max age of 86400000 and a timestamp 90000000 ms before now,
                // 90000000 > 86400000 gives STALE and a null result. A timestamp later than now
                // gives a negative difference, which is also stale.
                long ageDiffMillisecs = nowMillisecs - playlistStore.timestamp;

                if (maxAgeMillisecs > 0 && (ageDiffMillisecs < 0 || ageDiffMillisecs > maxAgeMillisecs)) {
                    // timestamp is older than maxAgeMillisecs or in the future
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return playlist;
    }
    
    private Playlist expandPlaylist(Playlist playlist, int filesId, int titlesId,
            int descriptionsId, int trackTypesId) {
        Resources resources = getResources();
        if (resources != null) {
            // The expander is kept in a field so onStartCommand and onDestroy can cancel it from
            // the main thread.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            Playlist expandedPlaylist = null;
            if (expander != null) {
                // Each id must name a string-array resource; the four arrays are passed to expand
                // in this order.
                String[] filenames = resources.getStringArray(filesId);
                String[] titles = resources.getStringArray(titlesId);
                String[] descriptions = resources.getStringArray(descriptionsId);
                String[] mediaTypes = resources.getStringArray(trackTypesId);
                // The source playlist's author, image, description and version are copied over, so
                // the expanded playlist keeps them.
                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expander.description = playlist.description;
                expander.version = playlist.version;
                expandedPlaylist = expander.expand(filenames, titles, descriptions, mediaTypes)
                        .build();
            }
            return expandedPlaylist;
        } else {
            return null;
        }
    }
    
    /**
     * Every failure, whether a null playlist, a null or empty asset name or an IOException, ends
     * in ERROR_SAVING and an error broadcast with the asset name.
     */
    private void savePlaylist(Playlist playlist, String playlistAsset) { 
        boolean playlistSaved = false;
        
        if (playlist != null && playlistAsset != null && !"".equals(playlistAsset)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, and while the status is SAVING, onDestroy leaves it
            // running.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                
                try {
                    playlistStore.save(this, playlistAsset);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistAsset);
                    playlistSaved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        if (!playlistSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistAsset, null);
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String playlistAsset) {
        if (playlist != null) {
            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Setting currentPlaylist here is what makes the loaded playlist available to later
            // EXPAND and SAVE intents.
            currentPlaylist = playlist;
            statusIntent.putExtra(FILENAME, playlistAsset);
            statusIntent.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(statusIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces its source as the current one, so a later SAVE writes
            // the expanded version.
            currentPlaylist = playlist;
            statusIntent.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(statusIntent);
        }
    }
}
