/*
 * Runs playlist loading, expansion and saving on the single worker thread of an Android
 * IntentService, handling one LOAD, EXPAND or SAVE intent at a time. Each step records its
 * progress through setStatus, which keeps the value in memory and also commits it to private
 * shared preferences so the static isLoading, isSaving and readStatus helpers can query it from
 * other components. Outcomes are announced as local broadcasts whose actions share the prefix from
 * getActionPrefix. The playlist being worked on lives in the static currentPlaylist, so EXPAND and
 * SAVE act on whatever a prior LOAD or setCurrentPlaylist left there. A CANCEL intent is handled
 * in onStartCommand on the main thread, where it flags the running loader and expander before the
 * service stops.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Performs loading and expanding of playlists on a background thread.
 * It also performs saving of modified playlists.
 */

public class Audio602866_PlaylistManager extends IntentService {

    /**
     * Set to true only by a CANCEL intent on the main thread and read on the worker thread, hence
     * volatile; nothing in this class clears it, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy reach into it from the main
     * thread to mark it cancelled.
     */
    private volatile PlaylistLoader loader;
    /**
     * Holds the expander from the most recent EXPAND, which CANCEL and onDestroy cancel and the
     * LOAD branch also checks for cancellation.
     */
    private volatile PlaylistExpander expander;
    /**
     * In-memory copy of the last value passed to setStatus, read back when building the STATUS
     * extra of error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, so every broadcast helper relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio602866_PlaylistManager() {
        super("Audio602866_PlaylistManager");
    }

    /**
     * Without this extra, onHandleIntent falls back to a 24-hour limit, 24 * 60 * 60 * 1000 =
     * 86,400,000 ms.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Loads the playlist file without any maximum age.
        Intent result = new Intent("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.action.LOAD", null, context, Audio602866_PlaylistManager.class);
        result.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", fileName);
        result.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * The action and broadcast strings start with this prefix, but the extra keys use a different
     * one without the Audio602866 part, so receivers cannot build extra names from it.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.";
    }

    /**
     * Returns the loaded playlist only when the loader neither failed nor was cancelled and the
     * file is young enough; every other path returns null after setting a status, except a
     * cancelled loader, which leaves the caller's LOADING in place. The age is the time before
     * loading minus loader.timestamp: with a 86,400,000 ms limit, a file stamped 90,000,000 ms ago
     * is STALE, and a timestamp in the future gives a negative age, which is accepted only when
     * the limit is zero or less.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeInMillisecs) {
        Playlist result = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    boolean valid = ((maxAgeInMillisecs <= 0) || (age >= 0 && age <= maxAgeInMillisecs));
                    if (valid) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it in currentPlaylist.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException x) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when the key is absent; the stored text goes through Enum.valueOf, which
     * throws IllegalArgumentException if it no longer matches a constant name, so renaming a
     * PlaylistStatus constant affects values already saved.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra comes from the status field, so each caller sets the status before calling
     * this, and filename and playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the value is stored before the broadcast that usually
     * follows, and readStatus in a receiver sees the new status.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other code provide the playlist that a later EXPAND or SAVE will act on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio602866_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast carrying the filename; an IOException from the save falls through to the same
     * path, while success returns early so no error is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Saving uses a loader wrapped around the playlist; while the status is SAVING,
            // onDestroy leaves this loader's state alone.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException x) {
                x.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Written by a successful LOAD or EXPAND and by setCurrentPlaylist; read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving; all three helpers read the
     * persisted value, which remains after the service stops.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is running the loader is not touched; otherwise a loader already cancelled or
     * still pending is forced to CANCELLED, and a running or pending expander is cancelled.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isCancelled() || loader.isPending())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked so status readers see the
                // request at once.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
                long maxAgeInMilliseconds = intent.getLongExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylistFile(fileName, maxAgeInMilliseconds);
                    // Cancellation wins over a result: even a loaded playlist is reported as
                    // CANCELLED_LOADING if the flag, the loader or the expander field says
                    // cancelled.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // currentPlaylist is assigned before sending so receivers that call
                            // getCurrentPlaylist already find the new playlist.
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", fileName);
                            broadcast.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Carries the status loadPlaylistFile left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist result = null;
                String currentPlaylistId = null;
                // Taking a local copy keeps this expansion on one playlist even if currentPlaylist
                // is replaced meanwhile, and keeps its id for the error broadcasts.
                Playlist playlistBeingExpanded = currentPlaylist;
                if (playlistBeingExpanded != null)
                    currentPlaylistId = playlistBeingExpanded.id;

                if (playlistBeingExpanded != null) {
                    // Each resource id defaults to 0 when its extra is missing, and
                    // getStringArray(0) throws Resources.NotFoundException, which is not caught
                    // here.
                    int filesResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test because "".equals(null) is false, so with
                    // the save flag set savePlaylist then reports ERROR_SAVING; an empty filename
                    // turns saving off.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // An earlier CANCEL stops the run here before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistBeingExpanded.id);
                        return;
                    } else if (playlistBeingExpanded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(playlistBeingExpanded.id, playlistBeingExpanded.name);
                            if (expander != null) {
                                String[] filesEntries = resources.getStringArray(filesResId);
                                String[] titleEntries = resources.getStringArray(titlesResId);
                                String[] descriptionEntries = resources.getStringArray(descriptionsResId);
                                String[] trackTypeEntries = resources.getStringArray(trackTypesResId);

                                // The expander takes its folder and text sources from the playlist
                                // being expanded, and expand(...).build() yields the new playlist.
                                expander.rootFolder = playlistBeingExpanded.rootFolder;
                                expander.fileListSource = playlistBeingExpanded.fileListSource;
                                expander.titleSource = playlistBeingExpanded.titleSource;
                                expander.descriptionSource = playlistBeingExpanded.descriptionSource;
                                result = expander.expand(filesEntries, titleEntries, descriptionEntries, trackTypeEntries).build();
                            }
                        }
                    }

                    playlist = result;
                    // A cancel that arrived during expansion takes priority over any result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist, which also
                        // replaces currentPlaylist just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save happens after the EXPANDED broadcast, so the status moves on
                        // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // Reached when no current playlist exists, so the error broadcast has neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; if that is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect on work already
     * running instead of waiting in the queue behind it. The CANCEL intent is still queued by
     * super.onStartCommand, but onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio602866.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which also cancels the loader and
                // expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Names the screen calls these helpers by.
    static Playlist getPlaylist() { return getCurrentPlaylist(); }
    /**
     * Same as setCurrentPlaylist.
     */
    static void setPlaylist(Playlist currentPlaylist) { setCurrentPlaylist(currentPlaylist); }
    static String getPrefix() { return getActionPrefix(); }
    /**
     * Same as readStatus, so an unrecognised stored value throws here as well.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) { return readStatus(contextWrapper); }
    /**
     * The context argument is not used; the result depends only on the static currentPlaylist.
     */
    static boolean hasPlaylist(ContextWrapper contextWrapper) { return getCurrentPlaylist() != null; }
}
