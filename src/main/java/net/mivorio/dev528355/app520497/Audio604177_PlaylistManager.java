/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome to in-app listeners through local broadcasts. Each command updates a status kept both in
 * a volatile field and in shared preferences, so the static helpers such as getStatus and
 * isLoadingOrExpanding can read it from any ContextWrapper without holding the service. The last
 * loaded or expanded playlist sits in a static field shared with callers; expanding reads it as a
 * template and then replaces it with the built result. Cancellation arrives through onStartCommand
 * on the main thread, which flags the running loader or expander while onHandleIntent is still
 * working.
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

public class Audio604177_PlaylistManager extends IntentService {
    // Commands to the service
    public static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio604177.PlaylistManager.action.LOAD";
    /**
     * Private, so only code in this class can build a save request; onHandleIntent handles it by
     * saving currentPlaylist under EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio604177.PlaylistManager.action.SAVE";
    public static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less accepts a file of any age; when the extra is absent, onHandleIntent
     * uses 86400000 ms, which is 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio604177.PlaylistManager.action.EXPAND";
    /**
     * This and the next three extras carry string-array resource IDs read during expansion; each
     * defaults to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio604177.PlaylistManager.action.CANCEL";
    public static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    // Broadcast Messages
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev528355.app520497.Audio604177.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev528355.app520497.Audio604177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev528355.app520497.Audio604177.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev528355.app520497.Audio604177.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev528355.app520497.Audio604177.PlaylistManager.broadcast.ERROR";
    /**
     * Name of the shared preferences file; PREF_STATUS is the key that stores the status enum's
     * name().
     */
    private static final String PREFERENCES = "net.mivorio.dev528355.app520497.Audio604177.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set in onCreate, which IntentService runs before any onHandleIntent, so every broadcast
     * below can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * flag it on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives each service instance and can be read through getCurrentPlaylist by
     * code that never binds to the service.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and never cleared in this class, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    public Audio604177_PlaylistManager() {
        super("Audio604177_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist accept the saved file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604177_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Shared prefix of the action and broadcast strings; the EXTRA_ keys use a different prefix
     * without the Audio604177 segment.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev528355.app520497.Audio604177.PlaylistManager.";
    }

    /**
     * The clock is read before load, so age is start time minus loader.timestamp. Example: maxAge
     * 86400000 and a file stamped 90000000 ms earlier gives STALE and null; a timestamp in the
     * future gives a negative age, also STALE unless maxAge is zero or less. Only FRESH returns a
     * playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                long currentMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // When the loader is cancelled, no status is set here and null is returned, so the
                // status stays LOADING; a failed loader sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAgeMillisecs = currentMillisecs - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Returns UNKNOWN when the key is missing. valueOf throws IllegalArgumentException for a
     * string that is no enum name; here the key is written only through setStatus, which stores
     * name().
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(PREFERENCES, 0);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS always comes from the status field, not from the parameter; the parameter
     * called status, when non-null, is sent under EXTRA_PLAYLIST_ID, and callers pass a playlist
     * id or null.
     */
    private void broadcastError(String filename, String status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (status != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, status);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so the stored status is on disk before the caller goes on to
     * broadcast, and static readers of getStatus see the same value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. On success the
     * method returns early, so the error steps after the catch run only when save threw
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preference in step: the field feeds broadcast extras, the preference
     * feeds the static queries.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * While SAVING the loader is left alone; otherwise a running or pending loader is marked
     * CANCELLED by writing its state directly, while the expander is stopped through its cancel
     * method.
     */
    @Override
    public void onDestroy() {
        // Cancel loading or expanding the playlist
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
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
            if (ACTION_LOAD.equals(action)) {
                // Stored first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing filename skips loading and leaves status ERROR_LOADING with
                // an error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Unless the service, the loader or the expander was cancelled
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast that the playlist was loaded
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            // Here loadPlaylist returned null without a cancel, so the status is
                            // STALE, NOT_FOUND or ERROR_LOADING, and receivers can tell these
                            // apart through EXTRA_STATUS.
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The current playlist acts as a template: its id, name, creator, info, annotation
                // and image carry over, while the tracks come from the four string arrays.
                final Playlist emptyPlaylist = Audio604177_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                if (emptyPlaylist != null) {
                    playlistId = emptyPlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before expansion starts ends the request here with the
                    // template's id in the error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, emptyPlaylist.id);
                        return;
                    } else if (emptyPlaylist != null) {

                        // Expand the playlist
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(emptyPlaylist.id, emptyPlaylist.name);
                            if (expander != null) {
                                // A missing extra leaves an ID at 0, which names no resource, so
                                // getStringArray throws Resources.NotFoundException.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.creator = emptyPlaylist.creator;
                                expander.info = emptyPlaylist.info;
                                expander.annotation = emptyPlaylist.annotation;
                                expander.image = emptyPlaylist.image;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Unless the expander was cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Broadcast that the playlist was expanded
                        if (playlist != null) {
                            // AudioService is told before the broadcast and before currentPlaylist
                            // is replaced.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Runs after the expanded broadcast, so the stored status moves on
                            // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);
                        } else {
                            // Reached when there were no resources to read and no playlist was
                            // built.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No current playlist to use as a template, so neither the playlist id nor a
                    // filename can go into the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and then works on the static currentPlaylist; a
                // null one ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a cancel reaches the
     * loader or expander while an earlier intent is still being handled. stopSelf then leads to
     * onDestroy, and the cancel intent still goes to super, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
