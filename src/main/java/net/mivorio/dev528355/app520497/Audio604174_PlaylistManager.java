/*
 * Runs playlist work on a background queue: loading a playlist from a file, expanding the current
 * playlist with entries from four string-array resources, and saving a playlist to a file. Each
 * step records its progress in a status that is kept in a field and also written to private
 * SharedPreferences, so the static status readers can query it from any ContextWrapper. Outcomes
 * go to the app through local broadcasts, and loaded or expanded playlists are also passed to
 * AudioService. The latest playlist lives in a static field that SAVE and EXPAND read, so EXPAND
 * depends on an earlier LOAD or a setCurrentPlaylist call. CANCEL is handled in onStartCommand on
 * the main thread, outside the queue, by setting flags the worker checks.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * <ul>
 * <li>loading of a playlist from the specified file</li>
 * <li>expanding of the current playlist with items taken from resource arrays</li>
 * <li>saving of a modified or expanded playlist</li>
 * </ul>
 * Results are broadcast via local intents using the action prefix.
 */
public class Audio604174_PlaylistManager extends IntentService {


    /**
     * Holds the last value passed to setStatus. It is volatile because the worker thread writes it
     * and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND write it, SAVE and EXPAND
     * read it, and other classes use it through the static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * The loader and expander are created on the worker thread and cancelled from the main thread
     * by onStartCommand and onDestroy, so both are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent. The LOAD handler checks it after loading and the EXPAND handler
     * checks it before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate. Every broadcast helper relies on it, so they only work once the
     * service has been created.
     */
    private LocalBroadcastManager broadcastManager;

    // shared preferences file holding the service status
    private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio604174.PlaylistManager";

    public Audio604174_PlaylistManager() {
        super("Audio604174_PlaylistManager");
    }

    /**
     * The maximum age is set to 0 explicitly, so loads started through this intent skip the age
     * check instead of using the default applied in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.action.LOAD", null, context, Audio604174_PlaylistManager.class);
        i.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
        // 0 disables the maximum age check
        i.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return i;
    }

    /**
     * Broadcast action prefix used to identify public PlaylistManager actions.
     *
     * @return string that identifies public PlaylistManager actions.
     */
    public static String getActionPrefix() {
        // The action and broadcast strings begin with this prefix, for example the LOAD action and
        // the PLAYLIST_LOADED broadcast. The extra keys use a different prefix.
        return "net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.";
    }

    // blocking
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before load runs, and the age is measured from that
                // moment. For example, with a maxAgeMillis of 60000 and a timestamp 100000 ms
                // older than now, loadAgeMillis is 100000, so the result is STALE and null. A
                // negative age, meaning a timestamp later than now, is also STALE unless
                // maxAgeMillis is 0 or less.
                long now = System.currentTimeMillis();
                loader.load(this, filename);  // will throw FileNotFoundException if no file found
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // determine age of cached PlaylistLoader instance
                    long loadAgeMillis = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (loadAgeMillis >= 0 && loadAgeMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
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

    /**
     * Returns UNKNOWN when no status has been stored. The stored string must be a PlaylistStatus
     * constant name, because valueOf rejects anything else. saveStatus always writes it using
     * name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    // local broadcasts to Activity
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction("net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status first. A null
     * filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit() writes synchronously, so the new status is stored before the caller's next step and
     * readStatus sees it.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise it goes straight to
     * ERROR_SAVING with an error broadcast. On success it returns early, so the trailing error
     * lines run only on rejected input or an IOException. The new loader replaces the loader
     * field, and because the status is SAVING, onDestroy leaves it alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * All status changes go through this method, so the field and the stored preference stay in
     * step.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus("STATUS", value);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * LOADING and EXPANDING both count as loading. So EXPANDING makes isExpanding, isLoading and
     * isBusy all true, while LOADING makes only isLoading true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * SAVING and EXPANDING count as busy, but LOADING does not.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is cancelled by setting its state directly, while the expander is
        // cancelled through cancel().
        if (status != PlaylistStatus.SAVING           // a running save is left to complete
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so a missing filename moves
                // the status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is missing. Intents from
                // createLoadIntent carry 0.
                final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading. If any flag is set, the result is
                    // CANCELLED_LOADING even when loadPlaylist returned a playlist.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction("net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // the loaded playlist is also available through getCurrentPlaylist()
                                currentPlaylist = playlist;
                                i.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
                                i.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            // The status is whatever loadPlaylist left behind: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            Intent i = new Intent();
                            i.setAction("net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.action.EXPAND".equals(action)) {
                // Works on a snapshot of currentPlaylist. If there is none, the result is
                // ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    final String playlistId = originalPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // The resource ids default to 0, so callers must supply all four.
                    // getStringArray throws Resources.NotFoundException for an id that has no
                    // array.
                    final int filesResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set the save
                    // still runs, and savePlaylist then rejects it with ERROR_SAVING. An empty
                    // filename turns off saving.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the original id and name. The folder, format,
                            // path and extra are then copied over so the expanded playlist keeps
                            // them.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Reads the volatile field once so the rest of the setup works on
                                // a single expander reference.
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.folder = originalPlaylist.folder;
                                currentExpander.format = originalPlaylist.format;
                                currentExpander.path = originalPlaylist.path;
                                currentExpander.extra = originalPlaylist.extra;
                                expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled during expansion by CANCEL or onDestroy gives
                    // CANCELLED_EXPANDING, even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // The order is: EXPANDED is stored, AudioService is notified,
                            // currentPlaylist is replaced and the broadcast is sent, and then the
                            // optional save moves the status on to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // inform Activity that playlist was expanded by broadcast
                            if (expandedPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction("net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                i.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current. If there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, ahead of any queued work. The CANCEL
     * intent is still passed to super, so it also enters the queue, where onHandleIntent ignores
     * it. stopSelf asks the service to stop, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel requests are handled immediately instead of waiting in the IntentService queue
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio604174.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
