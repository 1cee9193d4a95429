/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each result
 * by local broadcast. The action of each queued intent picks a branch in onHandleIntent. The
 * loaded or expanded playlist is kept in a static field that other code reads and sets through the
 * static accessors, so an expand works on whatever an earlier load or set left there. Each phase
 * goes through setStatus, which stores it in a volatile field and in private shared preferences;
 * the static isLoading, isExpanding and isSaving helpers read those preferences from any context.
 * Cancel intents are caught in onStartCommand on the main thread, so they can interrupt a job the
 * worker is running.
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

public class Audio602893_PlaylistManager extends IntentService {
    private static final String PACKAGE = "net.mivorio.dev528355.app520497.Audio602893";
    /**
     * The next four fields are volatile because the worker thread writes them in onHandleIntent,
     * while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Action and broadcast names both start with PACKAGE, so ACTION_LOAD is PACKAGE followed by
     * ".PlaylistManager.action.LOAD".
     */
    private static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager.";
    // Extras use a prefix without the component name.
    private static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING_TO_FILENAME = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = PACKAGE + ".PlaylistManager.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";

    private static final String PLAYLIST_MANAGER_PREFS = PACKAGE + ".PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Reuses the request key, so a reply carries the filename under the same key the request used.
     */
    public static final String EXTRA_FILENAME_RESULT = EXTRA_FILENAME;
    public static final String EXTRA_PLAYLIST_ID_RESULT = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS_RESULT = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Static, so the playlist stays available after this service instance stops and is shared with
     * every later instance.
     */
    private static Playlist currPlaylist;

    public Audio602893_PlaylistManager() {
        super("Audio602893_PlaylistManager");
    }

    private LocalBroadcastManager bm;

    /**
     * Sets a max age of 0, which loadPlaylist treats as accepting a saved playlist of any age; an
     * intent without this extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio602893_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is set here, before any intent is handled, and every reply method
        // depends on it.
        bm = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled unless the status is
        // SAVING, so a save that is in progress is left alone.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The intent can be null when the system restarts the service, and then there is nothing
        // to do.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra the default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            // A missing or empty filename ends the request with ERROR_LOADING, and no load is
            // tried.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A cancel that came in during the load wins even if the load succeeded:
            // CANCELLED_LOADING is reported and currPlaylist keeps its old value.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(filename, null);
                return;
            }

            // A null result carries the status that loadPlaylist set (for example STALE, NOT_FOUND
            // or ERROR_LOADING), so receivers can tell an old file from a missing one.
            if (playlist == null) {
                Intent reply = new Intent();
                reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtra(EXTRA_STATUS_RESULT, status.name());
                reply.putExtra(EXTRA_FILENAME_RESULT, filename);
                bm.sendBroadcast(reply);
            } else {
                if (playlist != null) {
                    Intent reply = new Intent();
                    reply.setAction(BROADCAST_PLAYLIST_LOADED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast, so a receiver that calls getCurrentPlaylist
                    // sees the new playlist.
                    currPlaylist = playlist;
                    reply.putExtra(EXTRA_FILENAME_RESULT, filename);
                    reply.putExtra(EXTRA_PLAYLIST_ID_RESULT, playlist.id);
                    bm.sendBroadcast(reply);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String trackIdsPrefix = null;
            int trackIdsResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;

            // Expanding needs a current playlist from an earlier load or setCurrentPlaylist;
            // without one the request fails with ERROR_EXPANDING.
            Playlist playlist = currPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }
            // The current playlist's id becomes the prefix handed to the expander.
            trackIdsPrefix = playlist.id;
            // Each of the four array ids defaults to 0 when its extra is missing, so callers must
            // supply all four for getStringArray to find the arrays.
            trackIdsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving happens only when the flag is true and the filename is not empty; a null
            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean save = (!"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_TO_FILENAME,
                    false));

            Playlist newPlaylist = null;
            // Checked before any resources are read, so a cancel that is already set skips the
            // whole expansion.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Kept in the field so onStartCommand and onDestroy can cancel the expansion
                    // while expand runs.
                    expander = new Playlist.PlaylistExpander(trackIdsPrefix, playlist.name);
                    if (expander != null) {
                        final String[] files = res.getStringArray(trackIdsResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.options = playlist.options;
                        // The name comes through the constructor; the other metadata is copied from
                        // the current playlist so the expanded one keeps it.
                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // The expander may have been cancelled from the main thread during expand; in that
            // case the result is discarded and currPlaylist is left unchanged.
            if ((expander != null) && (expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, trackIdsPrefix);
                return;
            }

            // Order on success: EXPANDED status, AudioService callback, currPlaylist replaced,
            // broadcast, then an optional save that moves the status to SAVING and then SAVED or
            // ERROR_SAVING, with its own broadcast.
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist, before currPlaylist is replaced.
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent reply = new Intent();
                    reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    currPlaylist = newPlaylist;
                    reply.putExtra(EXTRA_PLAYLIST_ID_RESULT, newPlaylist.id);
                    bm.sendBroadcast(reply);
                }
                if (save) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, trackIdsPrefix);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currPlaylist holds; with no playlist, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect at once instead
        // of waiting in the queue behind the job it should stop. super.onStartCommand still queues
        // the cancel intent, and onHandleIntent ignores it.
        if ((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) {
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

    private Playlist loadPlaylist(final String fileName,
                                  long maxAgeMillis) {
        // A new loader for each call, stored in the field so cancel and onDestroy can reach the
        // one that is running.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        Playlist.PlaylistLoader l = loader;
        if (l != null) {

            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the playlist's age.
                final long currTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long playlistAge = currTime - loader.timestamp;
                    // A max age of 0 or less accepts any age. Otherwise the age must be between 0
                    // and maxAgeMillis inclusive. For example, with a max of 86,400,000 and a
                    // timestamp 90,000,000 ms ago the result is STALE and the method returns null;
                    // a timestamp in the future gives a negative age, which is also STALE.
                    if ((maxAgeMillis <= 0L)
                            || ((playlistAge >= 0L) && (playlistAge <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * EXPANDING counts as loading here, and isSaving below also counts it as saving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Reads the last status written by any instance, so it still works after the service has
     * stopped; it returns UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context
                .getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The status extra tells receivers which phase failed; the filename and playlist id are added
     * only when they are non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent reply = new Intent();
        reply.setAction(BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_STATUS_RESULT, status.name());
        if (filename != null) {
            reply.putExtra(EXTRA_FILENAME_RESULT, filename);
        }
        if (playlistId != null) {
            reply.putExtra(EXTRA_PLAYLIST_ID_RESULT, playlistId);
        }
        bm.sendBroadcast(reply);
    }

    private void sendPlaylistSaved(final String filename) {
        Intent reply = new Intent();
        reply.setAction(BROADCAST_PLAYLIST_SAVED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME_RESULT, filename);
        bm.sendBroadcast(reply);
    }

    /**
     * The field and the preference are updated together, so the service and the static readers
     * agree on the status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(STATUS_PREF, status);
    }

    private void writeStatusPref(final String prefKey, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call right
                // after this sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The null and empty checks come first, so an invalid request goes straight to ERROR_SAVING
     * without building a loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null)
                && (filename != null)
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader stored in the shared field; because the status
            // is SAVING, onDestroy does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currPlaylist;
    }

    /**
     * Lets other code choose the playlist that the next EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currPlaylist = playlist;
    }
}
