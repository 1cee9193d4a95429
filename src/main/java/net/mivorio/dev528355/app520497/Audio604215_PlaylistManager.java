/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a local broadcast. Each request moves a status through setStatus, which
 * keeps it in a field and also writes it to shared preferences, so the static query helpers can
 * read it from other components. A successful load or expand stores its result in the process-wide
 * currentPlaylist before broadcasting. Expand and save both work from that stored playlist, so a
 * load or setCurrentPlaylist must come first. A cancel intent is handled in onStartCommand on the
 * main thread, which flags the active loader or expander that the worker checks once its call
 * returns.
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

public class Audio604215_PlaylistManager extends IntentService {
    /**
     * Request actions sit under ACTION_PREFIX plus "action.", and outgoing broadcasts sit under
     * ACTION_PREFIX plus "broadcast.", so a receiver can filter on ACTION_PREFIX_BROADCAST.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio604215.PlaylistManager.";
    public static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Extras use a prefix without the "Audio604215" part
    private static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.extra.";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio604215.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * One day: 24*60*60*1000 = 86,400,000 ms. This fits in an int before widening to long, and it
     * is used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (24 * 60 * 60 * 1000);

    /**
     * Static, so it outlives any one service instance and is shared by every caller of the static
     * helpers in the process.
     */
    static private Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
     * reads them on the worker thread.
     */
    volatile private boolean cancelRequested;

    volatile private Playlist.PlaylistExpander playlistExpander;
    volatile private Playlist.PlaylistLoader playlistLoader;
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 makes loadPlaylistFile accept the file however old its timestamp is, because
     * any maxAgeMillis <= 0 skips the age check.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604215_PlaylistManager.class);
        intent.putExtra(Audio604215_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio604215_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service and returns UNKNOWN when nothing has been stored yet. The stored string must match a
     * PlaylistStatus constant name, or valueOf throws IllegalArgumentException. setStatus only
     * ever writes name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            String statusName = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            myStatus = PlaylistStatus.valueOf(statusName);
        }
        return myStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus myStatus = readStatus(context);
        return myStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus myStatus = readStatus(context);
        return (myStatus == PlaylistStatus.LOADING ||
                myStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus myStatus = readStatus(context);
        return (myStatus == PlaylistStatus.SAVING ||
                myStatus == PlaylistStatus.EXPANDING);
    }

    public Audio604215_PlaylistManager() {
        super("Audio604215_PlaylistManager");
    }

    /**
     * Carries the current status name, so a receiver can tell which phase failed, for example
     * CANCELLED_LOADING versus ERROR_SAVING. The filename and id extras are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction(ACTION_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bi.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bi);
    }

    private void broadcastSaved(String filename) {
        Intent bi = new Intent();
        bi.setAction(ACTION_PLAYLIST_SAVED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bi);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so onCreate must run before any handler
        // sends.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
            // loadPlaylistFile may then overwrite it with FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
                // Cancellation wins over a result. If the loader was cancelled, any playlist
                // returned is discarded and an error broadcast carries CANCELLED_LOADING.
                if (cancelRequested ||
                        ((playlistLoader != null && playlistLoader.isCancelled())) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // The broadcast carries the status left by loadPlaylistFile, so receivers can
                    // tell a STALE file from a NOT_FOUND one.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // Expanding builds on the playlist from an earlier load. Without one, the request ends
            // with ERROR_EXPANDING before any resource is read.
            Playlist iPlaylist = getCurrentPlaylist();
            if (iPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String id = iPlaylist.id;

            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty string forces no save. A null filename still follows the extra, and
            // savePlaylist then rejects it with ERROR_SAVING.
            boolean savePlaylist = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                playlist = null;
                return;
            } else if (iPlaylist != null) {
                Resources resources = getResources();
                if (resources == null) {
                    playlist = null;
                } else {
                    // Assigned to the field before expand runs, so a cancel arriving on the main
                    // thread can reach this expander through onStartCommand.
                    playlistExpander = new Playlist.PlaylistExpander(iPlaylist.id, iPlaylist.name);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expander is seeded with the current playlist's track data before
                        // expand runs.
                        playlistExpander.tracks = iPlaylist.tracks;
                        playlistExpander.trackTitles = iPlaylist.trackTitles;
                        playlistExpander.trackDescriptions = iPlaylist.trackDescriptions;
                        playlistExpander.trackTypes = iPlaylist.trackTypes;
                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                }
            }

            // Checked before the result, so a cancelled expander reports CANCELLED_EXPANDING even
            // if build returned a playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first, then broadcastPlaylistExpanded replaces
                // currentPlaylist and notifies receivers. The optional save runs after both, so a
                // save error follows the expanded broadcast.
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(playlist);
                if (savePlaylist) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current. When none is set, savePlaylist turns the null
            // into ERROR_SAVING and an error broadcast.
            Playlist iPlaylist = Audio604215_PlaylistManager.getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(iPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns the playlist only when the loaded file is fresh enough. In every other case it
     * returns null and leaves a status explaining why.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while load is in
        // progress.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        try {
            // Taken before load, so the file's age is measured against the moment the request
            // started.
            long loadedAt = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A loader that reports finished or still running after load() yields no playlist. The
            // caller treats isCancelled as a cancellation.
            if (playlistLoader.isCancelled() || playlistLoader.isRunning()) {
                return null;
            }
            if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long ageMillis = loadedAt - playlistLoader.timestamp;
            // && binds tighter than ||, so a non-positive max age accepts any file. Otherwise the
            // age must be in 0..max: with loadedAt 100,000,000, timestamp 20,000,000 and max
            // 86,400,000, the age is 80,000,000 and gives FRESH. A timestamp later than loadedAt
            // gives a negative age and STALE.
            if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, so a missing file yields NOT_FOUND rather than
            // ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader holds the saving loader, so it is left alone during a save.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can flag the loader or
        // expander the worker is using right now. The cancel intent is still passed to super and
        // reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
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

    private void broadcastPlaylistLoaded(final Playlist playlist, String filename) {
        if (playlist != null) {
            Intent bi = new Intent();
            bi.setAction(ACTION_PLAYLIST_LOADED);
            bi.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist on this broadcast
            // sees the new playlist.
            currentPlaylist = playlist;
            bi.putExtra(EXTRA_FILENAME, filename);
            bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(bi);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent bi = new Intent();
        bi.setAction(ACTION_PLAYLIST_NOT_LOADED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        bi.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bi);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent bi = new Intent();
            bi.setAction(ACTION_PLAYLIST_EXPANDED);
            bi.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(bi);
        }
    }

    /**
     * Null or empty input fails at once with ERROR_SAVING. Otherwise the status goes SAVING, then
     * SAVED or ERROR_SAVING, each followed by its broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the field, so after a save playlistLoader refers to the saving loader and no
        // longer to the one used for loading.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change passes through here, keeping the field and the persisted value equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatusPref(PREF_STATUS, newStatus);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status can be read through readStatus as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Names the screen calls these helpers by.
    static Playlist getPlaylist() { return getCurrentPlaylist(); }
    static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
    static String getPrefix() { return getActionPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
    static boolean hasPlaylist(ContextWrapper context) { return getCurrentPlaylist() != null; }
    /**
     * Returns the same result as isSavingOrExpanding: true only while the stored status is SAVING
     * or EXPANDING.
     */
    static boolean isSaved(ContextWrapper context) { return isSavingOrExpanding(context); }
}
