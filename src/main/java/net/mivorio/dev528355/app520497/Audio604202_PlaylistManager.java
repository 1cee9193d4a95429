/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A load intent reads
 * a playlist file through Playlist.PlaylistLoader, an expand intent builds a fuller playlist from
 * four resource string arrays through Playlist.PlaylistExpander, and a save intent writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so the static isLoading, isExpanding and isSaving checks can read progress from
 * other components, and each outcome goes out as a local broadcast. The static currentPlaylist
 * carries the result of a load into a later expand or save, so those need an earlier load or
 * setCurrentPlaylist. Cancel intents are handled in onStartCommand so they can reach work that is
 * already running.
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

public class Audio604202_PlaylistManager extends IntentService {

    /**
     * Names the shared-preferences file that holds the status and is the base for the action and
     * broadcast names through prefix; the extra keys are separate literals and are not built from
     * it.
     */
    private static final String PREF_GROUP = "net.mivorio.dev528355.app520497.Audio604202.PlaylistManager";
    private static final String prefix = PREF_GROUP + ".";
    private static final String ACTION_LOAD = prefix + "action.LOAD";
    private static final String ACTION_EXPAND = prefix + "action.EXPAND";
    private static final String ACTION_SAVE = prefix + "action.SAVE";
    private static final String ACTION_CANCEL = prefix + "action.CANCEL";
    private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";
    private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREF_STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the max age used when a load intent carries no max-age
     * extra.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;
    /**
     * Holds the loader from the latest load or save; volatile because onStartCommand and onDestroy
     * read it on the main thread while onHandleIntent writes it on the worker thread.
     */
    volatile private Playlist.PlaylistLoader playlistFile;
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    volatile private Playlist.PlaylistExpander expander;
    volatile private boolean cancelled;
    /**
     * Static, so it outlives any one service instance in the process and links a load to later
     * expand or save intents.
     */
    private static Playlist currentPlaylist;

    public Audio604202_PlaylistManager() {
        super("Audio604202_PlaylistManager");
    }

    public static String getActionPrefix() {
        return prefix;
    }

    /**
     * Returns UNKNOWN when the key was never written; otherwise valueOf parses the stored name and
     * throws IllegalArgumentException if it matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_GROUP, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                String status = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                readStatus = PlaylistStatus.valueOf(status);
            }
        }
        return readStatus;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The field feeds broadcastError and onDestroy; the stored copy is what the static readers
     * see.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    /**
     * commit writes synchronously, so a reader that checks right after this call sees the new
     * value; blocking is acceptable because this runs on the worker thread.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_GROUP, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The current status name goes with every error so receivers can tell which stage failed;
     * filename and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any onHandleIntent call, and every broadcast goes
        // through this manager.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Intents arrive in queue order on one worker thread, so a load queued before an expand
     * finishes first and sets currentPlaylist for it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to ONE_DAY; a value of zero or less turns off the age
                // check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                // A null or empty filename fails at once with ERROR_LOADING and never creates a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // The load is reported as CANCELLED_LOADING when the cancel flag is set, the
                    // loader still reports running, or an earlier expander was cancelled.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isRunning())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver that calls
                            // getCurrentPlaylist on PLAYLIST_LOADED gets this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Read once into a local so a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through the expansion.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Missing ids default to 0; getStringArray throws Resources.NotFoundException
                    // for an id that names no array, and that exception leaves this method.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save happens only if the flag is true and the filename is not empty; a
                    // null filename passes this test and savePlaylist then reports ERROR_SAVING.
                    final boolean saveInFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point returns before any expander is
                    // built, so nothing is expanded or saved.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] locations = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copying these from the loaded playlist makes the expanded tracks
                                // use the same base directory, prefix, extension and source name.
                                expander.baseDir = playlist.baseDir;
                                expander.prefix = playlist.prefix;
                                expander.fileExtension = playlist.fileExtension;
                                expander.sourceName = playlist.sourceName;
                                // Blocks this worker until done; expander.cancel() from
                                // onStartCommand or onDestroy can interrupt it, and that is
                                // checked next.
                                expandedPlaylist = expander.expand(locations, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion is reported as cancelled
                    // even when build still returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        // If we cancel the expansion we should update our status.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then currentPlaylist is replaced by the
                        // expanded one so a later save writes the expanded form.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save's own SAVED or ERROR_SAVING status and broadcast follow the
                        // EXPANDED broadcast.
                        if (saveInFile) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // currentPlaylist wasn't set?
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Writes whatever currentPlaylist holds; a null playlist or filename leads to
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Success returns early after the SAVED broadcast; a null playlist, a null or empty filename,
     * or an IOException from save all fall through to ERROR_SAVING with the filename. Replacing
     * playlistFile lets onDestroy see this loader, and it leaves the loader alone while the status
     * is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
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
     * Returns a playlist only when the loader has finished without failing and the file is within
     * maxAge; every other outcome returns null and leaves the matching status set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before load, so elapsed measures the file's age at request time and not at
                // completion.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // If the loader is still running or has failed, null is returned. The status then
                // stays LOADING, or is ERROR_LOADING after a failure.
                if (!playlistFile.isRunning() && !playlistFile.hasFailed()) {
                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, elapsed
                    // exceeds maxAge and the status is STALE with null returned; a timestamp in
                    // the future gives a negative elapsed and is also stale.
                    long elapsed = now - playlistFile.timestamp;
                    if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge)) {
                        // If the specified maxAge is out of range, presume stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled; a pending or running load is, and a running
        // expander is cancelled so the worker is not left expanding after the service goes.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Lets other components provide the playlist that a later expand or save will use without
     * loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets a max age of 0, which turns off the staleness check so the file is accepted however
     * old; a null or empty filename is reported as ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio604202_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
}
