/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager. A load reads a file through
 * PlaylistLoader, rejects copies older than a maximum age, and keeps the result in the static
 * lastPlaylist. An expand takes lastPlaylist, adds tracks from four string-array resources through
 * PlaylistExpander, and can then save; a save writes lastPlaylist to a file. Each step goes
 * through setStatus, which keeps the status in a volatile field and in shared preferences, where
 * the static helpers read it back. A cancel intent is handled in onStartCommand on the main thread
 * and sets flags that the worker checks after loading or expanding.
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
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio604169_PlaylistManager extends IntentService {
    /**
     * getActionPrefix returns this prefix, which all four actions share.
     */
    private static final String ACTION_BASE = "net.mivorio.dev528355.app520497.Audio604169.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String EXTRA_BASE = "net.mivorio.dev528355.app520497.PlaylistManager.extra.";
    // Params
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    /**
     * Maximum age in milliseconds. A value of zero or less turns off the age check in
     * loadPlaylist; a missing extra falls back to one day in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    /**
     * Each resource-id extra must name a string array, and the four arrays are handed to the
     * expander together.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not empty; the save still fails as ERROR_SAVING if
     * the filename is absent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    // Results
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

    private static final String BROADCAST_BASE = "net.mivorio.dev528355.app520497.Audio604169.PlaylistManager.broadcast.";
    /**
     * These are sent only through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_BASE + "PLAYLIST_SAVED";
    /**
     * Shared by every failure and cancellation; receivers tell them apart by the STATUS extra.
     */
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Name of the shared-preferences file that mirrors status and that readStatus reads back.
     */
    private static final String PREFS_BASE = "net.mivorio.dev528355.app520497.Audio604169.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives this service instance; a later expand or save request reads the
     * playlist from here.
     */
    private static Playlist lastPlaylist;
    /**
     * Set on the worker thread and read by onStartCommand and onDestroy on the main thread, hence
     * volatile; savePlaylist also reuses this field.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, so after one cancel it stays set for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;

    public Audio604169_PlaylistManager() {
        super("Audio604169_PlaylistManager");
    }

    /**
     * A max age of 0 means the file is accepted however old it is, because loadPlaylist checks the
     * age only when the limit is positive.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604169_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Lets other code set the playlist that expand and save act on.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier request is still running in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The worker checks isCancelled() once load returns, and then reports
                    // CANCELLED_LOADING.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is also used for saving, so it is not marked cancelled while status is SAVING.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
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
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
            // This check comes after LOADING is set, so an empty or missing name leaves
            // ERROR_LOADING both persisted and sent in the error broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Any cancel source counts here, including the cancelled flag and an expander left
            // from an earlier request, because both persist across requests handled by the same
            // instance.
            if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist is set before sending, so a receiver that calls getLastPlaylist
                    // sees the new playlist.
                    lastPlaylist = playlist;
                    doneIntent.putExtra(EXTRA_FILENAME, filename);
                    doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(doneIntent);
                }
                return;
            } else {
                // The status extra carries the reason loadPlaylist recorded, such as NOT_FOUND,
                // STALE or ERROR_LOADING.
                Intent doneIntent = new Intent();
                doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                doneIntent.putExtra(EXTRA_STATUS, status.name());
                doneIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(doneIntent);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding works on the playlist from the last load; with none, the request fails as
            // ERROR_EXPANDING and the broadcast carries no filename or id.
            Playlist playlist = lastPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            final String playlistId = playlist.id;
            final boolean saveAfterExpanding;
            // A missing resource extra gives id 0, which getStringArray rejects by throwing
            // Resources.NotFoundException, so callers must supply all four ids.
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // getStringExtra returns null when the extra is absent, and null passes this test.
            // saveAfterExpanding can then be true with no filename, and savePlaylist reports
            // ERROR_SAVING.
            final boolean validFilename = !"".equals(filename);
            saveAfterExpanding = validFilename &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expanded = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander is kept in the field so that a cancel intent or onDestroy can
                    // cancel it during expand().
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes = resources.getStringArray(trackTypesId);
                        playlistExpander.description = playlist.description;
                        playlistExpander.artist = playlist.artist;
                        playlistExpander.album = playlist.album;
                        playlistExpander.artwork = playlist.artwork;
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation is checked before the result, so a cancelled expand reports
            // CANCELLED_EXPANDING even if build() returned a playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }

            if (expanded != null) {
                // AudioService is told before the broadcast goes out and before lastPlaylist is
                // replaced.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }

            if (expanded != null) {
                Intent doneIntent = new Intent();
                doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                lastPlaylist = expanded;
                doneIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcastManager.sendBroadcast(doneIntent);
            }

            // Saving happens in the same request, after the EXPANDED broadcast, and writes the
            // expanded playlist.
            if (saveAfterExpanding) {
                savePlaylist(expanded, filename);
            } else {
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever lastPlaylist holds: the loaded playlist, the expanded one, or null,
            // which fails as ERROR_SAVING.
            savePlaylist(lastPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Returns null on every failure, and status gives the reason. The exception is a cancelled
     * open, which leaves status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }

        try {
            long loadStarted = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Example: with the one-day default of 86400000 ms, a file stamped 90000000 ms before
            // loadStarted gives fileAge 90000000 and is STALE. A timestamp later than loadStarted
            // gives a negative age and is also STALE.
            long fileAge = loadStarted - playlistLoader.timestamp;
            if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Only on this path does status become FRESH and AudioService receive the playlist;
            // onHandleIntent then broadcasts it.
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces playlistLoader, so onDestroy sees it together with SAVING status
        // and leaves it uncancelled.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            // SAVED and its broadcast come only after save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent doneIntent = new Intent();
        doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(doneIntent);
    }

    /**
     * Every error carries the current status name. Filename and playlist id are added only when
     * non-null, so receivers must allow for either being missing.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent doneIntent = new Intent();
        doneIntent.setAction(BROADCAST_ERROR);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            doneIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(doneIntent);
    }

    /**
     * Every status change goes both into the field and into preferences, so readStatus sees it
     * from outside this instance.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_BASE,
                0); // private
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the stored status is on
                // disk before setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_BASE,
                0); // private
        if (preferences != null && preferences.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so one EXPANDING status makes
     * both methods return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentState = readStatus(contextWrapper);
        return currentState == PlaylistStatus.LOADING ||
                currentState == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentState = readStatus(contextWrapper);
        return currentState == PlaylistStatus.SAVING ||
                currentState == PlaylistStatus.EXPANDING;
    }
}
