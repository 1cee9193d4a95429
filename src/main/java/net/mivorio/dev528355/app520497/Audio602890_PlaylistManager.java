/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a LocalBroadcastManager broadcast. Every status change is also
 * written to SharedPreferences, so other components can poll it through readStatus and the isBusy
 * helpers. A load reads a file through Playlist.PlaylistLoader, checks its age and stores the
 * result in the static sharedPlaylist. Expand and save both read sharedPlaylist, so a load, an
 * earlier expand or setSharedPlaylist must have set it first. Cancel is taken in onStartCommand on
 * the main thread, which sets flags that the worker checks after load or expand returns.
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

public class Audio602890_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names use ACTION_PREFIX, while extra keys use the different
     * EXTRA_PREFIX, so senders and receivers must pair each name with its matching prefix.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio602890.PlaylistManager.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Twenty-four hours: 1000 * 60 * 60 * 24 = 86,400,000 ms. It is the default maximum age when a
     * load intent carries no max-age extra.
     */
    private static final long MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
    /**
     * ACTION_PREFIX with its trailing dot removed.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance within the process; load and expand replace
     * it, and expand and save read it.
     */
    private static Playlist sharedPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private static final String SHARED_KEY_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String SHARED_KEY_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String SHARED_KEY_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public Audio602890_PlaylistManager() {
        super("Audio602890_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist (it requires maxAgeInMillis >
     * 0), so any file that reads without error is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio602890_PlaylistManager.class);
        intent.putExtra(SHARED_KEY_FILENAME, filename);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the data is
     * within the age limit; otherwise it sets a status and returns null. A cancelled load leaves
     * the status at LOADING, and onHandleIntent then reports the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a max age of 86,400,000 and a timestamp 25 hours before
                    // startTime, age = 90,000,000, which exceeds the limit, so the result is
                    // STALE. A timestamp later than startTime gives a negative age and is also
                    // treated as stale.
                    long age = startTime - loader.timestamp;

                    if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        Playlist playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the broadcast that
                        // onHandleIntent sends.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored text is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusText = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusText);
        }
        return status;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(SHARED_KEY_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name, so receivers can tell which failure or cancellation
     * occurred. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(SHARED_KEY_STATUS, status.name());
        if (filename != null)
            intent.putExtra(SHARED_KEY_FILENAME, filename);
        if (playlistId != null) {
            intent.putExtra(SHARED_KEY_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so that it exists before the first onHandleIntent call uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void writeStatusPref(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously on the calling thread, here the worker, so the new
                // status is stored before the next step runs.
                editor.commit();
            }
        }
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
     * broadcast, and so does an IOException. Success sets SAVED and sends the saved broadcast. The
     * wrapping loader is stored in the shared loader field, so onDestroy sees it, but onDestroy
     * leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, which keeps the in-memory field and the stored
     * preference in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatusPref(PREF_STATUS, newStatus);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy for both loading and saving, because an expand replaces the shared
     * playlist and may end in a save.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted on destroy; only a pending or running load is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            long maxAgeInMillis;
            Playlist playlist;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(SHARED_KEY_FILENAME);
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                maxAgeInMillis = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation is checked before the null result. A cancelled load also
                    // returns null, but it is reported as CANCELLED_LOADING rather than as not
                    // loaded. The expander test also picks up an expander left over from an
                    // earlier expand.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            intent.putExtra(SHARED_KEY_FILENAME, filename);
                            intent.putExtra(SHARED_KEY_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                    } else {
                        intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here may be STALE, NOT_FOUND or ERROR_LOADING.
                        intent.putExtra(SHARED_KEY_STATUS, status.name());
                        intent.putExtra(SHARED_KEY_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                playlist = sharedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing extra leaves the resource id at 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra(SHARED_KEY_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
                    Playlist newPlaylist = null;
                    // The cancel flag is checked once before expanding, and the expander's own
                    // cancellation is checked after expand returns.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander takes id and name from the shared playlist, and its
                            // metadata fields are copied over next, so the expanded playlist keeps
                            // them.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);

                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                // The four arrays are passed together to expand as parallel
                                // track data.
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // The status is set to EXPANDED before the broadcast. If a save follows,
                        // it moves on to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = newPlaylist;
                            intent.putExtra(SHARED_KEY_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no shared playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING if its inputs
                // are rejected.
                setStatus(PlaylistStatus.SAVING);
                playlist = sharedPlaylist;
                filename = intent.getStringExtra(SHARED_KEY_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is acted on at once instead of waiting in the worker queue: it sets the flag,
        // cancels any loader and expander and asks the service to stop. The intent is still passed
        // to super, which queues it, and onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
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

    // Names the screen calls these helpers by.
    static boolean isSaving(ContextWrapper context) { return isBusySaving(context); }
}
