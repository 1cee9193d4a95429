/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * selected by the intent action, and handles cancel requests on the main thread as soon as they
 * arrive. Each step records its progress through setStatus, which keeps the status in a field and
 * in shared preferences so the static is… helpers can query it from any context. Results go out as
 * local broadcasts, and the static current playlist carries a loaded or expanded playlist over to
 * later expand and save requests. EXPAND and SAVE need a current playlist, set by an earlier LOAD,
 * EXPAND or setCurrentPlaylist call.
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
 * As an IntentService, onHandleIntent runs on one worker thread while onStartCommand and onDestroy
 * run on the main thread. The fields those methods share are therefore volatile.
 */
public class Audio602986_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist within the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the loader for a load or for a save, whichever ran last, so the main thread can cancel
     * it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Read by broadcastError and onDestroy, so it must be set through setStatus before those run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never cleared in the shown code, so it stays true for the
     * rest of this instance.
     */
    private volatile boolean cancelled;

    public Audio602986_PlaylistManager() {
        super("Audio602986_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, because it only applies a limit when
     * maxAge is above 0.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(
                "net.mivorio.dev528355.app520497.Audio602986.PlaylistManager.action.LOAD",
                null,
                context,
                Audio602986_PlaylistManager.class
        );
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * readStatus and saveStatus drop the trailing dot from this prefix and use the rest as the
     * preferences file name.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev528355.app520497.Audio602986.PlaylistManager.";
    }

    /**
     * Returns null unless the file is read. Status becomes STALE, NOT_FOUND or ERROR_LOADING for
     * those cases and for a failed open, while a cancelled open leaves it at LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;
        // Stored in the field rather than a local so that onStartCommand and onDestroy can mark it
        // cancelled during load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadedAge, now;
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                now = System.currentTimeMillis();
                loader.load(this, fileName);

                // A cancelled load returns null and leaves the status unchanged.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                loadedAge = now - loader.timestamp;
                // if the playlist is younger than the max age (or no max age is set), keep going...
                if (maxAge > 0l && (loadedAge < 0l || loadedAge > maxAge)) {
                    // Example with maxAge 86400000: a timestamp two days old gives loadedAge
                    // 172800000, which is more than maxAge, so the playlist is STALE. A timestamp
                    // in the future gives a negative age and is also STALE.
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // This is the only path that returns a non-null playlist.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // tell the audio service about the loaded playlist
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                // This catch has to come before the IOException catch, because
                // FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(final ContextWrapper service) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = service.getSharedPreferences(Audio602986_PlaylistManager.getActionPrefix().substring(0, Audio602986_PlaylistManager.getActionPrefix().length() - 1), MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // Values are stored by saveStatus using name(), so they map back to an enum constant.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev528355.app520497.Audio602986.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", fileName);
        // Local broadcasts reach only receivers registered in this app's process.
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev528355.app520497.Audio602986.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before calling this method.
        broadcast.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcast.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(Audio602986_PlaylistManager.getActionPrefix().substring(0, Audio602986_PlaylistManager.getActionPrefix().length() - 1), MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is in preferences before the next
                // broadcast goes out. Receivers that call readStatus then see it.
                editor.commit();
            }
        }
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will use, without a LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A missing playlist or file name fails at once with ERROR_SAVING and an error broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING also keeps onDestroy from cancelling this loader.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from an earlier load, so a later cancel affects this save
        // instead.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The order matters: the field is set before the status is persisted.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", this.status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so any context can query it without a
     * service instance.
     */
    static boolean isExpanding(final ContextWrapper service) {
        final PlaylistStatus status = readStatus(service);
        boolean isExpanding = false;
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper service) {
        final PlaylistStatus status = readStatus(service);
        boolean isLoadingOrExpanding = false;
        // EXPANDING counts here and in isSavingOrExpanding, because an expansion can end with a
        // save.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(final ContextWrapper service) {
        final PlaylistStatus status = readStatus(service);
        boolean isSavingOrExpanding = false;
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast method can rely on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a save in progress is not cancelled
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state directly, and only if it is pending or
            // running.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so it can stop work the worker
        // thread is still doing. The CANCEL intent still reaches onHandleIntent, which does
        // nothing with it.
        if (intent != null && "net.mivorio.dev528355.app520497.Audio602986.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("net.mivorio.dev528355.app520497.Audio602986.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before validation, so a bad file name still moves the status on
            // to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
            // Without the extra the age limit is 86400000 ms, which is 24 hours. createLoadIntent
            // passes 0 to turn the limit off.
            final long maxAge = intent.getLongExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            final Playlist playlist = loadPlaylist(fileName, maxAge);
            // The cancel flag is checked first, so even a successful load is reported as
            // CANCELLED_LOADING if a cancel arrived.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            }
            else if ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            }
            else if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev528355.app520497.Audio602986.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", fileName);
                    broadcast.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            }
            else {
                // A null playlist with no cancellation ends up here.
                final Intent broadcast = new Intent();
                broadcast.setAction("net.mivorio.dev528355.app520497.Audio602986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
                // open was cancelled.
                broadcast.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
        }
        else if ("net.mivorio.dev528355.app520497.Audio602986.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Works on a snapshot of the static field, so a concurrent setCurrentPlaylist cannot
            // change the source during expansion.
            final Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = originalPlaylist.id;
            // Each resource id defaults to 0 when its extra is absent.
            final int filesArrayId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesArrayId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsArrayId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesArrayId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String outputFileName = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
            // An empty file name turns off saving after expansion. A null file name passes this
            // check, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(outputFileName) && intent.getBooleanExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // A cancel that arrived before expansion starts ends the request here, without
            // touching resources.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            }
            else if (originalPlaylist != null) {
                final Resources resources = getResources();

                if (resources != null) {
                    // Kept in the field so that CANCEL and onDestroy can call cancel on it during
                    // expansion.
                    expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

                    if (expander != null) {
                        // get arrays of files, titles, descriptions and track types from resources
                        final String[] pairedFiles = resources.getStringArray(filesArrayId);
                        final String[] pairedTitles = resources.getStringArray(titlesArrayId);
                        final String[] pairedDescriptions = resources.getStringArray(descriptionsArrayId);
                        final String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                        // expand the playlist
                        final Playlist.PlaylistExpander playlistExpander = expander;
                        // Copies the original's metadata, so the expanded playlist keeps the same
                        // artist, album, artwork and description.
                        playlistExpander.artist = originalPlaylist.artist;
                        playlistExpander.album = originalPlaylist.album;
                        playlistExpander.artworkUrl = originalPlaylist.artworkUrl;
                        playlistExpander.description = originalPlaylist.description;

                        // The four resource arrays are passed to expand together, and build
                        // produces the new playlist.
                        playlist = playlistExpander.expand(pairedFiles, pairedTitles, pairedDescriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation is checked before the result, so a cancelled expansion is reported as
            // CANCELLED_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // notify the audio service of the expansion
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev528355.app520497.Audio602986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes the current one, so a later SAVE writes it.
                    currentPlaylist = playlist;
                    broadcast.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // Saving runs after the expanded broadcast, and moves the status from EXPANDED to
                // SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, outputFileName);
                }
            }
            else {
                // Reached when the resources were unavailable or the expander built no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ("net.mivorio.dev528355.app520497.Audio602986.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String outputFileName = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
            // With no current playlist, savePlaylist reports ERROR_SAVING and sends an error
            // broadcast.
            savePlaylist(currentPlaylist, outputFileName);
        }
        else if ("net.mivorio.dev528355.app520497.Audio602986.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }
}
