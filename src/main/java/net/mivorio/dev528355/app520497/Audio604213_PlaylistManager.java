/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: it loads a stored
 * playlist with an optional age limit, expands the current playlist from string-array resources,
 * and saves it to a file. Results go out as local broadcasts carrying the filename, the playlist
 * id or the status name. Each status change is also committed to shared preferences, so other
 * components can read it through the static helpers without binding. The static currentPlaylist is
 * the handoff between steps: load and expand set it, and expand and save read it, so those two
 * need a prior load, expand or setCurrentPlaylist. Cancel intents are handled on the main thread
 * in onStartCommand, and the worker sees them through volatile fields.
 */
package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists and reports the results with local broadcasts.
 */
public class Audio604213_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio604213.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Extras use a prefix without the activity name
    private static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Package-visible so receivers can read the playlist id from the loaded, expanded and error
     * broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String SHARED_PREF_KEY = "net.mivorio.dev528355.app520497.Audio604213.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so the playlist outlives one service instance: IntentService stops when its queue
     * empties, and later intents and getCurrentPlaylist callers still see the last loaded or
     * expanded playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it in onHandleIntent while onDestroy reads it on
     * the main thread; the copy in preferences is what other components see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel intent and polled by the worker between steps.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Hold the objects doing current work so a cancel and onDestroy can reach them; savePlaylist
     * also replaces playlistLoader with a loader that wraps the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio604213_PlaylistManager() {
        super("Audio604213_PlaylistManager");
    }

    /**
     * The explicit 0 means the 24-hour default that onHandleIntent applies to intents lacking this
     * extra does not hold for intents built here.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604213_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // 0 disables the age check
        return intent;
    }

    /**
     * All status changes go through here so the field and the stored value stay in step; commit
     * writes synchronously, so the new value is stored once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    /**
     * The status name is copied into the broadcast, so setStatus must run first; receivers tell
     * the kind of failure apart by it, such as ERROR_LOADING, CANCELLED_EXPANDING or ERROR_SAVING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


	/*
     * Instance state management
	 */

    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when there are no preferences or no stored status, for example
        // before the service has ever run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        if (preferences == null) {
            return status;
        } else if (preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void storeStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(name, status.name());
                preferencesEditor.commit();
            }
        }
    }


	/*
     * Service event handling
	 */

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a cancel takes
     * effect while an earlier intent is still inside onHandleIntent; the cancel intent still goes
     * to super and reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * During a save, playlistLoader is the object writing the file rather than a load, so it is
     * left alone while the status is SAVING; an expander still running or pending is cancelled
     * whatever the status.
     */
    @Override
    public void onDestroy() {
        // Cancel loading unless saving, and cancel any running expansion
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning()
                || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning()
                || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each branch sets a working status before doing anything and a result status before
     * broadcasting, because error broadcasts copy the current status name.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            String filename, playlistId;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                playlistId = null; // Not known until the playlist is loaded
                // 86400000 ms is 24 hours and applies only when the intent lacks the extra; a
                // value of 0 or less turns the age check off in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, playlistId);
                    return;
                }

                // Returns null on NOT_FOUND, STALE, failure or cancel and has already set the
                // matching status. The cancel test below must come before the null check, so a
                // cancel is reported as CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                playlist = loadPlaylist(filename, maxAge);
                // Loading was cancelled
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, playlistId);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before sending, so a receiver that calls getCurrentPlaylist for this
                        // broadcast gets the new playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason, such as NOT_FOUND, STALE or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // Expansion works on the current playlist; with none, the branch ends with
                // ERROR_EXPANDING and a broadcast without filename or id.
                Playlist expandedPlaylist = currentPlaylist;

                if (expandedPlaylist != null) {
                    playlistId = expandedPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Ids of the four string-array resources given to the expander, in the order
                // files, titles, descriptions, track types; a missing extra reads as 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs both the flag and a non-empty filename. A missing
                // filename is null and passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before expansion starts stops the branch here, before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylist.id);
                    return;
                } else if (expandedPlaylist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The expander is stored in the field before expand runs, so a cancel from
                        // onStartCommand or onDestroy can reach it mid-expansion. Its constructor
                        // takes only id and name, so title, author, description and artwork are
                        // copied across below.
                        playlistExpander = new Playlist.PlaylistExpander(expandedPlaylist.id, expandedPlaylist.name);

                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.title = expandedPlaylist.title;
                            playlistExpander.author = expandedPlaylist.author;
                            playlistExpander.description = expandedPlaylist.description;
                            playlistExpander.artwork = expandedPlaylist.artwork;

                            // The playlist built here is new; currentPlaylist is not replaced
                            // until the cancel check below has passed.
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel arriving while expand runs is caught here, before any result is
                // published.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist before any receiver hears of it.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs within this same call, so the status goes EXPANDED, then SAVING,
                    // then SAVED or ERROR_SAVING, each step with its own broadcast.
                    if (saveAfterExpand) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; with no playlist, or with a missing or
                // empty filename, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads synchronously through a new loader kept in playlistLoader so a cancel can reach it. It
     * returns a playlist only when the load neither failed nor was cancelled and passes the age
     * check. It sets ERROR_LOADING, STALE, FRESH or NOT_FOUND by outcome; a plain cancel leaves
     * the status for the caller to set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so the time spent loading does not count
                // toward the playlist's age.
                long nowMilliseconds = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Cancelled or failed: no playlist is returned
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now,
                    // elapsed is 90000000, over the limit, so STALE. A timestamp ahead of the
                    // clock gives a negative elapsed, which is also STALE; maxAge 0 skips both
                    // tests.
                    long elapsedMilliseconds = nowMilliseconds - playlistLoader.timestamp;

                    if (maxAge > 0
                            && (elapsedMilliseconds < 0 || elapsedMilliseconds > maxAge)) {
                        // The stored playlist is older than the allowed age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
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
     * Writes through a loader that wraps the playlist; success sets SAVED and sends
     * PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException ends in
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well because the expand branch calls this method directly, without going
            // through the SAVE branch.
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Return true if the stored status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true if the stored status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // These helpers read the committed preference, not the service field, so they work from
        // any component and report the last status stored even after the service has stopped.
        PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true if the stored status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING);
    }

}
