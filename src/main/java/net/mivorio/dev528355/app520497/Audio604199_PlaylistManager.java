/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. A load reads a playlist file, rejects it if it is
 * too old, and keeps the result in a static current playlist. An expand builds a new playlist from
 * string-array resources plus the current playlist's metadata, replaces the current playlist, and
 * may then save it. A save writes the current playlist to a file. Each step records a status both
 * in a field and in shared preferences, so static helpers can read progress without a service
 * instance.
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
 */
public class Audio604199_PlaylistManager extends IntentService {
    
    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast helper can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Action and broadcast names begin with getIntentPrefix(), but the extra names below use a
     * different prefix.
     */
    public static final String ACTION_LOAD =
            "net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL =
            "net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE =
            "net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
            "net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.action.EXPAND";
    
    public static final String BROADCAST_PLAYLIST_LOADED =
        "net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
        "net.mivorio.dev528355.app520497.Audio604199.PlaylistManager.broadcast.ERROR";
    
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
    public static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * 24 * 60 * 60 * 1000; used as the maximum playlist age when a load intent carries no max-age
     * extra.
     */
    private final static long ONE_DAY_MILLISECS = 86400000;
    
    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save, so onDestroy and a cancel request act on the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so screens can read and replace it through the getters without binding to the
     * service; it holds the last playlist loaded or expanded here.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Also names the shared preferences file where the status is kept.
     */
    static final String PLAYLIST_MANAGER_PREFIX =
            "net.mivorio.dev528355.app520497.Audio604199.PlaylistManager";
    
    /**
     * Returns UNKNOWN when no status has been stored yet; a stored value is turned back into the
     * enum by name, as saveStatus wrote it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFIX, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Reads the persisted status, not the field, so it works from any component holding a context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts here, because an expand may be followed by a save of the result.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadFromFile, so a playlist built here loads
     * however old it is.
     */
    static Intent createLoadIntent(Context caller, String playlistFileName) {
        Intent result = new Intent(ACTION_LOAD, null, caller, Audio604199_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistFileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return  result;
    }
    
    /**
     * Returns the prefix shared by the actions and broadcasts of this service.
     */
    public static String getIntentPrefix() {
        return PLAYLIST_MANAGER_PREFIX + ".";
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * The name is used for the worker thread that IntentService creates.
     */
    public Audio604199_PlaylistManager() {
        super("Audio604199_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader in use for a save is left running so the file write is not cut short; an
        // unfinished load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super and queued, which is why
                // onHandleIntent has an empty branch for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted first, so isLoadingOrExpanding reports true while the file is
            // read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; createLoadIntent passes 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadFromFile(filename, maxAge);
                    // Cancellation is tested before the null result, because a cancelled load also
                    // returns null and must report CANCELLED_LOADING rather than not-loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set by loadFromFile tells receivers why: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so a receiver calling getCurrentPlaylist sees the
                        // new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                // Expanding needs a playlist already loaded or set; without one the request fails
                // with ERROR_EXPANDING.
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept apart from current so the error broadcasts below can name the playlist.
                    String playlistId = current.id;
                    // All four array resource ids must be supplied, since a missing one defaults
                    // to 0, which is not a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null one still passes the flag
                    // through, so savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(current.id,
                                current.name);
                            if (expander != null) {
                                String[] fileNames =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist so the expanded one
                                // keeps its artist, artwork, album and genre.
                                expander.artist = current.artist;
                                expander.artwork = current.artwork;
                                expander.album = current.album;
                                expander.genre = current.genre;
                                playlist = expander.expand(fileNames, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand wins over any result it built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the new playlist before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        /*
                        ** Broadcast that playlist has been expanded.
                        */
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        /*
                        ** Save the playlist if requested.
                        */
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable. The status
     * says which.
     */
    private Playlist loadFromFile(String fileName, long maxAge) {
        Playlist result = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // The time is taken before reading, so the age is measured from the start of the
                // request. With maxAge 86400000 and a file stamped 25 hours earlier, age is
                // 90000000, which exceeds maxAge, so the status becomes STALE and null is
                // returned.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // If the loader was cancelled without failing, no status is set here; the caller
                // sees loader.isCancelled() and reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future.
                    boolean playlistIsStale = maxAge > 0 && (age < 0 || age > maxAge);
                    if (playlistIsStale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after the playlist is built, and AudioService is told
                        // only about a playlist that passed the age check.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, its parent type, so a missing file gets its own NOT_FOUND
            // status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return  result;
    }
    
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean error = false;
        // Both a null playlist and a missing or empty filename fall through to the single error
        // report at the end.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the loader field; onDestroy checks for SAVING so it does
            // not cancel this one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    // SAVED is set before the broadcast, so receivers that read the status see it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        }
        // The error status is set before broadcasting, because broadcastError copies the current
        // status into the intent.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance; the persisted copy serves the static readers.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(PLAYLIST_MANAGER_PREFIX, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status can be read back as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the reason from this status, so callers must call setStatus before
        // calling this method.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // A filename or playlist id is added only when known, so receivers must allow for either
        // being absent.
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Names the screen calls these helpers by.
    static Playlist getPlaylist() { return getCurrentPlaylist(); }
    static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
    static String getPrefix() { return getIntentPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) { return readStatus(contextWrapper); }
    static boolean isRunning(ContextWrapper contextWrapper) { return isLoadingOrExpanding(contextWrapper); }
    static boolean isSaving(ContextWrapper contextWrapper) { return isSavingOrExpanding(contextWrapper); }
}
