/*
 * Runs playlist work queued as intents on the IntentService worker thread: LOAD reads a file
 * through a PlaylistLoader and checks its age, EXPAND builds a larger playlist from four
 * string-array resources, and SAVE writes the current playlist. Each step records its progress
 * through setStatus, which keeps the state both in a field and in private SharedPreferences so the
 * static query helpers can read it from elsewhere in the app. Results go out as local broadcasts
 * and AudioService callbacks, and a loaded or expanded playlist becomes the static current
 * playlist that later SAVE and EXPAND requests work on. CANCEL takes effect in onStartCommand on
 * the calling thread, by flagging the running loader or expander.
 */
package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread.
 */
public class Audio602971_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance: SAVE and EXPAND act on whatever LOAD,
     * EXPAND or setCurrentPlaylist stored last.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread, and cancellation must be visible across
     * them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Replaced on every load and every valid save, so cancellation reaches whichever loader was
     * created last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.action.CANCEL";
    private LocalBroadcastManager broadcastManager;

    public Audio602971_PlaylistManager() {
        super("Audio602971_PlaylistManager");
    }

    // Keys for extra data Intents
    private static final String FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    private static final String SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast actions
    private static final String PLAYLIST_SAVED =
            "net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED =
            "net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED =
            "net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED =
            "net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR =
            "net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.broadcast.ERROR";

    /**
     * Creates an intent that makes this service load the given playlist file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so it is delivered only to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio602971_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // 0 means the playlist is accepted at any age
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Shared by every action and broadcast name above, though not by the extra keys, so receivers
     * can match on it.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev528355.app520497.Audio602971.PlaylistManager.";
    }

    /**
     * Returns the playlist only when the load succeeds and its age fits; otherwise returns null
     * with the reason left in status. For example, with maxAge 86400000 and a file timestamp
     * 90000000 ms before the load began, the age exceeds maxAge and the result is STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long then = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Make sure the playlist is not older than the allowed age
                    long playlistAge = then - loader.timestamp;
                    // A negative age, meaning a timestamp later than the load start, counts as
                    // stale unless maxAge is zero or less.
                    if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e2) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not an enum constant
     * would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "net.mivorio.dev528355.app520497.Audio602971.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            // The status is stored under the preference key "STATUS"
            if (sp.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process see it;
     * broadcastManager must already be set by onCreate.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status field, so callers set the failing status before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void writeStatusPreference(final String key, final PlaylistStatus value) {

        SharedPreferences sp = getSharedPreferences(
                "net.mivorio.dev528355.app520497.Audio602971.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }

    }


    static void setCurrentPlaylist(final Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename; either case, like an IOException, ends
     * in ERROR_SAVING plus an error broadcast with no playlist id.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Every status change goes through here so that the field and the stored preference stay in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPreference("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * All three checks read the persisted value, not the field, so they work without a service
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcast helpers can rely on this.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING so that a save in progress is not cut short; an
        // active expander is always cancelled.
        if (status != PlaylistStatus.SAVING && (loader != null && (loader.isPending() || loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null && (expander.isPending() || expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents over one at a time, so LOAD, EXPAND and SAVE never overlap
        // inside one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // Defaults to 86400000 ms (24 hours) only when the extra is absent;
                // createLoadIntent passes 0, which accepts any age.
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // loadPlaylist may already have handed the playlist to
                // AudioService.onPlaylistLoaded; on cancellation it is just not made current nor
                // broadcast as loaded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        Intent intentResult = new Intent();
                        intentResult.setAction(PLAYLIST_LOADED);
                        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        setCurrentPlaylist(playlist);
                        intentResult.putExtra(FILENAME, filename);
                        intentResult.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intentResult);
                    } else {
                        Intent intentResult = new Intent();
                        intentResult.setAction(PLAYLIST_NOT_LOADED);
                        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries NOT_FOUND, STALE or ERROR_LOADING.
                        intentResult.putExtra(STATUS, status.name());
                        intentResult.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(intentResult);
                    }

                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    Playlist expanded = null;
                    // The four resource ids must be supplied, since 0 is not a valid id and
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // A missing filename yields null, and !"".equals(null) is true, so save
                    // follows the boolean extra; savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null && getResources() != null && (expander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null) {
                        String[] fileUrls = getResources().getStringArray(filesResId);
                        String[] titles = getResources().getStringArray(titlesResId);
                        String[] descriptions = getResources().getStringArray(descriptionsResId);
                        String[] tracktypes = getResources().getStringArray(trackTypesResId);
                        expander.author = playlist.author;
                        expander.artwork = playlist.artwork;
                        expander.description = playlist.description;
                        expander.link = playlist.link;
                        // The four arrays are passed in matching order; the expander carries over
                        // the source playlist's id, name, author, artwork, description and link.
                        expanded = expander.expand(fileUrls, titles, descriptions, tracktypes).build();
                    }
                    // Cancellation is checked before the result, so a playlist built just before a
                    // cancel is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent intentResult = new Intent();
                            intentResult.setAction(PLAYLIST_EXPANDED);
                            intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            intentResult.putExtra(PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(intentResult);
                        }

                        // Runs after EXPANDED is broadcast, so the status then moves on to SAVING
                        // and SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no current playlist exists, so the error carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because the worker thread may be busy with the very
            // job being cancelled.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super and later reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // Names the screen calls these helpers by.
    static Playlist getLoadedPlaylist() { return getCurrentPlaylist(); }
    static void setPendingPlaylist(final Playlist playlist) { setCurrentPlaylist(playlist); }
    static String getPrefix() { return getActionPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) { return readStatus(contextWrapper); }
    /**
     * True only for LOADING or EXPANDING, not SAVING.
     */
    static boolean isRunning(ContextWrapper contextWrapper) { return isLoadingOrExpanding(contextWrapper); }
    /**
     * Also true while EXPANDING, not only while SAVING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) { return isSavingOrExpanding(contextWrapper); }
}
