/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved playlist from a file,
 * expanding the current playlist from string-array resources, and saving it to a file. The
 * intent's action picks the branch in onHandleIntent, and results go out as local broadcasts
 * carrying the filename, playlist id or status name. Progress is kept both in the volatile status
 * field and in shared preferences under PREF_STATUS, so the static helpers can read it without a
 * service instance. The loaded or expanded playlist lives in a static field shared across
 * instances. A cancel request is acted on in onStartCommand on the calling thread, not behind the
 * job already running on the worker.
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

public class Audio604154_PlaylistManager extends IntentService {
    /**
     * Name of the shared-preferences file that holds the stored status; getPrefsPrefix builds on
     * it too.
     */
    private static final String PREFS_NAME =
            "net.mivorio.dev528355.app520497.Audio604154.PlaylistManager";

    /**
     * Returns PREFS_NAME with a dot appended, for example
     * "net.mivorio.dev528355.app520497.Audio604154.PlaylistManager.".
     */
    public static String getPrefsPrefix () {
        return PREFS_NAME + ".";
    }

    public static final String ACTION_LOAD =
            "net.mivorio.dev528355.app520497.Audio604154.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "net.mivorio.dev528355.app520497.Audio604154.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "net.mivorio.dev528355.app520497.Audio604154.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "net.mivorio.dev528355.app520497.Audio604154.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    /**
     * Only createLoadIntent here sets this extra; a load intent without it falls back to
     * DEFAULT_MAX_AGE_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    public static final String BROADCAST_ERROR =
            "net.mivorio.dev528355.app520497.Audio604154.PlaylistManager.broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "net.mivorio.dev528355.app520497.Audio604154.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "net.mivorio.dev528355.app520497.Audio604154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "net.mivorio.dev528355.app520497.Audio604154.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "net.mivorio.dev528355.app520497.Audio604154.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Preference key under which setStatus stores the status enum's name.
     */
    static final String PREF_STATUS="STATUS";

    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any single service instance; EXPAND and SAVE read it, and successful
     * LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The loader of the job in progress; volatile because onStartCommand and onDestroy mark it
     * cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The expander of the expansion in progress; cancelled from the main thread the same way as
     * the loader.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel request in onStartCommand; LOAD checks it after loading and EXPAND checks it
     * before expanding.
     */
    private volatile boolean cancelled;

    public Audio604154_PlaylistManager() {
        super("Audio604154_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, since loadPlaylist only compares ages when
     * maxAgeMillisecs is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604154_PlaylistManager.class);
        intent.putExtra(Audio604154_PlaylistManager.EXTRA_FILENAME, filename);
        // Tell it not to worry if the playlist is old.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, or the loader was cancelled or
     * failed. When cancelled the status stays LOADING; when failed it becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load runs, so age is measured from the start of this
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
    
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // Example: with the one-day default of 86400000 and a timestamp 90000000 ms
                    // before now, age exceeds the limit and the status is STALE; a timestamp later
                    // than now gives a negative age and is also STALE.
                    if ((maxAgeMillisecs > 0) && ( age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist here, before onHandleIntent decides
                        // whether to broadcast it.
                        AudioService.onPlaylistLoaded(playlist);
                        
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf) {
                // The file is not in persistent storage.
                // Treat this as an error but not an IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                // FileNotFoundException is a subclass of IOException, so its handler has to come
                // first for a missing file to give NOT_FOUND rather than ERROR_LOADING.
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status from preferences, giving UNKNOWN when the key is absent; a stored string
     * that is not a constant name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read preferences on every call, so they report the last status written by any
     * instance of the service, even one that has been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status field, so callers set the status first; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status can be read back as soon as setStatus
     * returns.
     */
    private void setStatusPref(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        setStatusPref(PREF_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING with an error
     * broadcast, as does an IOException from save; only a completed save ends in SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedOK = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so onDestroy and onStartCommand then see the saving loader
            // rather than any earlier loading one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    savedOK = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch(IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (!savedOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any loading or expanding that is still in progress
        if (status != PlaylistStatus.SAVING) {   
            // Reached only when the status is not SAVING, so destruction leaves the state of a
            // saving loader unchanged.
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // IntentService hands intents to this method one at a time on a single worker thread,
            // so jobs in one instance do not overlap.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename ends the request as ERROR_LOADING without touching
                // the loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // It may not have died when the playlist is loaded
                    // so make sure we don't broadcast results if cancelled
                    if (!(cancelled || (loader != null && loader.isCancelled()) || 
                            (expander != null && expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent bintent = new Intent();
                                bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast is sent, so a receiver calling
                                // getCurrentPlaylist gets this playlist.
                                currentPlaylist = playlist;
                                bintent.putExtra(EXTRA_FILENAME, filename);
                                bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(bintent);
                            }
                        }
                        else {
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            bintent.putExtra(EXTRA_STATUS, status.name());
                            bintent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(bintent);
                        }
                    }
                    else {
                        // currentPlaylist keeps its old value on this path even if loadPlaylist
                        // returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on currentPlaylist, so a playlist has to be loaded or set first;
                // without one the request ends at ERROR_EXPANDING with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist plist = currentPlaylist;
                String playlistId = null;
                if (plist != null) {
                    playlistId = plist.id;
                    // A missing extra gives id 0, which is not a valid resource id, so
                    // getStringArray rejects it with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test; if the flag is then true, savePlaylist
                    // rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before expansion starts ends the request here with
                    // CANCELLED_EXPANDING, before any expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, plist.id);
                        return;
                    }
                    else if (plist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander takes the current playlist's id, name and metadata,
                            // expands the four resource arrays together, and build produces the
                            // resulting playlist.
                            expander = new Playlist.PlaylistExpander(plist.id, plist.name);
                            if (expander != null) {
                                String[] files = (res.getStringArray(filesResId));
                                String[] titles = (res.getStringArray(titlesResId));
                                String[] descriptions = (res.getStringArray(descriptionsResId));
                                String[] trackTypes = (res.getStringArray(trackTypesResId));
                                expander.artist = plist.artist;
                                expander.artwork = plist.artwork;
                                expander.album = plist.album;  
                                expander.genre = plist.genre;
                                Playlist.PlaylistExpander pe = expander.expand(
                                        files, titles, descriptions, trackTypes);
                                playlist = pe.build();
                            }
                        }
                    }
                    // A cancel during expansion discards the result, so currentPlaylist and
                    // AudioService are not updated.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null , playlistId);
                    }
                    else {
                        if (playlist != null) {
                            // On success the order is EXPANDED, AudioService notice,
                            // currentPlaylist swap and broadcast, then the optional save, which
                            // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent bintent = new Intent();
                                bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(bintent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            // Reached when no playlist was built.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError( null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist plist = currentPlaylist;
                savePlaylist(plist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread for each start request, so a cancel can mark the running loader
        // and expander while the worker is still busy; the cancel intent is still queued by super,
        // and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the system to end the service; onDestroy then cancels the expander
            // again if it is still pending or running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
