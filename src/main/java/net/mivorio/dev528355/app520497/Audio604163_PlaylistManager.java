/*
 * Loads, expands and saves playlists on an IntentService worker thread and reports each outcome
 * through local broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE, while onStartCommand
 * reacts to CANCEL as soon as it arrives by setting a flag and cancelling the active loader or
 * expander. Every step's PlaylistStatus goes through setStatus, which keeps it in a volatile field
 * and mirrors it to shared preferences, so static helpers such as isLoading can read it from other
 * components. The playlist is held in a static field: a successful load or expansion replaces it,
 * EXPAND takes it as the master, and SAVE writes it out.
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

public class Audio604163_PlaylistManager extends IntentService {

    /**
     * Action names join the runtime package name to a fixed suffix, so an intent matches only when
     * its sender builds the same string.
     */
    private static final String ACTION_LOAD = Audio604163_PlaylistManager.class.getPackage().getName() + ".Audio604163.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND = Audio604163_PlaylistManager.class.getPackage().getName() + ".Audio604163.PlaylistManager.action.EXPAND";
    
    private static final String ACTION_SAVE = Audio604163_PlaylistManager.class.getPackage().getName() + ".Audio604163.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL = Audio604163_PlaylistManager.class.getPackage().getName() + ".Audio604163.PlaylistManager.action.CANCEL";

    /**
     * The result broadcasts all start with this prefix; receivers must register for them with
     * LocalBroadcastManager, because that is the only channel used to send them.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = Audio604163_PlaylistManager.class.getPackage().getName() + ".Audio604163.PlaylistManager.broadcast.";

	public static final String ACTION_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String ACTION_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";

    /**
     * setStatus writes the status under this preferences file and key, and readStatus reads it
     * back from there.
     */
    private static final String PLAYLIST_MANAGER_PREFS = Audio604163_PlaylistManager.class.getPackage().getName() + ".Audio604163.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_STATUS_KEY = "STATUS";

    /**
     * Unlike the action names, the extra keys leave out the Audio604163 segment, so senders must
     * use these constants rather than building the strings from getActionPrefix.
     */
    public static final String EXTRA_FILENAME = Audio604163_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILES_RESOURCE_ID = Audio604163_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RESOURCE_ID = Audio604163_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = Audio604163_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = Audio604163_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * When this extra is absent, onHandleIntent uses 86400000 ms, which is one day, as the maximum
	 * age. A value of 0 turns off the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = Audio604163_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = Audio604163_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = Audio604163_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = Audio604163_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.STATUS";

    /**
     * The field is volatile because the worker thread writes it and onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
 	/**
 	 * The field is static, so the playlist outlives any single service instance and stays visible
 	 * to getCurrentPlaylist callers.
 	 */
 	private static Playlist currentPlaylist;
	
	/**
	 * The field is volatile so that a CANCEL handled on the main thread sees the loader that the
	 * worker thread just created.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Nothing in this class sets the flag back to false, so once set it affects every later LOAD
	 * or EXPAND handled by the same instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;

	/**
	 * A max age of 0 means that loads started through this intent skip the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604163_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);		
		return intent;
	}
	
	public static String getActionPrefix(){
		return Audio604163_PlaylistManager.class.getPackage().getName() + ".Audio604163.PlaylistManager.";
	}
	
	/**
	 * Returns null when the load is cancelled, failed, stale, not found or hits an I/O error.
	 * After a cancel in open() the status stays as the caller set it; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

    	// The result stays null on every path except a successful, fresh load.
    	Playlist playlist = null;
		
        loader = new Playlist.PlaylistLoader();
        if (loader == null){
        	return playlist;
        }

        try{

            // The current time is read before loading, so the age is measured from when the
            // request started. For example, with maxAge 86400000 and a timestamp 90000000 ms old,
            // the playlist is STALE. A timestamp in the future gives a negative age and is also
            // STALE.
            long timeNow = System.currentTimeMillis();
			loader.load(this, filename);

			// A cancelled load that did not fail returns null and leaves the status at LOADING, so
			// onHandleIntent's cancel check can then record CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
                return playlist;
			}

			long age = timeNow - loader.timestamp;

            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // AudioService is told about the playlist only after its status is FRESH.
            playlist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);
		
        } catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return playlist;
        } catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return playlist;
        }

		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any component even when the service is not
	 * running. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE );
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS_KEY)) {
			
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
         }

		return status;
	}
	
	private void broadcastPlaylistSaved(String playlistfile) {
		Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistfile);
	    broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The error broadcast carries the current status name so receivers can tell which step failed.
	 * The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String playlistfile, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistfile != null) intent.putExtra(EXTRA_FILENAME, playlistfile);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
	}	

    /**
     * commit writes synchronously, so the status is stored before the next step on the worker
     * thread.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE );
        if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

 	static void setCurrentPlaylist(Playlist playlist) {
 		currentPlaylist = playlist;
 	}
 	
	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING before any writing
	 * starts.
	 */
	private void savePlaylist(Playlist playlist, String filename){
       	
		if (playlist == null || filename == null || "".equals(filename)){
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
					
		// The playlist is wrapped in a loader because the loader does the serialising.
		loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null){
        	return;
        }
		
        try{                
            
            loader.save(this, filename);

            // SAVED is set only when save returns without an exception.
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
            
        } catch (IOException ioe) {
			ioe.printStackTrace();
        }

        // After an IOException the status is still SAVING, so this check turns it into
        // ERROR_SAVING and broadcasts the error.
        if (status != PlaylistStatus.SAVED) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PLAYLIST_MANAGER_PREFS_STATUS_KEY, status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio604163_PlaylistManager() {
		super("Audio604163_PlaylistManager");
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	// The broadcaster is created in onCreate, before any intent reaches onHandleIntent.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A running or pending loader is cancelled unless a save is in progress, so a write is not
    	// interrupted. The expander is cancelled in every case.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    /**
     * Handles actions passed via Intents.<br>
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

			// LOADING is set before the extras are checked, and any later failure overwrites it.
			setStatus(PlaylistStatus.LOADING);
		    
		    String filename = intent.getStringExtra(EXTRA_FILENAME);
		    long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

		    if (filename == null || "".equals(filename)){
			    setStatus(PlaylistStatus.ERROR_LOADING);
			    broadcastError(filename, null);
				return;
			}

			// This call can end as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or as a cancel that
			// leaves the status at LOADING.
			Playlist playlist = loadPlaylist(filename, max_age);

            // if cancelled, do not broadcast result
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                // The service flag, the loader and the expander are all checked. Any cancel
                // replaces the load's own status with CANCELLED_LOADING and sends an error
                // broadcast instead of a result.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
			
			if (playlist != null) {

				Intent broadcast = new Intent();

				broadcast.setAction(ACTION_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // The static playlist is replaced only on success, so a failed load keeps the
                // earlier one.
                currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				broadcaster.sendBroadcast(broadcast);
		
			} else {
                Intent broadcast = new Intent();

                broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(broadcast);
            }

        } else if (ACTION_EXPAND.equals(action)) {
				
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			// The master is copied into a local variable, so expansion works on the playlist as it
			// was when the request started.
			Playlist masterPlaylist = currentPlaylist;
            if (masterPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String masterPlaylistId = masterPlaylist.id;

            // Each missing resource id defaults to 0.
            int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
			
			int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
			
			int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);

			int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename passes this test, and savePlaylist then reports ERROR_SAVING for it.
            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // This early check lets a CANCEL that arrived before expansion skip the resource
            // lookups entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, masterPlaylist.id);
                return;
            } else {
				
				Resources resources = getResources();
				if (resources != null){
					// The expander takes the master's id and name, and the metadata fields are
					// copied across below.
					expander = new Playlist.PlaylistExpander(masterPlaylist.id, masterPlaylist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResourceId);
						String[] titles = resources.getStringArray(titlesResourceId);
						String[] descriptions = resources.getStringArray(descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						
						expander.creator = masterPlaylist.creator;
						expander.info = masterPlaylist.info;
						expander.annotation = masterPlaylist.annotation;
						expander.image = masterPlaylist.image;
						
						// The four resource arrays are handed to expand as parallel lists, and
						// build produces the new playlist.
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// if cancelled, do not broadcast result
			
			if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, masterPlaylistId);
                return;
            }

			if (playlist != null) {
				// The status is EXPANDED before AudioService is notified and before the broadcast
				// is sent.
				setStatus(PlaylistStatus.EXPANDED);

                // AudioService is given the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);
			
				if (playlist != null) {
					Intent broadcast = new Intent();

					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// The expanded playlist replaces the master as the current playlist, so a
					// later SAVE writes the expanded version.
					currentPlaylist = playlist;

                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcaster.sendBroadcast(broadcast);
				}

                if (saveAfterExpanding){
                    // The save runs after the expanded broadcast has been sent and reports its own
                    // SAVED or error broadcast.
                    savePlaylist(playlist, filename);
                }

			} else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, masterPlaylistId);
            }
    	
        } else if (ACTION_SAVE.equals(action)) {
	        	
	        // savePlaylist sets SAVING again, or sets ERROR_SAVING if the playlist or filename is
	        // rejected.
	        setStatus(PlaylistStatus.SAVING);
	        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			
			String action = intent.getAction();
					
			// CANCEL is handled here, on the calling thread, so it can take effect while a LOAD or
			// EXPAND is still running on the worker thread.
			if (ACTION_CANCEL.equals(action)){

                // checked by the load and expand handlers running on the worker thread
				cancelled = true;

				if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}

		    	if (expander != null) {
		    		expander.cancel();
		    	}
				
				// The request to stop is followed by onDestroy, which repeats the cancellation of
				// any running loader or expander.
				this.stopSelf();

			}
		}

		// The super call queues every intent for onHandleIntent, including CANCEL, which matches
		// no branch there.
		return super.onStartCommand(intent, flags, startId);
	}

	// Names the screen calls these helpers by.
	static String getIntentPrefix() { return getActionPrefix(); }
}
