/*
 * Runs playlist loading, expanding and saving as queued requests on an IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action suffix to loadPlaylist, to an expander fed from string-array resources, or to
 * savePlaylist. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so the static query helpers can read it from any context. A loaded or expanded
 * playlist goes into a static field just before its broadcast is sent. A CANCEL intent is caught
 * on the main thread, which marks the running loader and expander cancelled; the worker checks
 * those flags afterward.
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

public class Audio602999_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are this prefix plus a suffix such as "action.LOAD", so senders
     * and receivers must build names the same way.
     */
    public static String getActionPrefix() { return "net.mivorio.dev528355.app520497.Audio602999.PlaylistManager."; }

    /**
     * Static, so it outlives each service instance (an IntentService stops once its queue drains)
     * and package code can read it without binding.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader fileIo;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status set; broadcastError and broadcastPlaylistNotLoaded send
     * its name in the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;

    public Audio602999_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Audio602999_PlaylistManager");
    }

    /* package */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* package */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio602999_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /* package */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than an instance field, so it works from any component
        // with a context, even when no service instance exists.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /* package */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /* package */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /* package */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted; an intent without this extra gets the 24-hour default instead.
        Intent intent = new Intent(Audio602999_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio602999_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done here rather than in the constructor because the service has no usable context until
        // it is attached.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a write in progress is not marked cancelled;
        // only a pending or running load is.
        if (status != PlaylistStatus.SAVING && fileIo != null && (fileIo.isPending() || fileIo.isRunning())) {
            fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so cancellation reaches the
        // job the worker is running now instead of waiting behind it.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (fileIo != null) {
                fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /* Intent handlers */

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Persisted before work starts, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is absent: 24*60*60*1000 = 86,400,000
                // ms.
                final long maxAgeMilliSecs = intent.getLongExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a playlist that loaded fully
                    // still produces a CANCELLED_LOADING error broadcast if CANCEL arrived in the
                    // meantime.
                    if (cancelled || (fileIo != null && fileIo.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Reached for STALE, NOT_FOUND, ERROR_LOADING or a loader cancelled
                        // without failing; the STATUS extra tells receivers which.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // A null or empty filename fails here without touching the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist already in the static field, normally one set by
                // an earlier LOAD; with none, it ends in ERROR_EXPANDING with no playlist id.
                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Resource ids of four string arrays, passed to expand as files, titles,
                    // descriptions and track types, in that order.
                    final int filesId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean persist = (!"".equals(filename)) && intent.getBooleanExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Catches a CANCEL that arrived before the expander existed; a later one goes
                    // through expander.cancel and is checked after expand returns.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // Copies the source playlist's metadata so the expanded playlist
                                // keeps its folder, description, artist and type.
                                expander.folder = playlist.folder;
                                expander.description = playlist.description;
                                expander.artist = playlist.artist;
                                expander.type = playlist.type;
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order matters: status, then AudioService, then the broadcast that
                        // replaces the current playlist, then the optional save, whose SAVING and
                        // SAVED statuses overwrite EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (persist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /* Playlist load, expand, save */

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        fileIo = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (fileIo != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load;
                // a timestamp 90,000,000 ms old against the 86,400,000 default gives STALE.
                long current = System.currentTimeMillis();
                fileIo.load(this, filename);
                // If the loader was cancelled without failing, neither branch runs: status stays
                // LOADING, null is returned and onHandleIntent sees fileIo.isCancelled.
                if (!fileIo.isCancelled() && !fileIo.hasFailed()) {
                    long age = current - fileIo.timestamp;
                    // A negative age means the timestamp lies in the future, which also counts as
                    // stale; a max age of 0 or less skips the check entirely.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileIo.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileIo.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Goes false on bad input or a failed write; both paths share one ERROR_SAVING status and
        // one error broadcast below.
        boolean built = true;
        if (playlist == null || filename == null || "".equals(filename)) {
            built = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces fileIo so onStartCommand and onDestroy act on the saving loader, and
            // onDestroy sees the SAVING status and skips cancelling it.
            fileIo = new Playlist.PlaylistLoader(playlist);
            if (fileIo != null) {
                try {
                    fileIo.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    built = false;
                }
            }
        }
        if (!built) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /* Broadcast messages */

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is set before sending, so receivers that call getCurrentPlaylist
            // get this playlist.
            currentPlaylist = playlist;
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same as for loads: the expanded playlist becomes current before receivers are told.
            currentPlaylist = playlist;
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow for either
     * being missing; expansion errors carry only the id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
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

    /* package */
    static PlaylistStatus readStatus(ContextWrapper audio) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that saveStatusPref writes, so a stored value persists
        // across service instances until setStatus overwrites it.
        SharedPreferences settings = audio.getSharedPreferences("net.mivorio.dev528355.app520497.Audio602999.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String name, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("net.mivorio.dev528355.app520497.Audio602999.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the status is stored before the next step or
                // broadcast; blocking is acceptable because this runs on the worker thread.
                editor.commit();
            }
        }
    }

    // Names the screen calls these helpers by.
    static Playlist getPendingPlaylist() { return getCurrentPlaylist(); }
    static void setPendingPlaylist(Playlist currentPlaylist) { setCurrentPlaylist(currentPlaylist); }
    static String getPrefix() { return getActionPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper audio) { return readStatus(audio); }
    /**
     * These aliases delegate directly; isBusy equals isLoadingOrExpanding and isSaved equals
     * isSavingOrExpanding, so both are also true while expanding.
     */
    static boolean isBusy(ContextWrapper context) { return isLoadingOrExpanding(context); }
    static boolean isSaved(ContextWrapper context) { return isSavingOrExpanding(context); }
}
