/*
 * Runs playlist loading, expanding from string-array resources and saving as queued work on the
 * IntentService worker thread, one intent at a time. Each step records progress through setStatus,
 * which keeps a PlaylistStatus in a field and also in private shared preferences, so the static
 * readStatus, isLoading and isSaving queries can see it from other components. Results go out as
 * local broadcasts (loaded, not loaded, expanded, saved, error) carrying filename, playlist id or
 * status extras. The last loaded or expanded playlist sits in a static field that EXPAND starts
 * from and SAVE writes out, so a load or setCurrentPlaylist must come first. A CANCEL intent takes
 * effect in onStartCommand, before it is queued, by flagging the service and cancelling any
 * running loader or expander.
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

public class Audio604168_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are the prefix plus a suffix, e.g. the prefix followed by
     * "action.LOAD"; senders and receivers must build them the same way, which is why
     * getActionPrefix is public.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use their own fixed namespace rather than the action prefix, so changing
     * getActionPrefix does not change them.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * This is the action prefix without its trailing dot, e.g.
     * "net.mivorio.dev528355.app520497.Audio604168.PlaylistManager".
     */
    private static final String PREF_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
    /**
     * Static, so the playlist outlives each service instance; it is replaced only after a
     * successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; nothing shown ever resets it to false.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so the status must be set before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio604168_PlaylistManager() {
        super("Audio604168_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so a load started this way
     * accepts a playlist file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604168_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev528355.app520497.Audio604168.PlaylistManager.";
    }

    /**
     * Returns the loaded playlist only when the loader neither failed nor was cancelled and the
     * data is fresh; otherwise it returns null with the status set to STALE, ERROR_LOADING or
     * NOT_FOUND, or left unchanged on cancel so onHandleIntent can report CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (loader != null) {

            PlaylistStatus newStatus;

            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!(loader.isCancelled() || loader.hasFailed())) {

                    // Age is measured from the time taken just before loading; with maxAgeMillis
                    // 86400000 and a timestamp two days old, the age is 172800000, which is
                    // larger, so the playlist counts as stale and null is returned.
                    long loaderAgeMillis = now - loader.timestamp;

                    // A negative age means the timestamp lies in the future; that is also treated
                    // as stale whenever a positive max age is given.
                    if (maxAgeMillis > 0 && (loaderAgeMillis < 0 || loaderAgeMillis > maxAgeMillis)) {
                        //playlist stale
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        //playlist fresh
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return playlist;

            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass and would otherwise never be reached.
                newStatus = PlaylistStatus.NOT_FOUND;

            } catch (IOException e) {
                e.printStackTrace();

                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * Static so other components can query progress through the shared preferences file without a
     * service instance; with no saved "STATUS" entry the answer is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper applicationContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The status extra carries the status field as it is when called, so callers set the error
     * status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }

    private void savePreference(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is in the preferences file before the
                // next step or broadcast runs.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING; success returns
     * early so the error path below runs only on those inputs or on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Saving reuses the loader field, so onDestroy and a cancel intent can see this loader
            // too; onDestroy leaves it alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;        //FINISHED, successfully saved

            } catch (IOException e) {
                e.printStackTrace();
                //fall through to error
            }
        }

        //ohnoes
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every state change goes through here so the in-memory status and the persisted "STATUS"
     * preference stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        savePreference("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper applicationContext) {
        return (readStatus(applicationContext) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading and, in isSaving, as saving, because an expand can end with a
     * save.
     */
    static boolean isLoading(ContextWrapper applicationContext) {
        PlaylistStatus status = readStatus(applicationContext);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper applicationContext) {
        PlaylistStatus status = readStatus(applicationContext);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled by setting its state directly; a loader working during SAVING
        // is left to finish so a save in progress is not cut short.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            //LOAD
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty request still
                // passes through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age defaults to 86400000 ms, one day; createLoadIntent
                // always sends 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                  86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins over a result: even if a playlist was loaded, a cancel
                    // flag or a cancelled loader or expander leads to CANCELLED_LOADING and the
                    // playlist is dropped.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        //getting out of this after loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {

                            //notify listeners that this playlist is loaded and ready
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }

                    } else {
                        // Reached for a stale, missing, failed or unreadable file; the status
                        // extra tells receivers which of these applied.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            }

            //EXPAND
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from whatever playlist the last load, expand or
                // setCurrentPlaylist left; with none, the request ends in ERROR_EXPANDING with no
                // id.
                Playlist savedPlaylist = currentPlaylist;

                if (savedPlaylist != null) {

                    boolean saveAfterExpanding = false;
                    Playlist playlist = null;
                    // The id is taken before expanding so the error broadcasts below still name
                    // the original playlist.
                    String playlistId = savedPlaylist.id;

                    // Missing resource ids come back as 0; the four arrays are read from these ids
                    // and handed to the expander together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so the save flag can be set,
                    // but savePlaylist then rejects the null name and reports ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        //getting out of this before any work is done
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylist.id);
                        return;

                    } else if (savedPlaylist != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            //expand tracks
                            expander = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypesStr = resources.getStringArray(trackTypesResId);

                                // These fields are copied so the expanded playlist keeps the
                                // source, group, sort order and flags of the one it replaces.
                                expander.source = savedPlaylist.source;
                                expander.group = savedPlaylist.group;
                                expander.sortOrder = savedPlaylist.sortOrder;
                                expander.flags = savedPlaylist.flags;

                                //expand it
                                playlist = expander.expand(files, titles, descriptions, trackTypesStr).build();
                            }
                        }
                    }

                    // A cancel that arrives during expand leaves the expander cancelled and turns
                    // the outcome into CANCELLED_EXPANDING whatever expand returned.
                    if (expander != null && expander.isCancelled()) {
                        //getting out of this after expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, which currentPlaylist
                        // below also becomes.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            //notify listeners that this playlist is expanded and ready
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // The status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING, and a saved broadcast follows the expanded one.
                        if (saveAfterExpanding) {
                            //save playlist after expanding
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        //BAD THIS IS AN ERROR
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    //nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            //SAVE
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves the shared current playlist, not anything carried in the intent, so a
                // load, expand or setCurrentPlaylist must have run before.
                Playlist playlist = Audio604168_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }

            //CANCEL
            else if (ACTION_CANCEL.equals(action)) {
                //no-op, handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //fast cancel intent
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            // onStartCommand runs on the main thread before the intent is queued, so setting this
            // flag and cancelling here reaches work already running on the worker thread.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels the loader or expander again
            // if either is still running or pending.
            stopSelf();

        }

        // The cancel intent is still queued; onHandleIntent treats it as a no-op once reached.
        return super.onStartCommand(intent, flags, startId);
    }

    // Names the screen calls these helpers by.
    static Playlist getPlaylist() { return getCurrentPlaylist(); }
    static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
    static String getPrefix() { return getActionPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper applicationContext) { return readStatus(applicationContext); }
    /**
     * Ignores the context and only checks whether a current playlist is held in memory.
     */
    static boolean isLoaded(ContextWrapper applicationContext) { return getCurrentPlaylist() != null; }
    /**
     * Returns isSaving, so it is true while the status is SAVING or EXPANDING, not after SAVED.
     */
    static boolean isSaved(ContextWrapper applicationContext) { return isSaving(applicationContext); }
}
