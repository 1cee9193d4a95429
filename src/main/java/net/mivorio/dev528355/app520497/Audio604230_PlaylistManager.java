/*
 * Loads, expands and saves one playlist on the IntentService worker thread, reporting each outcome
 * as a LocalBroadcastManager broadcast. Every step goes through setStatus, which keeps a
 * PlaylistStatus in a field and also commits its name to shared preferences, so the static checks
 * such as isExpanding can read it from any context even after the service instance is gone. A load
 * request reads a file through a PlaylistLoader, rejects it if too old, passes it to AudioService
 * and keeps it as the static current playlist. An expand request rebuilds that current playlist
 * from four string-array resources and can save it afterwards, and a save request writes the
 * current playlist to a file. A cancel request is caught in onStartCommand on the main thread,
 * before it is queued, and flags the running loader or expander.
 */
package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import net.mivorio.dev528355.app520497.Playlist.PlaylistExpander;
import net.mivorio.dev528355.app520497.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio604230_PlaylistManager extends IntentService {
    // Action Prefix
    protected static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio604230.PlaylistManager.";
    // Extra Prefix
    protected static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.";
    // Actions
    protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Broadcasts
    protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    // Extras
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // Preferences
    protected static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() -1);
    // Preferenced keys
    private static final String PREF_STATUS = "STATUS";
    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread to cancel work; each new instance starts at UNKNOWN,
     * so the persisted preference is what outlives the instance.
     */
    private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader storage;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL request in onStartCommand and read by the worker between steps; nothing
     * in this class sets it back to false for the same instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives a service instance and can be read by the screen through
     * getCurrentPlaylist; a load replaces it with the loaded list and an expand replaces it with
     * the expanded list.
     */
    private static Playlist currentPlaylist;
    /**
     * Obtained in onCreate, so broadcasts reach only receivers registered with
     * LocalBroadcastManager inside this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio604230_PlaylistManager() {
        // The name is given to the IntentService worker thread, which handles queued intents one
        // at a time.
        super("Audio604230_PlaylistManager");
    }

    /**
     * Create an Intent for loading a playlist without a maximum age
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // Send Intent for loading playlist
        final Intent intent =
            new Intent(ACTION_LOAD, null, ctx, Audio604230_PlaylistManager.class);
        intent.putExtra(Audio604230_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check entirely, whereas an intent without
        // this extra falls back to the 24-hour default read in onHandleIntent.
        intent.putExtra(Audio604230_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    /**
     * Load a playlist from file
     * @return returns loaded playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist list= null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark it
        // CANCELLED while load is still running.
        storage= new PlaylistLoader();
        if (storage != null) {
            PlaylistStatus newStatus;
            try {
                // Taken before loading so the age is measured from when the request started, not
                // from when reading finished.
                long now= System.currentTimeMillis();
                storage.load(this, filename);
                // If the loader was cancelled, this returns null without changing the status. The
                // caller decides what to report. A failed loader sets ERROR_LOADING.
                if (! storage.isCancelled()
                        && ! storage.hasFailed()) {
                    // If we have a maxAge, make sure returned playlist is not older
                    long ageMillisecs= now - storage.timestamp;
                    // Example: with a max age of 3,600,000 (one hour) and a file timestamp two
                    // hours old, the age is 7,200,000, which is over the limit, so STALE is set
                    // and null returned; a negative age, meaning a timestamp in the future, is
                    // treated as stale too.
                    if (maxAgeMillisecs > 0
                            && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return list;
                    }
                    // Playlist was loaded
                    list= storage.getPlaylist(this);
                    // FRESH is written before AudioService is told, so anything that reads the
                    // persisted status during that call already sees the load as done.
                    setStatus(PlaylistStatus.FRESH);
                    // Must set Service Playlist repository
                    AudioService.onPlaylistLoaded(list);
                } else if (storage.hasFailed()) {
                    // A cancelled loader matches neither branch, so the status stays LOADING and
                    // the caller turns it into CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Non-null only on the FRESH path; stale, failed and cancelled loads all return
                // null here.
                return list;
            } catch(FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                newStatus= PlaylistStatus.NOT_FOUND;
            } catch(IOException ex) {
                ex.printStackTrace();
                newStatus= PlaylistStatus.ERROR_LOADING;
            }
            // Write status to prefs
            setStatus(newStatus);
        }
        // Reached only after one of the exceptions above, so the result is null.
        return list;
    }
    /**
     * Read status pref
     */
    static PlaylistStatus loadStatus(ContextWrapper ctx) {
        // Stays UNKNOWN when no status has been written yet, for example before the first request.
        PlaylistStatus newStatus= PlaylistStatus.UNKNOWN;
        // We need to check preferences as this service may be killed off and
        // so status set to UNKNOWN
        android.content.SharedPreferences prefs= ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // writeStatusPref stores only state.name(), so values written here match.
            newStatus= PlaylistStatus.valueOf(
                prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }
        return newStatus;
    }
    /**
     * Send save message
     */
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    /**
     * Send error message with current status
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as it is at call time, so each caller sets the error status first
        // and then calls this.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Null arguments are left out rather than sent as null, so receivers get null from
        // getStringExtra for them either way.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    /**
     * Write a String pref
     */
    private void writeStatusPref(String key, PlaylistStatus state) {
        // Write status String pref
        android.content.SharedPreferences prefs= getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(key, state.name());
                // commit writes synchronously, so the new status is stored before the worker goes
                // on and loadStatus called from another thread can see it.
                prefsEd.commit();                
            }
        }
    }
    /**
     * Set current playlist
     */
    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist= list;
    }
    /**
     * Save a playlist
     */
    private void savePlaylist(Playlist list, String filename) {
        // A missing list or filename is reported as ERROR_SAVING without touching any file.
        if (list == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onStartCommand now targets this saver, while onDestroy
            // leaves it alone because the status is SAVING.
            storage= new PlaylistLoader(list);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    // SAVED is set before the broadcast, so a receiver that calls loadStatus sees
                    // the save as finished.
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch(IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }
    /**
     * Set status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preference, so sendErrorBroadcast and the NOT_LOADED
        // broadcast report the same value that is persisted.
        this.status= status;
        writeStatusPref(PREF_STATUS, status);
    }
    /**
     * Get current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Checks to see if we are expanding currently
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // These checks read the persisted preference instead of the instance field, so they work
        // from any ContextWrapper without a running service.
        return loadStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    /**
     * Checks to see if we are loading or expanding currently
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        // Get current status
        PlaylistStatus status= loadStatus(ctx);				
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Checks to see if we are saving or expanding currently
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        // Get current status
        PlaylistStatus status= loadStatus(ctx);				
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Get Prefix string
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX; 
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast in this class goes
        // through it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled when the service is destroyed, so the file
        // write can finish.
        if (status != PlaylistStatus.SAVING) {
            // Should be loading/expanding/unknown in which case ensure loader
            // is aware of cancel request
            if (storage != null
                    && (storage.isRunning() || storage.isPending())) {
                // Set cancelled
                storage.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel expanding
        if (expander != null) {
            // Only an expander that has not finished is cancelled; one that is already done is
            // left as it is.
            if (expander.isPending()
                    || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread for each queued intent, one at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set loading
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default when the extra is absent is 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                // Check parameters
                if (filename == null || "".equals(filename)) {
                    // An empty or missing filename is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
        	        // The cancel check below runs after the load returns, so a cancel that arrives
        	        // during loading is seen here.
        	        final Playlist list= loadPlaylist(filename, maxAgeMillisecs);
        	        // Not cancelled?
                    if (! cancelled
                            && (storage == null || ! storage.isCancelled())
                            && (expander == null || ! expander.isCancelled())) {
                        // Check if we actually loaded Playlist
                        if (list != null) {
                            // Send Broadcast if list returned
                        	if (list != null) {
                                // Sent only when loadPlaylist returned a list, which happens only
                                // on the FRESH path.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set it in case it is required later
                                Audio604230_PlaylistManager.currentPlaylist= list;
                            	// Send Intents with File name and ID
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                        	}
                        } else {
                            // NOT_LOADED carries the status loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell the cause apart.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // Send Intents with no playlist ID
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A cancel from onStartCommand, a cancelled loader or a cancelled expander
                        // all end up here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
        			}
        		}
            } else if (ACTION_EXPAND.equals(action)) {
                // Set expanding
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever the last load or expand left as the static current playlist.
                final Playlist list= Audio604230_PlaylistManager.currentPlaylist;
                String playlistId= null;
                if (list != null) {
                    playlistId= list.id;
                	// Get parameters
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// An empty filename turns saving off, but a null filename passes this check,
                	// and savePlaylist then reports ERROR_SAVING.
                	final boolean saveAfterExpanding= (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded= null;
                    // Cancellation is checked once before expanding starts, and a cancel that
                    // comes later is caught through the expander.
                    if (cancelled) {
                    	// Check if we have been asked to cancel
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, list.id);
                        return;
                    } else if (list != null) {
                    	Resources res= getResources();
                        if (res != null) {
                        	// Expand the loaded list
                        	expander= new PlaylistExpander(list.id, list.name);
                        	if (expander != null) {
                            	String[] files= res.getStringArray(filesResId);
                            	String[] titles= res.getStringArray(titlesResId);
            					String[] descriptions= res.getStringArray(descriptionsResId);
            					String[] trackTypes= res.getStringArray(trackTypesResId);
                            	// Set remaining properties for use when expanding array list
            					expander.playMode= list.playMode;
            					expander.shuffleMode= list.shuffleMode;
            					expander.repeatMode= list.repeatMode;
            					expander.autoPlay= list.autoPlay;
                            	// Expand
            					expanded= expander.expand(
            						files, titles, descriptions, trackTypes).build();
                        	}
                        }
                    }
                    // Not cancelled
                    if (expander == null || ! expander.isCancelled()) {
                        // Expanded successfully
                        if (expanded != null) {
                            // Only a non-null result from build counts as a successful expansion;
                            // a null result falls through to ERROR_EXPANDING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // Must update Player settings from the expanded list, which keeps the
                            // ORIGINAL list's modes
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set it in case it is required later
                                Audio604230_PlaylistManager.currentPlaylist= expanded;
                                // Send Intents with List ID
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        	// Saving follows the EXPANDED broadcast, so receivers hear of the
                        	// expansion first and of SAVED or an error afterwards.
                        	if (saveAfterExpanding) {
                        		// Save ASAP if required
                                savePlaylist(expanded, filename);
                        	}
                    	} else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                    	}
                	} else {
                        // The expander reported a cancel during expand, so no list is broadcast.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                	}
                } else {
                    // No current playlist exists, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set saving
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist, which is the expanded list if an expand has
                // run since the last load.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel does nothing here and is dealt with in onStartCommand()
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for cancel
        if (intent != null) {
            final String action= intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is still busy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled= true;
                // Cancel loading
                if (storage != null) {
                    // Set cancelled
                    storage.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel expanding
                if (expander != null) {
                    // Set cancelled
                    expander.cancel();
                }
                // Stops the service, which triggers onDestroy and its own cancellation of any
                // unfinished loader or expander.
                stopSelf();
            }            
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    // Names the screen calls these helpers by.
    static Playlist getPlaylist() { return getCurrentPlaylist(); }
    static void setPlaylist(Playlist list) { setCurrentPlaylist(list); }
    static Intent getLoadIntent(Context ctx, String filename) { return createLoadIntent(ctx, filename); }
    static String getPrefix() { return getActionPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper ctx) { return loadStatus(ctx); }
    /**
     * The context argument is not used; this only checks the static current playlist.
     */
    static boolean hasPlaylist(ContextWrapper ctx) { return getCurrentPlaylist() != null; }
    /**
     * Delegates to isSavingOrExpanding, so it is true while the persisted status is SAVING or
     * EXPANDING.
     */
    static boolean isSaved(ContextWrapper ctx) { return isSavingOrExpanding(ctx); }
}
