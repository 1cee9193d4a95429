/*
 * Runs playlist work on an IntentService worker thread. A load request reads a saved playlist
 * through Playlist.PlaylistLoader and rejects it as stale when it is older than a maximum age. An
 * expand request builds a fuller playlist from four string-array resources through
 * Playlist.PlaylistExpander, and a save request writes the current playlist back through a loader.
 * Results go out as local broadcasts, and each step also stores a PlaylistStatus name in private
 * SharedPreferences, which the static readers poll. The static currentPlaylist is what expand and
 * save act on, so a successful load or setCurrentPlaylist must come first.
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

public class Audio602863_PlaylistManager extends IntentService {


    /**
     * Intent actions handled in onHandleIntent; ACTION_LOAD is the only one with a builder method
     * in this class.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.action.CANCEL";


    /**
     * Extra keys shared by request intents and result broadcasts, so receivers read the same
     * FILENAME and PLAYLIST_ID keys the requests use.
     */
    private final static String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Each of these is sent with CATEGORY_DEFAULT through LocalBroadcastManager, so it is
     * delivered only within this app's process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.broadcast.ERROR";

    /**
     * The stored status outlives the service, so readStatus still reports the last step after the
     * service has stopped.
     */
    private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio602863.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent and never reset in this instance, so requests queued later in the
     * same instance also see it.
     */
    private volatile boolean cancelled;


    /**
     * Static so it survives the service being destroyed between requests; load and expand replace
     * it only on success.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status, used for the STATUS extra on broadcasts; setStatus keeps
     * it equal to the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio602863_PlaylistManager() {
        super("Audio602863_PlaylistManager");
    }

    /**
     * Returns the common prefix of the action and broadcast strings; the extra keys use a
     * different prefix without Audio602863.
     */
    public static String getPrefix()
    {
        return "net.mivorio.dev528355.app520497.Audio602863.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio602863_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a
        // saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is set only here, so no broadcast can be sent before onCreate.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread, because onHandleIntent takes intents one
            // at a time and would reach this one only after the running load or expand had
            // finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        // Every intent, cancel included, is handed to IntentService, which queues it for
        // onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day in milliseconds; createLoadIntent always
                // passes 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the status itself and returns a playlist only on its FRESH
                // path.
                final Playlist newList = loadPlaylist(filename, maxAge);

                // Checked after the load returns, since a cancel may arrive from the main thread
                // while loadPlaylist runs; any playlist just read is dropped and currentPlaylist
                // is left as it was.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (newList != null) {

                    if (newList != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only on a successful load, so a failed or stale load keeps the
                        // previous playlist for later expand and save requests.
                        currentPlaylist = newList;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newList.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {

                    // The STATUS extra carries what loadPlaylist set, letting receivers tell STALE
                    // from NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }


            } else if (ACTION_EXPAND.equals(action)) {

                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so a setCurrentPlaylist call from another thread does not
                // change which playlist is expanded.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {

                    final String playlistId = playlist.id;

                    // Missing ids default to 0; each id is passed to getStringArray, so all four
                    // must name string-array resources.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the flag and a filename that is not empty; a null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Catches only a cancel that arrived before this point; one that arrives
                    // during expand is seen through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources r;
                        if (playlist != null && (r = getResources()) != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);

                                expander.artist = playlist.artist;
                                expander.artwork = playlist.artwork;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;

                                // The four arrays are passed side by side to expand, and build
                                // yields the playlist that replaces currentPlaylist below.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns because onStartCommand or onDestroy can cancel
                    // the expander while it runs; the result is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told of the new playlist before the EXPANDED broadcast
                        // goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // savePlaylist sends its own SAVED or ERROR broadcast, after the EXPANDED
                        // one.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
                // missing.
                setStatus(PlaylistStatus.SAVING);


                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);


            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }


    /**
     * Keeps the new loader in the field so a cancel can reach it. Returns the playlist only when
     * it is fresh; otherwise returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or left
     * at LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        Playlist newList = null;
        try {
            // Age is measured from the start of this call, so the time spent reading does not add
            // to it.
            long startMillis = System.currentTimeMillis();

            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return newList;
            }

            final long loadedMillis = loader.timestamp;
            // Example: with maxAge 86400000, a timestamp 90000000 ms before startMillis gives age
            // 90000000 and STALE, while one 3600000 ms before gives FRESH.
            long age = startMillis - loadedMillis;

            // a saved playlist older than maxAge (or dated in the future) is treated as stale
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return newList;
            } else {
                newList = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the playlist here, before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(newList);
                return newList;
            }
        } catch (final FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return newList;
    }

    /**
     * Reads from preferences rather than a field, so callers outside the service can query it
     * whether or not the service is running. A missing key yields UNKNOWN, and a stored name
     * matching no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences statePrefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (statePrefs != null && statePrefs.contains(PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(statePrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }


    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus playlistStatus = readStatus(ctx);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus playlistStatus = readStatus(ctx);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusValue(PREF_STATUS, status);
    }

    private void saveStatusValue(String name, PlaylistStatus value) {
        final SharedPreferences statePrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (statePrefs != null) {
            final SharedPreferences.Editor editor = statePrefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously on the worker thread, so other components that read
                // the status right after setStatus see the new value.
                editor.commit();
            }
        }
    }


    /**
     * Every failure path uses this one action, and receivers tell failures apart by the STATUS
     * extra. That extra is read from the field, so setStatus must run first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves through a new PlaylistLoader that wraps the playlist and is kept in the loader field;
     * onDestroy leaves that loader alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Lets other components supply the playlist that later expand and save requests use; it is
     * held only in memory.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio602863_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone; otherwise a pending or running load
        // is cancelled by setting its state.
        if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A running or pending expander is cancelled, whatever the status.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    // Names the screen calls these helpers by.
    static Playlist getLoadedPlaylist() { return getCurrentPlaylist(); }
    static void setPendingPlaylist(Playlist currentPlaylist) { setCurrentPlaylist(currentPlaylist); }
    static PlaylistStatus getStatus(ContextWrapper ctx) { return readStatus(ctx); }
    /**
     * Tests only whether a playlist is held in memory, without looking at any file.
     */
    static boolean hasPlaylistFile(ContextWrapper ctx) { return getCurrentPlaylist() != null; }
    static boolean isSaved(ContextWrapper ctx) { return isSavingOrExpanding(ctx); }
}
