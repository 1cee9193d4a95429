/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each request reports its outcome as a local broadcast and records a PlaylistStatus both in a
 * field and in shared preferences, so other components can poll it through the static helpers at
 * the end. A successful load or expand replaces the static currentPlaylist, which later expand and
 * save requests read. A CANCEL request is intercepted in onStartCommand, before it is queued, so
 * it can stop the loader or expander that the worker thread is running.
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

public class Audio604220_PlaylistManager extends IntentService {
    public Audio604220_PlaylistManager() {
        // The string passes to IntentService, which uses it to name the worker thread.
        super("Audio604220_PlaylistManager");
    }

    /**
     * Every action and broadcast string below starts with this prefix, so senders and receivers
     * must build their names through it to match.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev528355.app520497.Audio604220" + ".PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() +
            "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() +
            "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() +
            "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() +
            "action.CANCEL";

    /**
     * Name of the shared-preferences file that holds the persisted status, under the key
     * PLAYLIST_TAG.
     */
    private static final String STATUS_DESTINATION = "net.mivorio.dev528355.app520497.Audio604220.PlaylistManager";
    private static final String PLAYLIST_TAG = "STATUS";

    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() +
            "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() +
            "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() +
            "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() +
            "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() +
            "broadcast.ERROR";

    /**
     * Extra keys use their own fixed strings rather than getActionPrefix, and both requests and
     * broadcasts use them.
     */
    private static final String EXTRA_FILENAME =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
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
    private static final String EXTRA_STATUS =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy, on the
     * main thread, cancel them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives each service instance and is shared with the static accessors below.
     * Only a successful load or expand, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Last status set. broadcastError and the NOT_LOADED broadcast read it, so it must be set
     * before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set by CANCEL and never reset in this class. The cancelled instance is stopped right after.
     */
    private volatile boolean cancelled = false;

    // Create Intent for ACTION_LOAD request.
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
        // maxAge > 0. Without this extra, the default is one day.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio604220_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }
    
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so it exists before any onHandleIntent call uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 1000 * 60 * 60 * 24 = 86,400,000 ms, the default max age when the extra is missing.
            long MILLISECS_PER_DAY = (long) 1000 * 60 * 60 * 24;
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
            // A null or empty filename skips loading. The error broadcast then has no filename
            // extra, because broadcastError omits null values.
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading, so a cancel during the read discards even a playlist that
                // loaded. The CANCELLED_LOADING status overwrites whatever loadPlaylist set.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason loadPlaylist left behind: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Taken once, so this request keeps working on the same playlist even if
            // currentPlaylist changes meanwhile.
            final Playlist previousPlaylist = currentPlaylist;
            if (previousPlaylist != null) {
                final String previousPlaylistId = previousPlaylist.id;
                // A missing id gives 0, which getStringArray cannot resolve. Callers must supply
                // all four array ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename makes the equals test false, so the flag comes from the extra.
                // savePlaylist then rejects the null name with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Playlist newPlaylist;
                // Cancel is checked here before the build, and again after it.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylist.id);
                    newPlaylist = null;
                    return;
                } else if (previousPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field, not a local, so CANCEL in onStartCommand can reach
                        // the running expander. Passing the previous id and name keeps both on the
                        // expanded playlist.
                        playlistExpander = new Playlist.PlaylistExpander(
                                previousPlaylist.id, previousPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata is carried over from the previous playlist. The expand call
                            // adds the tracks from the four resource arrays.
                            playlistExpander.description = previousPlaylist.description;
                            playlistExpander.image = previousPlaylist.image;
                            playlistExpander.creator = previousPlaylist.creator;
                            playlistExpander.info = previousPlaylist.info;
                            newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                } else {
                    newPlaylist = null;
                }
                // A CANCEL can land while expand runs, so the built playlist is discarded and
                // currentPlaylist is left unchanged.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylistId);
                    return;  // Cancelled
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the new playlist before the broadcast goes out and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs inside the same request, so the status moves EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, previousPlaylistId);
                }
            } else {
                // No playlist is loaded or set, so there is nothing to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current. A null playlist or filename ends in
            // ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Canceling of LOAD, EXPAND and SAVE requests is handled
            // in onStartCommand(Intent, int, int).
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly. The expander is
                    // cancelled through cancel().
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy below, which cancels any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not cancelled on destroy while the status is SAVING, so an
        // interrupted save is not marked cancelled here. A CANCEL request still cancels it in
        // onStartCommand.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    // Saves playlist to file.
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename, or no playlist, fails at once with ERROR_SAVING. The filename
        // extra is present only when the name is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A fresh loader wraps the playlist and goes in the shared field, so cancel and
            // destroy reach the save in progress.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // Loads playlist from file.
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null in every case except a fresh, uncancelled read. The status left behind
        // tells callers why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a cancel.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }
        try {
            // The time is taken before the read, so age is measured from the start of the request.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled header read returns null and leaves the status unchanged. A failed one
            // sets ERROR_LOADING.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long age = now - playlistLoader.timestamp;
                // Example with the one-day default: a file stamped two days ago has age
                // 172,800,000, which exceeds 86,400,000, so it is STALE. A negative age, meaning a
                // timestamp in the future, is also STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent's cancel check or
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
        return playlist;
    }

    // Sends brodcast when playlist is successfully saved.
    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio604220_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Broadcasts error during load, saving or expanding
    // playlist.
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio604220_PlaylistManager.BROADCAST_ERROR);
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

    /**
     * The status is kept in memory for broadcasts and persisted for the static readers in other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PLAYLIST_TAG, status);
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        // commit writes synchronously, so readStatus sees the new value once setStatus returns on
        // the worker thread.
        final SharedPreferences prefs = getSharedPreferences(STATUS_DESTINATION, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, playlistStatus.name());
                e.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Otherwise it returns the name last written
     * by putStatus, turned back into the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.
                getSharedPreferences(STATUS_DESTINATION, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_TAG)) {
                playlistStatus = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_TAG,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Like the two helpers below, this reads the persisted status rather than the service's field,
     * so it works without a running service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }
}
