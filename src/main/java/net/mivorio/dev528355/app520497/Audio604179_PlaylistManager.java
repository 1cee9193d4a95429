/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Results go out as local broadcasts, and each step's status is also saved to SharedPreferences so
 * that other components can poll it through readStatus and the is... helpers. The static
 * currentPlaylist is shared state: a load or setCurrentPlaylist sets it, and expand and save then
 * work on it, so one of those must come first. A cancel request is handled in onStartCommand on
 * the main thread. It sets volatile flags and marks the live loader or expander cancelled, and the
 * worker checks these after each step.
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
 * An IntentService subclass for handling asynchronous playlist requests in
 * a service on a separate handler thread.
 */
public class Audio604179_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file holding only the STATUS key; setStatus writes it and readStatus reads
     * it.
     */
    private static final String PREFS_FILE = "net.mivorio.dev528355.app520497.Audio604179.PlaylistManager";
    // Actions
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Every action and broadcast name is built from getActionPrefix, so senders and receivers must
     * use the same prefix.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    // Broadcasts
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent after a successful load with the filename and playlist id; failures go out as
     * PLAYLIST_NOT_LOADED or ERROR instead, with the status name.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    // Extras
    private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    /**
     * Resource ids of the four string arrays the expander consumes; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after an expand happens only when this flag is true and the filename extra is not the
     * empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Max age for a load in milliseconds; 0 or less disables the age check, and an absent extra
     * falls back to STALE_LENGTH_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day, which still fits in an int.
     */
    private static final int STALE_LENGTH_MILLISECS = 24 * 3600 * 1000;
    private static final String STATUS = "STATUS";
    // the currently loaded playlist
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate, which runs before any intent is handled, so the worker can always broadcast
     * through it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
     * instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Holds the worker's latest loader, used for both loading and saving, so that onStartCommand
     * and onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio604179_PlaylistManager() {
        // Names the worker thread.
        super("Audio604179_PlaylistManager");
    }

    /**
     * Builds a load request for the given file; a max age of 0 accepts the
     * file whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent, so it can only start this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604179_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Called from the static field initializers above, so it must not depend on any instance
     * state.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev528355.app520497.Audio604179.PlaylistManager.";
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
     * failed. After a cancel status is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // The result is non-null only on a fresh, completed load. Example: with maxAge 86,400,000
        // and a file stamped 100,000,000 ms before the start time, dataAge exceeds maxAge, so the
        // status becomes STALE and null is returned.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the time spent reading the file is not
                // counted in the data's age.
                long ms = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Don't load this playlist if it's too old
                    long dataAge = ms - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, is treated as stale too.
                    if (maxAge > 0 && (dataAge < 0 || dataAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the new playlist before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch comes before the IOException catch, since FileNotFoundException is a
                // subclass and would otherwise be caught as a general load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored value is always written with
     * name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            savedStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Puts the current status name in the broadcast, so callers must call setStatus before this to
     * report the right reason.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so by the time setStatus returns, readStatus sees the new
     * value.
     */
    private void writeStatusPref(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Replaces the playlist that the next expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING. Otherwise a loader
     * wrapping the playlist does the write and becomes the service's current loader. The SAVING
     * status keeps onDestroy from cancelling it mid-write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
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
     * Keeps the in-memory status and the persisted copy in step; every status change in this class
     * goes through here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatusPref(STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it can be called from any component without binding to the
     * service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus aktStatus = readStatus(wrapper);
        return aktStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus aktStatus = readStatus(wrapper);
        return aktStatus == PlaylistStatus.LOADING || aktStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus aktStatus = readStatus(wrapper);
        return aktStatus == PlaylistStatus.SAVING || aktStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file write can finish; an expander still
        // running is always cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                // Cancel the loader unless a save is under way
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     *
     * @param intent The value passed to [startService(Intent)].
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set first so that isLoadingOrExpanding reports true for the whole request, including
            // the validation that follows.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, STALE_LENGTH_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Any of three cancel signals sends the request to the CANCELLED_LOADING path: the
                // service flag, the loader's own state, or a cancelled expander.
                if (!cancelled
                        && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    if (playlist == null) {
                        Intent response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // status is the reason we couldn't load the playlist
                        response.putExtra(EXTRA_STATUS, status.name());
                        response.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(response);
                    } else {
                        if (playlist != null) {
                            Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            response.putExtra(EXTRA_FILENAME, filename);
                            response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(response);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands whatever is current; without an earlier load or setCurrentPlaylist this ends
            // as ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            boolean saveNeeded = false;
            String saveFilename = "";
            if (playlist != null) {
                playlistId = playlist.id;
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because "" does not equal null, and then fails
                // in savePlaylist as ERROR_SAVING.
                saveNeeded = !"".equals(saveFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Skip expanding once a cancel request came in
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // Each of the four ids must name a string-array resource;
                                // getStringArray throws for an id that does not, including the
                                // default 0.
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // Carry the current playlist's settings over to the expanded one
                                expander.currentIndex = playlist.getCurrentIndex();
                                expander.repeatMode = playlist.repeatMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.position = playlist.position;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // A cancel takes priority even if the expander has already produced a playlist, and
            // that playlist is then discarded.
            if (expander != null && expander.isCancelled()) {
                // The expansion was cancelled while it ran
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the expansion before currentPlaylist is replaced and
                // the broadcast goes out.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent response = new Intent();
                    response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(response);
                }
                // Saves the expanded playlist, so the status moves on from EXPANDED through SAVING
                // to SAVED or ERROR_SAVING.
                if (saveNeeded) {
                    savePlaylist(playlist, saveFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Set here as well as inside savePlaylist, so isSavingOrExpanding is true from the
            // moment the request starts.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancel requests are handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind earlier requests.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Flag the cancel so that pending work on the worker thread is skipped
                cancelled = true;
                if (loader != null) {
                    // Setting the state directly makes the loader's isCancelled checks report the
                    // cancel in loadPlaylist and onHandleIntent.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still running unless a save is in progress.
                stopSelf();
            }
        }
        // The superclass still queues every intent, including the cancel intent, which
        // onHandleIntent then passes over without doing anything.
        return super.onStartCommand(intent, flags, startId);
    }
}
