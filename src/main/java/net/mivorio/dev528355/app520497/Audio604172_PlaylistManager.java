/*
 * An IntentService that does playlist work on its worker thread, one intent at a time. LOAD reads
 * a playlist file through Playlist.PlaylistLoader. EXPAND rebuilds the current playlist from four
 * string-array resources through Playlist.PlaylistExpander. SAVE writes the current playlist to a
 * file. The static currentPlaylist carries each result to the next action, so EXPAND and SAVE act
 * on what the last successful load or expand left there. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences, where the static helpers read it, and results
 * go out as local broadcasts; CANCEL is caught in onStartCommand so it can reach work already
 * running.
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
 * This service loads, expands and saves playlists.
 */
public class Audio604172_PlaylistManager extends IntentService {

    /**
     * Prefix for every action and broadcast name; getActionPrefix hands it out so receivers can
     * match on it.
     */
    private static final String INTENT_PREFIX = "net.mivorio.dev528355.app520497.Audio604172.PlaylistManager.";

    /**
     * Name of the private preferences file that keeps the last status under the STATUS key, so
     * other components can read it without a reference to the service.
     */
    private static final String PREFS_FILE_NAME = "net.mivorio.dev528355.app520497.Audio604172.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Intent extra keys. The four *_RES_ID extras carry string-array resource ids that EXPAND
     * reads, and MAX_AGE_MILLISECS bounds a loaded file's age, where zero or less means no limit.
     */
    public static final String FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    public static final String FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PLAYLIST_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    public static final String MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";

    public static final String PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR = INTENT_PREFIX + "broadcast.ERROR";

    /**
     * Static, so it outlives any single service instance; load and expand replace it, and save
     * reads it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never reset in this instance, so any later LOAD or EXPAND handled
     * by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio604172_PlaylistManager() {
        super(Audio604172_PlaylistManager.class.getSimpleName());
    }

    /**
     * The max age of 0 turns off the staleness check, so the file loads however old it is.
     */
    static Intent createLoadIntent(Context context,
			String filename) {
        Intent intent = new Intent(
				Audio604172_PlaylistManager.ACTION_LOAD, null, context,
				Audio604172_PlaylistManager.class
				);
        intent.putExtra(Audio604172_PlaylistManager.FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return INTENT_PREFIX;
    }

    /**
     * Returns the loaded playlist or null and leaves the reason in status. Age is the time read
     * just before the load minus loader.timestamp. With maxAge 86400000 and a file stamped
     * 90000000 ms earlier, age exceeds maxAge and the result is STALE. A timestamp in the future
     * gives a negative age, which is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can mark this load cancelled while it
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // Returns null; a failure sets ERROR_LOADING, a cancel leaves LOADING, and
            // onHandleIntent decides whether to report cancel or not-loaded.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // TODO currently just dumping out quietly if cancelled but should we send a broadcast?
                return playlist;
            }
            long age = now - loader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
			// AudioService receives the playlist before onHandleIntent broadcasts it or stores it
			// as currentPlaylist.
			AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the last status written by any instance of the service and returns UNKNOWN when none
     * is stored; valueOf throws IllegalArgumentException if the stored string is not a constant
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Carries the current status name so receivers can tell which step failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the stored status is on disk before the next step or
     * broadcast and the static readers see changes in order.
     */
    private void writeStatusPref(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE will use.
     */
    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    /**
     * Wraps the playlist in a loader, which does the writing. A null playlist, such as a SAVE that
     * arrives before any load, fails at once with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is also what stops onDestroy from cancelling this loader in the middle of a
        // write.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference hold the same
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any context
     * without binding to the service.
     */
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

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled and a pending or running expansion is stopped.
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
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(FILENAME);
            // Without the extra, files older than one day (86400000 ms) are rejected as STALE;
            // createLoadIntent overrides this with 0.
            long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);

            // Broadcast events if we weren't cancelled.
            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful load that was not cancelled replaces currentPlaylist, so a
                    // failed load keeps the previous one.
                    currentPlaylist = playlist;
                    broadcast.putExtra(FILENAME, filename);
                    broadcast.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // status holds the reason loadPlaylist set, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    broadcast.putExtra(PLAYLIST_STATUS, status.name());
                    broadcast.putExtra(FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else {
                // A cancelled load overwrites whatever status loadPlaylist set.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals((action))) {
            setStatus(PlaylistStatus.EXPANDING);
            // The local copy keeps the expansion on one playlist even if currentPlaylist is
            // replaced during it.
            Playlist loadedPlaylist = currentPlaylist;
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Saved so error broadcasts can still name the playlist when expansion produces
            // nothing.
            String savedPlaylistId = loadedPlaylist.id;

            Playlist playlist = null;
            Resources resources;

            // Each resource id defaults to 0 when absent, and getStringArray throws
            // Resources.NotFoundException for an id that names no resource.
            int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(FILENAME);
            // Saving happens only when the extra is true and the filename is not empty. A null
            // filename passes this test and then fails in savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            }
            else {
                // Expand the current playlist and replace the old current playlist.
                if (loadedPlaylist != null && (resources = getResources()) != null) {

                    // The expander starts from the old id and name and copies title, author,
                    // description and image, so the expanded playlist keeps that metadata; the
                    // four arrays go in together.
                    expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.title = loadedPlaylist.title;
                        expander.author = loadedPlaylist.author;
                        expander.description = loadedPlaylist.description;
                        expander.imageUrl = loadedPlaylist.imageUrl;

                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Broadcast events if we weren't cancelled.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, savedPlaylistId);
            }
            else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before currentPlaylist changes and before the broadcast
				// goes out.
				AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // The save runs on the same worker thread right after the broadcast, so status
                // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, savedPlaylistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself unless its input check fails first.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            
            // Should this ever fall through to here?
            
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
}
