/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. Each
 * outcome goes out as a local broadcast, and each PlaylistStatus change is copied into private
 * shared preferences so other components can poll it through readStatus. ACTION_CANCEL is handled
 * at once on the main thread in onStartCommand by flagging the volatile cancelled field, loader
 * and expander that the worker thread checks. A successful load or expand replaces the static
 * currentPlaylist, which is the input that EXPAND and SAVE read, so one of them must come first.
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

public class Audio604181_PlaylistManager extends IntentService {

    /**
     * Preference file and key where setStatus stores the status as the enum constant's name.
     */
    private static final String PREF_NAME = "net.mivorio.dev528355.app520497.Audio604181.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_BASE = "net.mivorio.dev528355.app520497.Audio604181.PlaylistManager.";
    /**
     * Extra keys use a different prefix from actions, so they must be taken from these constants
     * and not built from getActionPrefix.
     */
    private static final String EXTRA_BASE = "net.mivorio.dev528355.app520497.PlaylistManager.";

    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    public static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives this service instance, which is destroyed once its intent
     * queue drains. It is written by broadcastPlaylistLoaded, broadcastPlaylistExpanded and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. Nothing clears it, so it applies to every intent this instance handles
     * afterwards.
     */
    private volatile boolean cancelled;
    /**
     * savePlaylist also replaces this with a loader that wraps the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status, read when building broadcast extras. setStatus keeps it in
     * step with the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    public Audio604181_PlaylistManager() {
        super("Audio604181_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key is absent. A stored name that matches no enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is set before the preference so that a broadcast built right after this call
     * carries the same status that other components can read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the worker
                // thread moves on to the next step.
                editor.commit();
            }
        }
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604181_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, because a playlist counts as too old only
        // when the maximum age is greater than zero.
        final long maxAgeMilliseconds = 0; // Do NOT check age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is left alone. A
        // pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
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
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel must act here because onHandleIntent would only reach it after the current
            // job ends. The intent is still passed to super and queued, but onHandleIntent matches
            // no branch for it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels whatever loader or
                // expander is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 24 hours, that is 86,400,000 ms. createLoadIntent
                // always passes 0 instead.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60L * 60L * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // A load counts as cancelled if any of three holds: the flag is set, the loader
                // was cancelled, or an expander left over from an earlier EXPAND in this instance
                // was cancelled.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The status extra carries what loadPlaylist set, such as NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        Intent intentPlaylistNotLoaded = new Intent();
                        intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot of the static field, so a later setCurrentPlaylist cannot
                // change the input partway through the expansion.
                final Playlist playlistBeforeExpansion = currentPlaylist;
                if (playlistBeforeExpansion == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistIdBeforeExpansion = playlistBeforeExpansion.id;
                Playlist resultPlaylist = null;
                // The ids default to 0. Passing 0 to getStringArray throws
                // Resources.NotFoundException, and nothing here catches it.
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving. A null filename passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistBeforeExpansion.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlistBeforeExpansion.id, playlistBeforeExpansion.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.defaultArtist = playlistBeforeExpansion.defaultArtist;
                            expander.defaultImage = playlistBeforeExpansion.defaultImage;
                            expander.defaultAlbum = playlistBeforeExpansion.defaultAlbum;
                            expander.defaultGenre = playlistBeforeExpansion.defaultGenre;
                            resultPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked first because a cancel from the main thread can stop the expander while
                // expand runs. In that case the partial result is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIdBeforeExpansion);
                } else if (resultPlaylist != null) {
                    // Order of steps: AudioService gets the result first, then the broadcast
                    // replaces currentPlaylist, and only then is the playlist saved.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(resultPlaylist);
                    broadcastPlaylistExpanded(resultPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(resultPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdBeforeExpansion);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. If none exists yet, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when it loads fresh; in every other outcome it returns null and the
     * cause is left in status. For example, with a maximum age of 86,400,000 ms, a timestamp
     * 90,000,000 ms before now is STALE. A timestamp later than now gives a negative age and is
     * also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent reading the file is not counted
                // in the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // When cancelled, status stays LOADING and null is returned. The caller's
                // cancellation check then sets CANCELLED_LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        final long age = now - loader.timestamp;
                        final boolean playlistTooOld = maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds);
                        if (!playlistTooOld) {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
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

    private void broadcastError(String filename, String playlistId) {
        Intent intentError = new Intent();
        intentError.setAction(BROADCAST_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra takes the current in-memory status, so setStatus must be called before this
        // method.
        intentError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentError);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intentSuccess = new Intent();
        intentSuccess.setAction(BROADCAST_PLAYLIST_SAVED);
        intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
        intentSuccess.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intentSuccess);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {
        Intent intentSuccess = new Intent();
        intentSuccess.setAction(BROADCAST_PLAYLIST_LOADED);
        intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so any receiver that calls getCurrentPlaylist
        // sees the loaded playlist.
        currentPlaylist = loadedPlaylist;
        intentSuccess.putExtra(EXTRA_FILENAME, filename);
        intentSuccess.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        broadcastManager.sendBroadcast(intentSuccess);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        String playlistId = expandedPlaylist != null ? expandedPlaylist.id : null;
        Intent intentSuccess = new Intent();
        intentSuccess.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the playlist that was expanded with the result, so a following SAVE writes the
        // expanded version.
        currentPlaylist = expandedPlaylist;
        intentSuccess.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intentSuccess);
    }

    /**
     * Also called after EXPAND, so it sets SAVING again on its own. While that status holds,
     * onDestroy does not cancel the loader created here.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        try {
            if (playlist != null && filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                // An IOException from save ends up here as well, through the catch below.
                broadcastError(filename, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
