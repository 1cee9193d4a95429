/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action, and reports each outcome as a local broadcast. The
 * current playlist lives in a static field shared with the rest of the package: a successful load
 * or expansion replaces it, and SAVE and EXPAND read from it. Every state change goes through
 * setStatus, which keeps it in a field and also writes it to shared preferences. That lets the
 * static isLoading, isSaving and isExpanding checks read it from any context. A CANCEL intent is
 * acted on in onStartCommand on the main thread, which flags the running loader or expander so
 * that the worker notices and reports the cancellation.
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
 * Background task to do expensive long-running tasks that manage the playlist, such as saving,
 * loading, and expanding.<br/>
 *
 * This Intent Service helps ensure that all of these potentially hefty tasks run in the background
 * so they don't slow down the UI.<br/>
 *
 * The static createLoadIntent() method makes it easy for other classes to create an Intent for
 * loading a playlist.
 *
 */
public class Audio602822_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is read and written by other classes
     * through getCurrentPlaylist and setCurrentPlaylist as well as by the worker thread here.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand. It is read by the LOAD and EXPAND branches to
     * decide whether to report a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The name given to super names the IntentService worker thread.
     */
    public Audio602822_PlaylistManager() {
        super("Audio602822_PlaylistManager");
    }

    /**
     * The action string must match the LOAD check in onHandleIntent. Extra keys use a different
     * prefix from the actions, so getActionPrefix does not apply to them.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            "net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.action.LOAD", null, context,
            Audio602822_PlaylistManager.class
        );
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept a saved playlist however old it is, unlike the
        // one-day default used when this extra is absent.
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a String that should be used as a prefix when composing the custom actions that
     * can be called on the PlaylistManager service.
     *
     * @return the actionPrefix
     */
    public static String getActionPrefix() {
        // Action and broadcast names start with this prefix, for example this prefix plus
        // "action.LOAD".
        return "net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.";
    }

    /**
     * Returns the loaded playlist, or null when the load failed, was cancelled, found no file, hit
     * an I/O error or found data older than maxAge. The cause is recorded through setStatus,
     * except for cancellation, which onHandleIntent records. The loader is kept in a field so that
     * a CANCEL can reach it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading starts, so age is measured from the start of
                // this request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!loader.isCancelled() && !loader.isCancelled()) {
                    long age = now - loader.timestamp;
                    // Example with maxAge 86400000: a timestamp 2 hours old gives an age of
                    // 7200000, which is accepted as FRESH. One 30 hours old gives 108000000, which
                    // is STALE and returns null. A timestamp in the future gives a negative age,
                    // which is also STALE. A maxAge of 0 or less skips the check.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
     * Reads the status persisted by setStatus, so callers need no running service. It yields
     * UNKNOWN when nothing has been stored yet. Enum.valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
            "net.mivorio.dev528355.app520497.Audio602822.PlaylistManager", Context.MODE_PRIVATE
        );
        if (settings != null && settings.contains("STATUS")) {
            String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The STATUS extra is taken from the status field, so callers must call setStatus before this
     * to report the right cause. Null filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so a loadStatus call made after this returns sees the new
     * value.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(
            "net.mivorio.dev528355.app520497.Audio602822.PlaylistManager", MODE_PRIVATE
        );
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports ERROR_SAVING and an error broadcast when the playlist is null, the filename is null
     * or empty, or save throws IOException. On success it reports SAVED and a PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Status is already SAVING at this point, which tells onDestroy to leave this loader
            // uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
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

    /**
     * Every status change must go through here so that the field, read by onDestroy and
     * broadcastError, and the stored value, read by the static checks, stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving below.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since IntentService calls onCreate before it delivers
        // start requests.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't try to cancel the loader if it's currently saving
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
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

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread, in the order they were started.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if ("net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long maxAge = intent.getLongExtra(
                    "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L
                );
                // A null or empty filename skips loading and is reported as ERROR_LOADING. A
                // cancellation takes priority over a loaded result: if any of the three flags is
                // set, the playlist is dropped.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The receiver learns why loading failed from this status, for example
                        // NOT_FOUND or STALE.
                        broadcast.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist is current. Without one it ends in
                // ERROR_EXPANDING with an error broadcast that carries neither a filename nor an
                // id.
                Playlist source = currentPlaylist;
                String playlistId;
                playlist = null;
                if (source != null) {
                    playlistId = source.id;
                    // All four resource IDs default to 0. The caller must supply real string-array
                    // IDs, because getStringArray throws Resources.NotFoundException for an ID
                    // that does not exist.
                    int filesResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                        "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
                    );
                    int trackTypesResId = intent.getIntExtra(
                        "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
                    );

                    String filename = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");

                    // Save the playlist when done only if instructed to do so and if a valid filename was given
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test. If saving was requested, savePlaylist then
                    // rejects it and reports ERROR_SAVING after the expansion succeeds.
                    if (!"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }

                    // A CANCEL that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                source.id, source.name
                            );
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(
                                    descriptionsResId
                                );
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                // The expander starts from the source playlist's lists, then
                                // receives the resource arrays. The result of build() becomes the
                                // new current playlist.
                                expander.files = source.files;
                                expander.titles = source.titles;
                                expander.descriptions = source.descriptions;
                                expander.trackTypes = source.trackTypes;
                                playlist = expander.expand(
                                    filesArray, titlesArray, descriptionsArray, trackTypesArray
                                ).build();
                            }
                        }
                    }

                    // The order matters: a cancelled expander is reported before any result is
                    // used, so a partial playlist is not published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcast);

                        // The save runs only after the EXPANDED broadcast and the update to
                        // currentPlaylist, so receivers hear of the expansion first and of the
                        // save or its error afterwards.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again for valid input; setting it here also marks the
                // null-playlist case as saving until the error is recorded.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME")
                );
            } else if ("net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing; cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
            "net.mivorio.dev528355.app520497.Audio602822.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Runs on the main thread while the worker may still be inside load or expand; the
            // volatile fields make these writes visible there.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service once the IntentService queue is empty, and onDestroy then
            // cancels anything still pending or running.
            stopSelf();
        }
        // Passing the intent to super queues it for onHandleIntent, where a CANCEL action does
        // nothing further.
        return super.onStartCommand(intent, flags, startId);
    }
}
