/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, driven
 * by the action string of each start intent, and reports each outcome through local broadcasts
 * keyed by the constants below. A load reads a saved playlist and, if it is recent enough, makes
 * it the shared current playlist. An expand builds a new playlist from the current one plus
 * string-array resources and can save it at once. A save writes the current playlist to a named
 * file. Each step records a status both in a field and in private shared preferences, so other
 * components can poll progress through the static readers, and a cancel caught on the main thread
 * flags the running loader or expander.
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

public class Audio604214_PlaylistManager extends IntentService {
    
    /**
     * Actions that onHandleIntent tells apart; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio604214.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * These are sent only through LocalBroadcastManager, so they reach receivers in this process
     * only, each with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    
    /**
     * Status is persisted under this single key as the enum constant's name, and every setStatus
     * overwrites it.
     */
    private static final String PREFERENCES_FILE_NAME = "net.mivorio.dev528355.app520497.Audio604214.PlaylistManager";
    private static final String PREFERENCES_STATUS_KEY = "STATUS";
    
    /**
     * Extra keys use their own prefix, which differs from ACTION_PREFIX, so senders and receivers
     * must use these exact strings.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * Static, so other components can see the last loaded or expanded playlist without a reference
     * to the service; onHandleIntent replaces it only after a load or expand that succeeded and
     * was not cancelled.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Set only by a CANCEL intent in onStartCommand, which runs on the main thread while
     * onHandleIntent runs on the worker thread; this is why it and the fields below are volatile.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever loader ran last: both the load path and savePlaylist replace it, and
     * onStartCommand and onDestroy flag whatever it holds at that moment.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate, which the framework runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Audio604214_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio604214_PlaylistManager");
    }
    
    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so a playlist of any age is
     * accepted; an intent without this extra would get the one-day default instead.
     */
    static  Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent =  new Intent( ACTION_LOAD, null, context, Audio604214_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Reads the persisted status rather than a service field, so it works from any component with
     * a context, even when the service is not running; a stored LOADING or EXPANDING keeps being
     * reported until a later setStatus overwrites it.
     */
    static  boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    private static  Playlist currentPlaylist;
    
    /**
     * Returns UNKNOWN when the key was never written; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences myPrefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        if (myPrefs != null && myPrefs.contains(PREFERENCES_STATUS_KEY)) {
    	    status = PlaylistStatus.valueOf( myPrefs.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()) );
        }        
        return status;
    }

    private Playlist loadPlaylist(String name, long maxAgeMillisecs) {

        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.load( this, name);
                // A cancelled load leaves the status at LOADING here, and onHandleIntent then
                // turns it into CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed() ) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // a positive max age rejects playlists saved too long ago (or in the future)
                long age = now - loader.timestamp;
                // With the one-day default of 86,400,000 ms, a playlist stamped two days back
                // gives an age of 172,800,000 and is STALE; one stamped a minute ahead gives
                // -60,000 and is STALE too; with 0, both are accepted.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told here, before onHandleIntent checks the cancel flags, so it
                // still hears of a loaded playlist that is then reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException ex) {
                // A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell
                // it apart from read errors by the status extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent intencik = new Intent();
        intencik.setAction(BROADCAST_PLAYLIST_SAVED);
        intencik.addCategory(Intent.CATEGORY_DEFAULT);
        intencik.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast( intencik);
    }
    
    /**
     * Sends the status field as the reason, so each caller sets the status first; the file name
     * and the playlist id are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intencik = new Intent();
        intencik.setAction(BROADCAST_ERROR);
        intencik.addCategory(Intent.CATEGORY_DEFAULT);
        intencik.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intencik.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intencik.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast( intencik);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences myPrefs = this.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        if (myPrefs != null) {
            final SharedPreferences.Editor edit = myPrefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                edit.commit();
            }
        }
    }


    @Override
    public void onDestroy() {
        // an unfinished load is cancelled, an ongoing save is left alone
        if (status != PlaylistStatus.SAVING) {
            // While the status is SAVING, this field holds the save loader from savePlaylist,
            // which is why it is spared.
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
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                
                // Each branch sets a status before the work starts, so pollers see progress while
                // it runs.
                setStatus(PlaylistStatus.LOADING);
                String name = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to one day: 1000 × 60 × 60 × 24 =
                // 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
                if (name != null && ! "".equals(name)) {
                    
                    Playlist playlist = loadPlaylist(name, maxAgeMillisecs);
                    
                    // Cancellation is checked before success, so a playlist that finished loading
                    // just as a cancel arrived is dropped and currentPlaylist keeps its old value.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(name, null);
                    } else if (playlist != null) { 
                        Intent intencik = new Intent();
                        intencik.setAction(BROADCAST_PLAYLIST_LOADED);
                        intencik.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intencik.putExtra(EXTRA_FILENAME, name);
                        intencik.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intencik);
                    } else {
                        Intent intencik = new Intent();
                        intencik.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intencik.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left, such as STALE or NOT_FOUND,
                        // as the reason.
                        intencik.putExtra(EXTRA_STATUS, status.name());
                        intencik.putExtra(EXTRA_FILENAME, name);
                        broadcastManager.sendBroadcast( intencik);
                    } 

                } else {
                    // A null or empty file name fails at once, before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(name, null);
                } 


            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works from whatever playlist is current at this moment; with none, the request
                // fails with ERROR_EXPANDING and a broadcast that has no ids.
                Playlist regularPlaylist = currentPlaylist;

                Playlist playlist = null;
                if (regularPlaylist != null) {
                    
                    String sourceId = regularPlaylist.id;


                    // Each resource id defaults to 0 when absent, so callers must pass all four
                    // string-array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String destinationName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null destination counts as non-empty here, so saving then still follows
                    // the flag, and savePlaylist answers with ERROR_SAVING; an empty name turns
                    // saving off.
                    boolean saveAfterExpanding = !"".equals(destinationName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        String playlistId = null;
                        if (regularPlaylist != null) {
                            playlistId = regularPlaylist.id;
                        }
                        broadcastError(null, playlistId);
                        return;
                    } else if (regularPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(regularPlaylist.id, regularPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist takes over the source playlist's playback
                                // settings.
                                expander.shuffleMode = regularPlaylist.shuffleMode;
                                expander.autoPlay = regularPlaylist.autoPlay;
                                expander.repeatMode = regularPlaylist.repeatMode;
                                expander.continuous = regularPlaylist.continuous;
                                // expand runs on this worker thread and can be cut short by
                                // expander.cancel from onStartCommand or onDestroy; the
                                // isCancelled check below picks that up.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (playlist != null) {
                        // The order of events is: EXPANDED status, the AudioService callback, the
                        // EXPANDED broadcast, then an optional save that moves the status on to
                        // SAVED or ERROR_SAVING and sends its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist and runs before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent intencik = new Intent();
                            intencik.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intencik.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intencik.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast( intencik);
                        }
    
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, destinationName);
                        }
    
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }


            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared current playlist, since the intent carries only the file name.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    private void savePlaylist(Playlist playlist, String fileName) {
        // Any missing input is reported as ERROR_SAVING, together with whatever file name was
        // given.
        if (playlist == null || fileName == null || "".equals(fileName) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a fresh loader, which replaces the loader field; onDestroy
        // spares it while the status is SAVING.
        loader = new Playlist.PlaylistLoader( playlist );
        if (loader != null) {
            try {
                loader.save( this, fileName );
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }

    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFERENCES_STATUS_KEY, status);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs on the main thread for every start request, so a cancel takes effect at once instead of
     * waiting behind the work queued for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // The CANCEL intent is still handed to the super call, so it also reaches onHandleIntent,
        // where it matches no work.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
