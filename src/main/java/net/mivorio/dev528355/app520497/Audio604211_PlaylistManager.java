/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * queued intent at a time. Each request sets a PlaylistStatus that is held in a volatile field and
 * also committed to shared preferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can read it from any ContextWrapper. A loaded or expanded playlist is
 * stored in a static field shared by all instances, handed to AudioService, and announced by local
 * broadcasts whose extras carry the filename, playlist id or status. A cancel intent is caught in
 * onStartCommand on the main thread, which flags the running loader or expander so the worker can
 * stop early.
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

public class Audio604211_PlaylistManager extends IntentService {

    public static final String ACTION_BASE = "net.mivorio.dev528355.app520497.Audio604211.PlaylistManager.";
    /**
     * 24 hours in milliseconds: 24*60*60*1000 = 86,400,000, which fits in int arithmetic before
     * widening to long. Used when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    private static final String STATUS_PREF_KEY = "STATUS";
    /**
     * Static, so it outlives this service instance and is shared with every caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio604211_PlaylistManager() {
        super("Audio604211_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which makes loadPlaylist skip the staleness check, so a file of any
     * age loads.
     */
    static Intent createLoadIntent(final Context context, final String playlistFileName) {
        final Intent loadIntent = new Intent(ACTION_BASE + "action.LOAD",
                        null, context, Audio604211_PlaylistManager.class);
                loadIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", playlistFileName);
                loadIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Returns null on cancel, stop, stale file, missing file or I/O error. Cancel leaves the
     * status unchanged; the other failures set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field so that a CANCEL intent or onDestroy can mark this loader cancelled
        // while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // Taken before load, so the age below counts from the start of the request, not from
            // when reading finished.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) { // Canceled or stopped.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            final long age = now - loader.timestamp;
            // Example with the 86,400,000 default: a timestamp 90,000,000 ms before now gives age
            // 90,000,000 > max, so STALE; a timestamp after now gives a negative age and is also
            // STALE.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (final FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the same preferences file and key that saveStatus writes, so it sees the last
     * committed status from any instance. A stored name matching no PlaylistStatus constant makes
     * valueOf throw.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences(
                "net.mivorio.dev528355.app520497.Audio604211.PlaylistManager", 0);
        if (sp != null && sp.contains(STATUS_PREF_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BASE + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status field, so each caller sets the failure status first. Filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BASE + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is on disk before the broadcast that follows, and
     * receivers calling getStatus see it.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(
                "net.mivorio.dev528355.app520497.Audio604211.PlaylistManager", 0);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end with
     * ERROR_SAVING and an error broadcast. Only a save that succeeds gets SAVED and a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused here; onDestroy does not cancel it while the status is
            // SAVING, so a save in progress runs to the end.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field and the persisted copy together; the field feeds broadcast
     * extras, and the copy feeds the static getStatus helpers.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF_KEY, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True during LOADING or EXPANDING only; the status returns to neither until the next LOAD or
     * EXPAND request begins.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a pending or running load when the service is destroyed, unless a save is under
        // way.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // LOAD path: the status goes to LOADING, the file is read, then one of PLAYLIST_LOADED,
        // PLAYLIST_NOT_LOADED or ERROR is broadcast.
        if ((ACTION_BASE + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String playlistFilename = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
            // A missing extra falls back to the 24-hour default; an explicit 0 disables the age
            // check.
            final long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            // After loading, the cancel check runs before the null check, so a load that was
            // cancelled reports CANCELLED_LOADING even when loadPlaylist returned null.
            final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
            // Canceled?
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            if (playlist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast goes out, so receivers calling getCurrentPlaylist get
                // this playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", playlistFilename);
                broadcastIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why the load failed: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", playlistFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if ((ACTION_BASE + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the static current playlist, which a prior LOAD or
            // setCurrentPlaylist must have set.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            Playlist expandedPlaylist = null;
            // Each resource id defaults to 0, and getStringArray on an id that does not exist
            // throws, so an EXPAND intent must carry all four ids.
            final int filesResourceId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResourceId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResourceId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResourceId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String playlistFilename =
                    intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
            // Saving needs SAVE_AFTER_EXPANDING set to true and a filename that is not empty; with
            // a null filename this test still passes, and savePlaylist then reports ERROR_SAVING.
            final boolean doSavePlaylist = !"".equals(playlistFilename) &&
                    intent.getBooleanExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            // Checks the flag that a CANCEL intent may have set before any expansion work starts.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResourceId);
                        final String[] titles = resources.getStringArray(titlesResourceId);
                        final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        
                        // The expander gets the artist, album, genre and artwork of the current
                        // playlist, so the expanded playlist keeps them.
                        expander.artist = playlist.artist;
                        
                        expander.album = playlist.album;
                        expander.genre = playlist.genre;
                        
                        
                        expander.artwork = playlist.artwork;
                        // The four arrays are passed in this order: files, titles, descriptions,
                        // track types.
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked before the success branch, so a cancelled expansion never replaces the
            // current playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first; then the static field is replaced and the
                // PLAYLIST_EXPANDED broadcast sent.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                // The save runs on this same worker thread, so it finishes before the next queued
                // intent is handled.
                if (doSavePlaylist) {
                    savePlaylist(expandedPlaylist, playlistFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((ACTION_BASE + "action.SAVE").equals(action)) {
            // Saves whatever the static current playlist is when this intent reaches the worker.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME"));
        }
        else if ((ACTION_BASE + "action.CANCEL").equals(action)) {
            // Handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread when the intent arrives, not when it is dequeued, so cancel
        // reaches work that onHandleIntent is already doing.
        if (intent != null && (ACTION_BASE + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service; onDestroy then cancels any loader or expander still pending or
            // running.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing when it
        // reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Names the screen calls these helpers by.
    static String getPrefix() { return getActionPrefix(); }
}
