/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each chosen by the intent's action string, and reports every outcome as a local broadcast. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, so the static
 * is… helpers can report progress from any context without a service instance. The loaded or
 * expanded playlist is kept in a static field, and EXPAND and SAVE act on that field, so a LOAD
 * must succeed before either can do anything. CANCEL is handled as soon as it arrives, in
 * onStartCommand, by flagging the running loader or expander.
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

public class Audio604192_PlaylistManager extends IntentService {
    /**
     * Preference file that holds only the persisted status, under PREF_STATUS, so readers outside
     * the service see the same value the worker last set.
     */
    private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio604192.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Builds a LOAD intent for this service. The max age is set to 0, which loadPlaylist treats as
     * "never stale". Without that extra, onHandleIntent falls back to 86400000 ms, which is 24
     * hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            "net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.action.LOAD", null, context, Audio604192_PlaylistManager.class
        );
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every action and broadcast name in this class begins with this string, so receivers can
     * match on the prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.";
    }

    /**
     * Sends the ERROR broadcast, with the current status name showing which failure or
     * cancellation happened. The filename and playlist id extras are added only when non-null, so
     * receivers must allow either to be absent.
     */
    private void broadcastError(String path, String playlistId) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(
                "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS",
                status.name());
        if (path != null) {
            broadcastIntent.putExtra(
                    "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                    path);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String path) {
        Intent intent;
        intent = new Intent();
        intent.setAction("net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status rather than the instance field, so callers can use it before or
     * after the service is running. It returns UNKNOWN when nothing has been stored yet. A stored
     * string that is not a PlaylistStatus constant makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusFromPrefs = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (statusPreferences != null) {
            if (statusPreferences.contains(PREF_STATUS)) {
                statusFromPrefs = PlaylistStatus.valueOf(statusPreferences.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return statusFromPrefs;
    }

    /**
     * Uses commit, which writes synchronously on the worker thread, so a later readStatus from
     * another thread sees the new value. The boolean result is not checked.
     */
    private void saveStatusPref(String key, PlaylistStatus statusIn) {
        SharedPreferences statusPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (statusPreferences != null) {
            SharedPreferences.Editor editor = statusPreferences.edit();
            if (editor != null) {
                editor.putString(key, statusIn.name());
                editor.commit();
            }
        }
    }

    /**
     * @param inputPlaylist the playlist to save
     * @param path the path to save to
     */
    private void savePlaylist(Playlist inputPlaylist, String path) {
        // Both a rejected input (null playlist, or null or empty path) and an IOException from
        // save end in ERROR_SAVING plus an ERROR broadcast carrying the path but no playlist id.
        boolean errorSaving = false;
        if ((inputPlaylist != null) && (path != null) && (!"".equals(path))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onDestroy recognise this save through the SAVING
            // status and leave it alone.
            loader = new Playlist.PlaylistLoader(inputPlaylist);

            if (loader != null) {
                try {
                    loader.save(this, path);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(path);
                } catch (IOException e) {
                    e.printStackTrace();
                    errorSaving = true;
                }
            }
        } else {
            errorSaving = true;
        }
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
    }

    /**
     * Static, so the playlist outlives this service instance and is shared by every later EXPAND
     * and SAVE in the same process.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Every status change goes through here so that the field, which the broadcasts read, and the
     * preference, which the static checks read, stay in step.
     */
    private void setStatus(PlaylistStatus statusIn) {
        status = statusIn;
        saveStatusPref(PREF_STATUS, statusIn);
    }

    /**
     * Like the other two checks below, this compares only the last persisted status, so it
     * reflects whatever step the service most recently recorded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusFromPrefs = readStatus(contextWrapper);
        return statusFromPrefs == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusFromPrefs = readStatus(contextWrapper);
        return (statusFromPrefs == PlaylistStatus.LOADING) ||
            (statusFromPrefs == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusFromPrefs = readStatus(contextWrapper);
        return (statusFromPrefs == PlaylistStatus.SAVING) ||
            (statusFromPrefs == PlaylistStatus.EXPANDING);
    }

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so once set, every later LOAD and EXPAND
     * handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;
    private static Playlist lastPlaylist;

    public Audio604192_PlaylistManager() {
        super("Audio604192_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because every broadcast helper uses it, and onHandleIntent only runs
        // after onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled here, so that a save is not cut short when the service
        // stops. Loads and expands still pending or running are cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the path is checked, so even a rejected request
                // leaves a status that receivers can read.
                setStatus(PlaylistStatus.LOADING);
                final String path = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

                Playlist playlist = null;
                if (path != null && !"".equals(path)) {
                    playlist = loadPlaylist(path, maxAge);
                    // The expander checked here may be left over from an earlier EXPAND in this
                    // instance, and its cancelled state still counts as a cancelled load.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    } else {
                        if (playlist != null) {
                            setLastPlaylist(playlist);
                            broadcastPlaylistLoaded(path, playlist.id);
                        } else {
                            // A null playlist comes from STALE, NOT_FOUND or ERROR_LOADING. The
                            // status extra tells receivers which one happened.
                            broadcastPlaylistNotLoaded(path);
                        }
                    }
                } else {
                    // we have not been given a filename to load playlist from
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlistIn = null;
                setStatus(PlaylistStatus.EXPANDING);
                playlistIn = getLastPlaylist();
                String playlistInId = null;
                if (playlistIn != null) {
                    playlistInId = playlistIn.id;

                    // A missing resource id extra defaults to 0. The four ids must all be present
                    // for the string arrays read below.
                    final int filesResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String path = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
                    // A null path passes this check because it is not equal to "". In that case
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(path)) &&
                        intent.getBooleanExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before expansion starts is reported with the input
                    // playlist's id, and nothing further is done.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIn.id);
                        return;
                    } else if (playlistIn != null) {
                        Resources appResources = getResources();
                        if (appResources != null) {
                            // Assigned to the field before expand runs, so a CANCEL arriving
                            // meanwhile can reach it through onStartCommand.
                            expander = new Playlist.PlaylistExpander(playlistIn.id, playlistIn.name);
                            if (expander != null) {
                                final String[] files = appResources.getStringArray(filesResId);
                                final String[] titles = appResources.getStringArray(titlesResId);
                                final String[] descriptions = appResources.getStringArray(descriptionsResId);
                                final String[] trackTypes = appResources.getStringArray(trackTypesResId);
                                // Only the tracks come from the resource arrays. These metadata
                                // fields are copied from the input playlist.
                                expander.description = playlistIn.description;
                                expander.image = playlistIn.image;
                                expander.creator = playlistIn.creator;
                                expander.type = playlistIn.type;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIn.id);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first, then the expanded playlist replaces the
                            // static one and the broadcast goes out. A following save therefore
                            // writes the same playlist that receivers were told about.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                setLastPlaylist(expandedPlaylist);
                                broadcastPlaylistExpanded(expandedPlaylist.id);
                            }
                            // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
                            // so EXPANDED does not stay as the persisted value.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, path);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistInId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last load or expand left behind. If neither succeeded, this
                // is null and the save reports ERROR_SAVING.
                Playlist playlistIn = getLastPlaylist();
                String path = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistIn, path);
            } else if ("net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread as soon as the intent is delivered.
            // IntentService queues intents for onHandleIntent behind the current work, so
            // cancelling here is what lets a CANCEL reach a running load or expand.
            if ("net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests the service stop, which leads to onDestroy cancelling anything still
                // pending.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and it reaches onHandleIntent later as
        // a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Always carries the status, which at this point is whatever loadPlaylist last set.
     */
    private void broadcastPlaylistNotLoaded(String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
            "net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS",
                this.status.name());
        broadcastIntent.putExtra(
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
            path);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers get the playlist id here, and the playlist itself is read through getLastPlaylist,
     * which is set just before this is called.
     */
    private void broadcastPlaylistLoaded(String path, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
            "net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                path);
        broadcastIntent.putExtra(
                "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private Playlist loadPlaylist(String path, long maxAge) {
        Playlist playlist;
        playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the moment the
                // request started.
                final long now = System.currentTimeMillis();
                loader.load(this, path);
                // A failure reported without an exception leaves the playlist null and sets
                // ERROR_LOADING.
                boolean error = loader.isCancelled() || loader.hasFailed();
                if (!error) {
                    // a maximum age of zero or less disables the staleness check
                    final long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // the age is outside the allowable range
                        setStatus(PlaylistStatus.STALE);
                        // The stale playlist is never read, so null is returned and AudioService
                        // is not told.
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
}
