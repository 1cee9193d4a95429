/*
 * Runs playlist loading, expanding and saving as queued background work and reports each outcome
 * as a local broadcast. Callers start the service with a LOAD, EXPAND, SAVE or CANCEL intent.
 * onHandleIntent handles the intents one at a time on the worker thread, while a CANCEL is also
 * caught on the main thread in onStartCommand so it can reach a loader or expander that is already
 * running. Each step records its PlaylistStatus both in a field and in shared preferences, so
 * other components can poll it through the static readers. The static current playlist is replaced
 * whenever a playlist is loaded or expanded, and later EXPAND and SAVE requests use it as their
 * input.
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

public class Audio604178_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because the worker thread writes the loader, expander, flag and
     * status, and onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistExpander playlistBuilder = null;
    /**
     * Mirrors the value setStatus last stored in preferences; broadcastError and
     * broadcastPlaylistResult send its name to listeners.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance; broadcastPlaylistResult replaces it with every
     * non-null playlist it announces.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The action strings are instance fields, so static code spells the same text literally; the
     * action in createLoadIntent equals ACTION_LOAD.
     */
    private final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio604178.PlaylistManager.";
    private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    final static String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID",
            STATUS = "STATUS",
            PREFERENCES_NAME = "net.mivorio.dev528355.app520497.Audio604178.PlaylistManager";
    private final static String BROADCAST_PREFIX = "net.mivorio.dev528355.app520497.Audio604178.PlaylistManager.broadcast.";
    final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
            BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * This is 86,400,000 ms, the maximum age used when a LOAD intent carries no max-age extra.
     */
    final static int MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    public Audio604178_PlaylistManager() {
        super("Audio604178_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file that reads
     * successfully is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent result = new Intent("net.mivorio.dev528355.app520497.Audio604178.PlaylistManager.action.LOAD", null, context, Audio604178_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        final long maxAgeMillisecs = 0;
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return result;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev528355.app520497.Audio604178.PlaylistManager.";
    }

    /**
     * Returns the playlist only when the loader finished without cancelling or failing and the
     * file is fresh enough; every other outcome returns null and leaves the reason in status. For
     * example, with maxAgeMillisecs at 86,400,000 and a file stamped two days before now, age is
     * 172,800,000, so status becomes STALE and null is returned. A timestamp later than now gives
     * a negative age and is also STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before the load, so the time spent reading does not add to the file's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled or failed load returns null. A cancelled load leaves the status at
                // LOADING, and a failed load sets ERROR_LOADING.
                if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
                    long age = now - playlistStore.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the write and goes straight to
     * ERROR_SAVING. An IOException prints its trace and then falls through to the same error path.
     * Only a completed save sends the SAVED broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Listeners tell the kind of failure by the status name; the filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * A non-null playlist becomes the current playlist as a side effect and is sent by id only. A
     * null playlist sends the current status and the filename instead, so NOT_LOADED listeners can
     * tell NOT_FOUND, STALE and ERROR_LOADING apart.
     */
    private void broadcastPlaylistResult(final String action, final String filename,
            final Playlist playlist) {
        Intent i = new Intent();
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            currentPlaylist = playlist;
            if (filename != null) {
                i.putExtra(EXTRA_FILENAME, filename);
            }
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        } else {
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILENAME, filename);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit writes synchronously, so a readStatus call in the same process made right after
     * setStatus sees the new value.
     */
    private void writeStatus(final String key, final PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                edit.commit();
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored value stay equal.
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;
        writeStatus(STATUS, value);
    }

    /**
     * Returns UNKNOWN until a status has been stored. The stored name goes through valueOf, so a
     * name that is not a PlaylistStatus constant would throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist value) {
        currentPlaylist = value;
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL takes effect while
     * onHandleIntent is still busy with an earlier intent. The cancel intent is still passed to
     * super and later reaches onHandleIntent, which ignores it. Nothing in this class clears the
     * cancelled flag, so every later intent this instance handles sees it set.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, since every broadcast helper sends through
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a poller sees the service
                // as busy even for a request that ends at once in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day; createLoadIntent always sends 0, which
                // disables the check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MILLIS_PER_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a load that was cancelled
                    // after it finished still reports CANCELLED_LOADING rather than LOADED.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p == null) {
                        broadcastPlaylistResult(BROADCAST_PLAYLIST_NOT_LOADED, filename, null);
                    } else {
                        broadcastPlaylistResult(BROADCAST_PLAYLIST_LOADED, filename, p);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last LOAD, EXPAND or setCurrentPlaylist left in
                // the static field. With no playlist there, it fails with ERROR_EXPANDING and
                // sends no id.
                final Playlist input = currentPlaylist;
                Playlist output = null;
                if (input == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String inputId = input.id;
                    // Each missing resource id defaults to 0, which names no resource, so callers
                    // must pass all four string-array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename keeps the flag, and
                    // savePlaylist then reports ERROR_SAVING after the EXPANDED broadcast has gone
                    // out.
                    final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, input.id);
                        return;
                    } else {
                        if (input != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistBuilder = new Playlist.PlaylistExpander(
                                        input.id, input.name);
                                if (playlistBuilder != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(
                                            descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Carries the input's metadata over to the builder; the track
                                    // data comes from the four resource arrays.
                                    playlistBuilder.description = input.description;
                                    playlistBuilder.imageUrl = input.imageUrl;
                                    playlistBuilder.author = input.author;
                                    playlistBuilder.version = input.version;
                                    output = playlistBuilder.expand(files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }
                    // The builder can be cancelled from the main thread while expand runs.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputId);
                    } else if (output == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputId);
                    } else {
                        // The EXPANDED broadcast also makes output the current playlist. Saving,
                        // when requested, comes last, so its SAVED or error broadcast always
                        // follows EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(output);
                        broadcastPlaylistResult(BROADCAST_PLAYLIST_EXPANDED, null, output);
                        if (saveAfterExpanding) {
                            savePlaylist(output, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, and it writes whatever the current
                // playlist is at this moment.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
                ;
            }
        }
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left as it is. Otherwise a pending or running
        // loader is marked cancelled, and a pending or running expander is cancelled too.
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    // Names the screen calls these helpers by.
    static Playlist getPlaylist() { return getCurrentPlaylist(); }
    static void setPlaylist(final Playlist value) { setCurrentPlaylist(value); }
    static String getPrefix() { return getActionPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
    /**
     * isBusy counts only LOADING and EXPANDING, and isSaving is true during EXPANDING as well as
     * during SAVING.
     */
    static boolean isBusy(ContextWrapper context) { return isLoadingOrExpanding(context); }
    static boolean isSaving(ContextWrapper context) { return isSavingOrExpanding(context); }
}
