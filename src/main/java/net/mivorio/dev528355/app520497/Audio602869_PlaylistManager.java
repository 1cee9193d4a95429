/*
 * Runs playlist work on an IntentService worker thread: a load intent reads a playlist file and
 * checks its age, an expand intent builds a full playlist from the shared current playlist plus
 * four string-array resources, and a save intent writes the current playlist to a file. Each step
 * records its progress as a PlaylistStatus, both in a field and in private shared preferences, so
 * other components can query it through the static helpers. Loads and expansions pass their result
 * to AudioService and send local broadcasts. The static currentPlaylist links the steps, because
 * expand and save read what an earlier load or expand stored there. A cancel intent is caught in
 * onStartCommand on the main thread, where it flags the running loader or expander and stops the
 * service.
 */
package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev528355.app520497.Playlist.PlaylistExpander;
import net.mivorio.dev528355.app520497.Playlist.PlaylistLoader;
import net.mivorio.dev528355.app520497.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists in the background.
 */
public class Audio602869_PlaylistManager extends IntentService {
    public static String getPrefix() {
        return "net.mivorio.dev528355.app520497.Audio602869.PlaylistManager.";
    }

    /**
     * Computed once when the class is initialised. Broadcast and action names are built on it,
     * while the extra keys below use their own fixed literal, so receivers must match each string
     * exactly.
     */
    private static final String PREFIX = getPrefix();
    // Broadcast actions
    private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";
    // Intent actions
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    // Intent parameters
    private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";

    /**
     * Shared by every instance of the service and by the static accessors below. broadcastLoaded
     * and a successful expansion replace it, and ACTION_EXPAND and ACTION_SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    // Broadcasts changes in loading state.
    private LocalBroadcastManager broadcastManager;

    /**
     * These four are written on the worker thread but read or written by onStartCommand and
     * onDestroy on the main thread; volatile makes each write visible across the two threads.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel request, and nothing in this class clears it, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio602869_PlaylistManager() {
        super("Audio602869_PlaylistManager");
    }

    // Intent builder

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio602869_PlaylistManager.ACTION_LOAD,
                null, context, Audio602869_PlaylistManager.class);
        intent.putExtra(Audio602869_PlaylistManager.EXTRA_FILENAME, filename);
        // A value of 0 makes loadPlaylist accept a file of any age. The one-day default in
        // onHandleIntent applies only when this extra is absent.
        intent.putExtra(Audio602869_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    // Helpers
    private static final String STATUS_PREFS = "net.mivorio.dev528355.app520497.Audio602869.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when nothing has been stored yet, for example before the service has
        // ever handled an intent.
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        // Restore preferences
        SharedPreferences status = contextWrapper.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (status != null) {
            if (status.contains(KEY_STATUS))
                statusValue = PlaylistStatus.valueOf(status.getString(KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
        }
        return statusValue;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(Audio602869_PlaylistManager.STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory field, which broadcasts report, in step with the persisted copy that the
     * static queries read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist1) {
        Audio602869_PlaylistManager.currentPlaylist = currentPlaylist1;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = Audio602869_PlaylistManager.readStatus(contextWrapper);
        // Counts EXPANDING as loading, so this stays true until expansion ends in EXPANDED, an
        // error or a cancellation.
        return statusValue == PlaylistStatus.LOADING
                || statusValue == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = Audio602869_PlaylistManager.readStatus(contextWrapper);
        return statusValue == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = Audio602869_PlaylistManager.readStatus(contextWrapper);
        // Also true during EXPANDING, because an expand request may end with a save.
        return statusValue == PlaylistStatus.SAVING
                || statusValue == PlaylistStatus.EXPANDING;
    }

    // Broadcasting

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field as it stands, so callers set the error status first and then
        // call this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses the loader field for the save, so during SAVING the loader is left
        // alone and a write in progress is not marked cancelled. Any pending or running expander
        // is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            // Terminates loading
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Only one intent is handled at a time on the worker thread. Each branch sets a start
            // status, does the work, then sets a final status and broadcasts it.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or absent filename fails at once with ERROR_LOADING. The error
                // broadcast then has no filename extra when the value was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checks all three cancellation signals after loading. A cancel that arrives
                    // while load runs therefore yields CANCELLED_LOADING even if a playlist came
                    // back.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null)
                        broadcastLoadError(filename);
                    else
                        broadcastLoaded(filename, playlist);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Copied to a local so that a change to the static field during expansion cannot
                // affect this request.
                Playlist playlistSpec = currentPlaylist;
                if (playlistSpec == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistSpec.id;
                // Each of the four resource ids must name a string array. An absent extra yields
                // 0, which getStringArray cannot resolve.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename with the save flag set still gives true, and savePlaylist then
                // reports ERROR_SAVING. An empty filename skips the save entirely.
                boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel received before this request reached the worker stops it before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistSpec.id);
                    return;
                } else if (playlistSpec != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new PlaylistExpander(playlistSpec.id, playlistSpec.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            // Artist, genre, album and artwork are copied from the spec so the
                            // expanded playlist keeps the same metadata.
                            expander.artist = playlistSpec.artist;
                            expander.genre = playlistSpec.genre;
                            expander.album = playlistSpec.album;
                            expander.artwork = playlistSpec.artwork;
                            playlist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation takes priority over a result, so a cancelled expansion never
                // replaces currentPlaylist or reaches AudioService.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    // Broadcast
                    if (playlist != null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(PLAYLIST_EXPANDED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist gets the expanded playlist whose id the intent
                        // carries.
                        currentPlaylist = playlist;
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                    // Saving happens only after the expansion broadcast, so listeners see
                    // PLAYLIST_EXPANDED and then PLAYLIST_SAVED or ERROR.
                    if (savePlaylist)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment. If no load or expand has
                // set it, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Allow a cancel request to get through
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the loader or expander that the worker is running now instead of waiting
            // behind it.
            cancelled = true;
            // Terminates loading.
            if (loader != null)
                loader.state = LoaderState.CANCELLED;
            // Terminates expansion (if in progress).
            if (expander != null)
                expander.cancel();
            // Stops the service, which triggers onDestroy and its own cancellation of any pending
            // or running expander.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled. If the loader is
     * cancelled, status stays LOADING; if it fails without throwing, status becomes ERROR_LOADING.
     * Example: with a max age of
     * 86400000 and a timestamp 25 h old, the age is 90000000, so the file is STALE. A timestamp in
     * the future gives a negative age, which also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus newStatus = null;
        long now, ageMillisecs;
        loader = new PlaylistLoader();
        if (loader != null)
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load and not from its end.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    ageMillisecs = now - loader.timestamp;
                    // With the 0 from buildLoadIntent the first test passes, so any timestamp is
                    // accepted, including one in the future.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0
                            && ageMillisecs <= maxAgeMillisecs)) {
                        // Status becomes FRESH and AudioService is told before the caller
                        // broadcasts PLAYLIST_LOADED.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        newStatus = PlaylistStatus.STALE;
                } else if (loader.hasFailed())
                    newStatus = PlaylistStatus.ERROR_LOADING;
            } catch (FileNotFoundException ex) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
        // Only the stale and failure paths set newStatus here. The success path has already set
        // FRESH, and a cancelled loader leaves the status unchanged.
        if (newStatus != null)
            setStatus(newStatus);
        return playlist;
    }

    private void broadcastLoadError(String filename) {
        Intent playlistIntent = new Intent();
        playlistIntent.setAction(PLAYLIST_NOT_LOADED);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
        // receivers can tell why there is no playlist.
        playlistIntent.putExtra(EXTRA_STATUS, status.name());
        playlistIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistIntent);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Loading replaces the shared playlist, which a later expand request then uses as its
            // spec.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails without touching the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel request during a save marks this saving
            // loader as cancelled.
            loader = new PlaylistLoader(playlist);
            if (loader != null)
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Success is broadcast only after the status is stored as SAVED, so a receiver
                    // that calls readStatus sees the final value.
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
        }
    }

    // Names the screen calls these helpers by.
    static Playlist getPlaylist() { return getCurrentPlaylist(); }
    static void setPlaylist(Playlist currentPlaylist1) { setCurrentPlaylist(currentPlaylist1); }
    static Intent createLoadIntent(Context context, String filename) { return buildLoadIntent(context, filename); }
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) { return readStatus(contextWrapper); }
    /**
     * The argument is not used; the result depends only on the static currentPlaylist.
     */
    static boolean hasPlaylist(ContextWrapper contextWrapper) { return getCurrentPlaylist() != null; }
    static boolean isSaved(ContextWrapper contextWrapper) { return isSaving(contextWrapper); }
}
