/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each phase is recorded as a status that is kept in memory and in shared preferences, and every
 * outcome is reported through local broadcasts. onStartCommand handles cancel requests at once on
 * the main thread by marking the active loader or expander cancelled; onHandleIntent processes the
 * queued LOAD, EXPAND and SAVE actions. A static current playlist outlives service instances:
 * successful load and expand broadcasts replace it, and EXPAND and SAVE read it. Static helpers
 * let other components build a load request and read the stored status without binding to the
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio602914_PlaylistManager extends IntentService {
    /**
     * Static, so it survives between service instances. broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setCurrentPlaylist replace it, and the EXPAND and SAVE actions
     * read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each load or save. onStartCommand and onDestroy reach it from the main thread to
     * cancel work in flight.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL request and never cleared in this class. Any later LOAD or EXPAND in
     * the same instance is therefore reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio602914_PlaylistManager() {
        super("Audio602914_PlaylistManager");
    }

    /**
     * The CANCEL, LOAD, EXPAND and SAVE action names and the broadcast names used below all begin
     * with this prefix. The extra keys do not.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev528355.app520497.Audio602914.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers dereference this without a null check, so it must be set before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is caught here because onStartCommand runs on the main thread before queuing. If
        // it were only queued, it would run after the current load or expand had already finished.
        // The intent is still passed to super and queued, and onHandleIntent ignores it.
        if (intent != null && "net.mivorio.dev528355.app520497.Audio602914.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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

    @Override
    public void onDestroy() {
        // During SAVING the loader field holds the saver made by savePlaylist. It is left alone so
        // that destroying the service does not mark a save in progress as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio602914.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
                // When the extra is absent the default is 86400000 ms, which is 24 hours.
                // createLoadIntent sends 0, and loadPlaylist treats 0 as no age limit.
                final long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked after loading returns. A playlist that was read in
                    // full is still discarded and reported as a CANCELLED_LOADING error.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    // A null result means the file was stale, missing or unreadable. loadPlaylist
                    // has already set the matching status, and the not-loaded broadcast carries
                    // it.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, fileName);
                    } else {
                        broadcastPlaylistNotLoaded(fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("net.mivorio.dev528355.app520497.Audio602914.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist, so a load or
                // setCurrentPlaylist must come first. Without one, the result is ERROR_EXPANDING
                // with neither a file name nor an id in the broadcast.
                final Playlist playlistCopy = Audio602914_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null) {
                    // The id is taken before expanding so that every error broadcast below can
                    // name the playlist.
                    final String playlistId = playlistCopy.id;
                    final int filesResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
                    // Only an empty file name is excluded here. A null name with the flag set
                    // still leads to savePlaylist, which rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    final Playlist playlist;
                    // Checked before expanding so that a cancel that came earlier does no resource
                    // work at all.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistCopy.id);
                        return;
                    } else {
                        playlist = expandPlaylist(playlistCopy, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // The expander may be cancelled from the main thread while expand runs. Its
                    // partial result is then dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // The order is status, then AudioService, then the broadcast, which also
                        // replaces the current playlist, then the optional save. Saving moves the
                        // status on to SAVING and then SAVED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcastPlaylistExpanded(playlist);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev528355.app520497.Audio602914.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist currently is. If it or the file name is null,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlistCopy = Audio602914_PlaylistManager.getCurrentPlaylist();
                final String fileName = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistCopy, fileName);
            } else if ("net.mivorio.dev528355.app520497.Audio602914.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail and passed the age
     * check. The loader is stored in the field first so that onStartCommand can cancel it while it
     * reads. A cancelled load leaves the status at LOADING, and the caller then changes it.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                final long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (playlistLoader.isCancelled()) {
                    // cancelled: nothing is returned
                } else if (playlistLoader.hasFailed()) {
                    // failed: nothing is returned
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Worked example: with a limit of 86400000 and a timestamp taken 90000000 ms
                    // before currentTime, age 90000000 is over the limit, so the status is STALE
                    // and null is returned. A negative age, meaning a timestamp later than
                    // currentTime, is also stale. A limit of 0 or less skips the check.
                    final long ageMillisecs = currentTime - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a new playlist with the source's id and name, copies its artist, artwork, album and
     * genre, and fills it from four string arrays read by resource id. Returns null if the
     * playlist or the resources are null.
     */
    private Playlist expandPlaylist(final Playlist playlist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
        Playlist expandedPlaylist = null;
        if (playlist != null) {
            final Resources resources = getResources();
            if (resources != null) {
                // Stored in the field before expand runs so that a cancel on the main thread can
                // reach it.
                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (playlistExpander != null) {
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    playlistExpander.artist = playlist.artist;
                    playlistExpander.artwork = playlist.artwork;
                    playlistExpander.album = playlist.album;
                    playlistExpander.genre = playlist.genre;
                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return expandedPlaylist;
    }

    /**
     * Wraps the playlist in a loader and writes it to the file. Success returns early after the
     * SAVED broadcast. A null or empty argument, or an IOException, falls through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, which is why onDestroy checks for SAVING before it
            // cancels the loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field feeds the broadcasts and onDestroy. The stored copy lets the static getStatus
     * answer from other components, even after the service has stopped.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String keyName, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences("net.mivorio.dev528355.app520497.Audio602914.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(keyName, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the broadcast that follows is sent.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * The status sent is the current field value, so callers set it before calling. The file name
     * and id are added only when they are non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev528355.app520497.Audio602914.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("net.mivorio.dev528355.app520497.Audio602914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending so that receivers calling getCurrentPlaylist see the
            // expanded playlist.
            currentPlaylist = playlist;
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String fileName) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("net.mivorio.dev528355.app520497.Audio602914.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast goes out, for the same reason as in the expanded case.
            currentPlaylist = playlist;
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", fileName);
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev528355.app520497.Audio602914.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev528355.app520497.Audio602914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading here.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving here.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values come from saveStatus,
     * which writes an enum name(), so valueOf can map them back.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences("net.mivorio.dev528355.app520497.Audio602914.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602914.PlaylistManager.action.LOAD", null, context, Audio602914_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 turns off the staleness check, so the file is accepted however old it
        // is.
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components supply the playlist that later EXPAND and SAVE requests will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
}
