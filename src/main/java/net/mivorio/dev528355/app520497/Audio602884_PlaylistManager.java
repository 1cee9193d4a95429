/*
 * Runs playlist work as a queued background service: load intents read a playlist file and check
 * its age, expand intents merge string-array resources into the shared current playlist, and save
 * intents write the current playlist to a file. Each step records a status both in a field and in
 * shared preferences, so the static is* helpers can be called from other components without a
 * service instance. Results reach listeners as local broadcasts carrying the filename, playlist id
 * or status name. A cancel intent is acted on in onStartCommand, on the calling thread, and flags
 * the loader or expander that the worker thread is using.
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

public class Audio602884_PlaylistManager extends IntentService {

    /**
     * Ends with a dot so action and broadcast names can be appended. Every broadcast action this
     * class sends starts with this prefix.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio602884." + "PlaylistManager.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.";
    /**
     * Drops the trailing dot of the action prefix to form the preferences file name.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);

    // defined actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // defined broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // defined EXTRA_KEYs
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Zero or a negative value turns the freshness check off in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";    // the maximum age of playlist to regard as still fresh
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";   // the status of the PlaylistManager (used in the BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED broadcasts)

    // defined preference keys
    private static final String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance; load and expand replace it, and expand and save
     * read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Used for loading and saving alike, so cancelling it from another thread can affect either
     * operation.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    /**
     * Set only by a cancel intent and checked by the load and expand branches.
     */
    private volatile boolean cancelRequested;

    public Audio602884_PlaylistManager() {
        super("Audio602884_PlaylistManager");
    }

    /** Returns a new intent to load the Playlist represented by the specified filename. */
    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 disables the staleness check, so a file of any age loads. A caller that omits
        // the extra instead gets the 86400000 ms (24 hour) default read in onHandleIntent.
        final Intent intent = new Intent(Audio602884_PlaylistManager.ACTION_LOAD,
                null, context, Audio602884_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Lets receivers build the broadcast action names to filter on.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or throws. On cancel or
     * failure the status becomes CANCELLED_LOADING or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // create the loader
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // load the playlist
                final long now = System.currentTimeMillis();
                // The current time is taken before load, so a timestamp written during the load
                // gives a negative age and counts as stale.
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: maxAgeMillis 1000 and a timestamp 1500 ms before now give age 1500,
                    // which is over the limit, so the status becomes STALE and null is returned.
                    final long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // create and configure the model
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Only a fresh playlist is handed to AudioService; a stale one is never
                        // built.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because it is a subclass; the missing-file case needs
                // its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than a field, so it works from any component with a
     * context. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_PLAYLIST_MANAGER_STATUS)) {
                final String strStatus = settings.getString(PREF_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws if the stored text matches no enum constant name.
                status = PlaylistStatus.valueOf(strStatus);
            }
        }
        return status;
    }

    /**
     * The filename lets a receiver match the broadcast to the save it asked for.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the cause of the error from this status name, so setStatus must run
        // before this method is called.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a static reader that follows sees the new
                // status.
                editor.commit();
            }
        }
    }

    /**
     * Lets other components replace the playlist that later expand and save intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    private void savePlaylist(Playlist playlist, String filenameToSave) {
        // A null or empty filename, or no playlist, is reported as ERROR_SAVING without touching
        // the file system.
        if (playlist == null || filenameToSave == null || "".equals(filenameToSave)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSave, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so a cancel that arrives now targets the save.
            // onDestroy skips that cancel while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filenameToSave);
                setStatus(PlaylistStatus.SAVED);

                // broadcast an event when we successfully saved a Playlist
                broadcastPlaylistSaved(filenameToSave);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);

                // broadcast an event when an error related to the intent occurs
                broadcastError(filenameToSave, null);
            }
        }
    }

    /**
     * All status changes go through here, keeping the field and the persisted copy in step.
     */
    private void setStatus(PlaylistStatus status) {
        // track the current status
        this.status = status;

        // also persist the status of the PlaylistManager in the shared preferences
        saveStatusPref(PREF_PLAYLIST_MANAGER_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left alone so its file is not left half written; only loading or
        // expanding is cancelled.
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // IntentService runs this on one worker thread, one intent at a time, in arrival
            // order.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // record the attempt to load a playlist in the shared preferences
                setStatus(PlaylistStatus.LOADING);

                final String filenameToOpen = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // An empty or missing filename fails at once with ERROR_LOADING and never reaches
                // the loader.
                if (filenameToOpen == null || "".equals(filenameToOpen)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // broadcast an event when an error related to the intent occurs
                    broadcastError(filenameToOpen, null);
                } else {
                    Playlist playlist = loadPlaylist(filenameToOpen, maxAgeMillis);

                    // Cancellation wins over a loaded result. The expander check also covers an
                    // expander still held from an earlier expand intent.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // broadcast an event when the PlaylistManager is cancelled
                        broadcastError(filenameToOpen, null);
                    } else if (playlist != null) {
                        // Only a loaded playlist becomes the shared currentPlaylist; the broadcast
                        // carries its id so receivers can fetch it with getCurrentPlaylist.
                        if (playlist != null) {
                            // broadcast an event upon completion loading the Playlist
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // track the PlaylistManager's copy of the currentPlaylist
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filenameToOpen);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // broadcast an event when an error related to the playlist being loaded occurs
                        final Intent broadcastIntent = new Intent();
                        // Sent for an ordinary miss rather than an error broadcast, so receivers
                        // can fall back, for example by building a new playlist.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filenameToOpen);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // record the attempt to expand the playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Captured once so the whole expansion works on one playlist even if
                // setCurrentPlaylist is called during it.
                final Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // broadcast an event when an error related to the intent occurs
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlistToExpand.id;
                    Resources resources;

                    // get the intent's parameters
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string. A null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen before expansion starts ends the intent here, so nothing is
                    // built, broadcast as expanded or saved.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // broadcast an event when the PlaylistManager is cancelled
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        // expand the Models in the Playlist
                        if (playlistToExpand == null || (resources = getResources()) == null) {
                            // do nothing
                        } else {
                            // create the expander
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                // The four arrays are read from resources before the expander is
                                // seeded, and are passed together to expand.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // seed the expander with the data of the current Playlist
                                final Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.files = playlistToExpand.files;
                                currentExpander.descriptions = playlistToExpand.descriptions;
                                currentExpander.titles = playlistToExpand.titles;
                                currentExpander.trackTypes = playlistToExpand.trackTypes;

                                playlist = currentExpander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during expansion discards the built playlist and reports
                    // CANCELLED_EXPANDING instead.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // broadcast an event when the PlaylistManager is cancelled
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Set before the broadcast and any save, so a listener that queries the
                        // status sees EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the newly built playlist, which currentPlaylist
                        // also becomes.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // broadcast an event when expansion is complete
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // track the PlaylistManager's copy of the currentPlaylist
                            currentPlaylist = playlist;

                            // Unlike the load broadcast, no filename is attached here; the
                            // playlist id identifies the result.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // save the expanded Playlist if requested
                        if (saveAfterExpanding) {
                            // Runs in the same worker step, so the SAVED or ERROR_SAVING broadcast
                            // follows the expanded broadcast.
                            savePlaylist(playlist, filenameToSave);
                        }
                    } else {
                        // Reached when no playlist was built, such as when getResources returned
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // broadcast an event when expanding the Playlist failed
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // record the attempt to save a playlist
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist was last loaded, expanded or set; with none,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filenameToSave);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent cancelIntent, int flags, final int startId) {
        if (cancelIntent != null) {
            if (ACTION_CANCEL.equals(cancelIntent.getAction())) {
                // The flag stays set for this service instance, and later load or expand intents
                // handled by it also see it.
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels loader and expander
                // work unless a save is running.
                Audio602884_PlaylistManager.this.stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on so IntentService queues it; the cancel
        // then does nothing in onHandleIntent.
        return super.onStartCommand(cancelIntent, flags, startId);
    }

}
