/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread and reports each
 * result through local broadcasts. onHandleIntent branches on the action. LOAD reads a file
 * through a PlaylistLoader and checks how old it is, EXPAND builds a larger playlist from four
 * string-array resources, and SAVE writes the current playlist to a file. The static
 * currentPlaylist is the shared state: LOAD and EXPAND replace it on success, while EXPAND and
 * SAVE read it. Each status change is also written to SharedPreferences, so the static query
 * methods can read it without a service instance. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the service, cancels the active loader or expander, and stops the service.
 */
package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio602983_PlaylistManager extends IntentService {

    /**
     * Holds the last value passed to setStatus. It is volatile because onStartCommand and
     * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The most recent loader, created by either a load or a save, kept here so that onStartCommand
     * and onDestroy can cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared by every instance and outlives a stopped service while the process
     * lives.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Passes a max age of 0, which loadPlaylist treats as no age limit. An intent built without
     * this extra falls back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.action.LOAD", null, context, Audio602983_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The action and broadcast strings start with this prefix. The extra keys use a different
     * prefix and do not.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.";
    }

    public Audio602983_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audio602983_PlaylistManager");
    }

    /**
     * Returns a playlist only when it is loaded and fresh. Otherwise it returns null and leaves
     * the reason in status. Example: with maxAgeMillis = 86,400,000 and a timestamp two days old,
     * playlistAge is 172,800,000, which exceeds the limit, so the result is STALE and null. A
     * timestamp later than now gives a negative age, which is also STALE unless maxAgeMillis <= 0.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load runs, so the age is measured from the start of the call.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled, the status stays LOADING and null is returned; if
                // it failed, the status is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent's cancellation check. A
                        // playlist that is later reported as CANCELLED_LOADING has therefore
                        // already reached it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException. It must be caught first to
                // map to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so callers need only a context. The answer
     * reflects the last write made by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * The extra carries the current status name, so receivers can tell which failure occurred. The
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            msg.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            msg.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.broadcast.PLAYLIST_SAVED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * commit writes synchronously, so the stored status is on disk before the caller goes on to
     * broadcast. The static readers see it at once.
     */
    private void saveStatus(final String pref, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. Success
     * returns early after SAVED and its broadcast. An IOException falls through to the same error
     * path.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if (currentPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(currentPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field first, then the stored copy, so broadcasts built afterwards and
     * the static readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so a save in progress is not cancelled by
        // the service shutting down.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.action.LOAD".equals(action)) {
            // Stored before any work, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
            // One day applies only when the extra is absent. An explicit 0, as from
            // createLoadIntent, disables the age check.
            final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            Playlist loadedPlaylist;
            if (filename != null && !"".equals(filename)) {
                loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null); // Can't have a playlist id yet
                return;
            }
            final Playlist playlist = loadedPlaylist;
            // Checked after loading finishes. A cancel that arrived mid-load yields
            // CANCELLED_LOADING even if a playlist was read.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null); // Can't have a playlist id yet
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    final Intent msg = new Intent();
                    msg.setAction("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only when a playlist actually loaded and no
                    // cancellation was seen.
                    currentPlaylist = playlist;
                    msg.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
                    msg.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(msg);
                }
            } else {
                final Intent msg = new Intent();
                msg.setAction("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                // STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if
                // the loader was cancelled.
                msg.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", status.name());
                msg.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(msg);
            }
        } else if ("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.action.EXPAND".equals(action)) {
            // Expansion works from currentPlaylist as it stands when this intent is handled.
            // Without one, it ends in ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            Playlist srcPlaylist = currentPlaylist;
            String playlistId = null;
            if (srcPlaylist != null) {
                playlistId = srcPlaylist.id;
                // All four ids must name string arrays. A missing extra leaves 0, and
                // getStringArray throws Resources.NotFoundException for that id.
                int filesResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descsResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int lengthsResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A missing filename is null, not empty, so the save flag is still read. A later
                // save then fails with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                // This checks for a cancel that arrived before expansion started. The expander's
                // own flag is checked again after expand returns.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (srcPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descsResId);
                            String[] lengths = res.getStringArray(lengthsResId);
                            expander.artist = srcPlaylist.artist;
                            expander.album = srcPlaylist.album;
                            expander.artwork = srcPlaylist.artwork;
                            expander.genre = srcPlaylist.genre;
                            // expand receives the four arrays in this order and build produces the
                            // new playlist. The source playlist's artist, album, artwork and genre
                            // are copied onto the expander first.
                            expandedPlaylist = expander.expand(files, titles, descriptions, lengths).build();
                        }
                    }
                }
                // Cancellation is tested before the result, so an expanded playlist from a
                // cancelled expander is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylist.id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the new playlist before currentPlaylist is replaced and
                    // the broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent msg = new Intent();
                        msg.setAction("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        msg.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(msg);
                    }
                    // Runs after the EXPANDED broadcast. Status then moves on to SAVING and ends
                    // as SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, srcPlaylist.id);
                }
            } else { // Can't expand if no playlist exists
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again itself. A null currentPlaylist ends as ERROR_SAVING
            // with an error broadcast.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME"));
        } else if ("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, so a CANCEL
            // reaches a loader or expander that the worker thread is still running. The CANCEL
            // intent is still passed to super afterwards and does nothing in onHandleIntent.
            if ("net.mivorio.dev528355.app520497.Audio602983.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues the intent for the worker thread, which later calls
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
