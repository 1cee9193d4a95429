/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent picks a branch by action:
 * loading goes through loadPlaylist, expanding builds a new playlist from string-array resources
 * and may chain into savePlaylist, and saving goes through savePlaylist. Every step records a
 * PlaylistStatus in a volatile field and in SharedPreferences, so the static readStatus helpers
 * can answer from any component without a service instance. The static currentPlaylist hands
 * results between steps: a load or expand sets it, and a later expand or save reads it. A cancel
 * intent is caught in onStartCommand on the main thread, which flags the running loader or
 * expander before the worker sees the intent.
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

/** An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio604207_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names all start with the string returned by getActionPrefix.
	 */
	private final static String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.action.CANCEL";

	private final static String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_ERROR = "net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix without the Audio604207 segment, so they do not start with
	 * getActionPrefix().
	 */
	private final static String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
	private final static String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Status is persisted in this preferences file so readStatus can report it to other
	 * components, including after this service instance has ended.
	 */
	private final static String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio604207.PlaylistManager";
	private final static String PREFS_STATUS = "STATUS";
	
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread; setStatus keeps it in step with the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a successful load or expand and read by later expand and save requests, which run on
	 * the worker thread in arrival order.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Set by onStartCommand for ACTION_CANCEL and checked by the load and expand branches; nothing
	 * in this class sets it back, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * These fields hold the worker that is currently loading, saving or expanding, so
	 * onStartCommand and onDestroy on the main thread can flag it. savePlaylist replaces the
	 * loader with one built around the playlist being saved.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio604207_PlaylistManager() {
        super("Audio604207_PlaylistManager");
    }

	/**
	 * Static method to build load playlist action.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 disables the staleness check in loadPlaylist, which applies only when
		// maxAge is positive; without this extra the load branch would use its one-day default.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604207_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		
		return intent;
	}

	/*
	 * Static methods for constructing Intent actions.
	 */

	public static String getActionPrefix() {
		return "net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.";
	}

	/**
	 * Static method for getting current playlist.
	 *  
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Static method for setting current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Static methods to check the status of the playlist manager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet, for example before any request
		// has run.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings;
		settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work for callers that hold
	 * only a Context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    // Broadcast message

	private void broadcastError(String filename, String playlistId) {
        // EXTRA_STATUS carries the current status field, so callers set the failure status first;
        // filename and playlist id are added only when known.
        final Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
    		msgIntent.putExtra(EXTRA_FILENAME, filename);        	
        }
        if (playlistId != null) {
    		msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);        	
        }
        // Send broad cast message
        broadcastManager.sendBroadcast(msgIntent);    	
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field and the preference are updated together so in-process readers and readStatus
		// agree.
		saveStatusPreference(PREFS_STATUS, status);
	}
	
	private void saveStatusPreference(String prefName, PlaylistStatus newStatus) {
		SharedPreferences settings;
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(prefName, newStatus.name());
				// commit() writes synchronously, so the status is stored before the next step or
				// broadcast follows on the worker thread.
				editor.commit();
			}
		}
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
		// Initialize broadcast manager
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Cancel loading with best effort
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread; ACTION_CANCEL also reaches this
        // queue but has already done its work in onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is one day: 1000 * 60 * 60 * 24 = 86,400,000
                // ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                				1000L * 60L * 60L * 24L);
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	// Do not continue
                	return;
                }
                // Note that Playlist returned by loadPlaylist may be null
                final Playlist playlist = loadPlaylist(filename, maxAge);
				// Any cancel flag, including one left on an expander from an earlier request,
				// turns the result into CANCELLED_LOADING, even when a playlist was loaded.
				if (cancelled || playlistLoader != null && playlistLoader.isCancelled() 
							|| playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
		        	broadcastError(filename, null);
					// Do not continue
					return;
				}
				// On null, EXTRA_STATUS tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
				if (playlist != null) {
					// Send response message
		            final Intent msgIntent = new Intent();
		            msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes the input for later expand and save requests
					// before receivers are told.
					currentPlaylist = playlist;
		            msgIntent.putExtra(EXTRA_FILENAME, filename);
		            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            // Send broad cast message
		            broadcastManager.sendBroadcast(msgIntent);
					return;
				}
            	// Send different response message when no playlist was loaded
	            final Intent msgIntent = new Intent();
	            msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            msgIntent.putExtra(EXTRA_STATUS, status.name());
	            msgIntent.putExtra(EXTRA_FILENAME, filename);
	            // Send broad cast message
	            broadcastManager.sendBroadcast(msgIntent);
				return;
            } else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on the playlist left by the last load, expand or
            	// setCurrentPlaylist call.
            	final Playlist origPlaylist = currentPlaylist;
				if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					// Do not continue
					return;
				}
        		String origPlaylistId = origPlaylist.id;
            	// Callers must supply each array resource id; the default of 0 names no resource,
            	// and getStringArray throws for an id that does not exist.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saving after expansion needs the flag and a filename that is not empty; a null
            	// filename passes this test, and savePlaylist then ends in ERROR_SAVING.
            	final boolean autoSave = !"".equals(filename) 
                       &&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				} else if (origPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(
								origPlaylist.id, origPlaylist.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander takes the original playlist's properties, settings,
							// options and metadata as they are, so these carry over into the
							// expansion.
							playlistExpander.properties = origPlaylist.properties;
							playlistExpander.settings = origPlaylist.settings; 
							playlistExpander.options = origPlaylist.options;
							playlistExpander.metadata = origPlaylist.metadata;
							newPlaylist = playlistExpander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// Checked after build(), so a cancel during expand drops the result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				   	broadcastError(null, origPlaylistId);
					// Do not continue
					return;
				}
				if (newPlaylist == null) {
					// Expanding failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);
					return;
				}
				// Update status
				setStatus(PlaylistStatus.EXPANDED);
				// Update the service's playlist
			    AudioService.onPlaylistExpanded(newPlaylist);
				// Send response message
	            final Intent msgIntent = new Intent();
	            // AudioService receives the expanded playlist before receivers hear of it, and
	            // currentPlaylist is swapped just before the broadcast.
	            msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = newPlaylist;
	            msgIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	            // Send broad cast message
	            broadcastManager.sendBroadcast(msgIntent);
	            
                // Save if requested
	            if (autoSave) {
                	// Chains into a save on the same worker pass, so status moves from EXPANDED to
                	// SAVING and then to SAVED or ERROR_SAVING, each with its own broadcast.
                	savePlaylist(newPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
        		// A null current playlist or an empty filename falls through savePlaylist to
        		// ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
            	final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Do nothing. Handled by onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the cancel is sent, instead of waiting
            // behind queued work in onHandleIntent; the loader is only marked CANCELLED.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
        		// Cancel loading with best effort
            	if (playlistLoader != null) {
        			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (playlistExpander != null) {
        			playlistExpander.cancel();
            	}
            	// Stop self
            	stopSelf();
			}
        }
        // The intent, cancel included, is still queued for onHandleIntent, which ignores
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
    
    // Load playlist from local storage, returning null on error
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist result = null;
    	// Stored in the field before loading so a cancel from the main thread can reach it while
    	// load runs.
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
        		// now is taken before load, so time spent loading is not counted in the age.
        		long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// May have been cancelled
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// Do not continue
					return result;
				}
				// Check if playlist is expired
				long when = playlistLoader.timestamp;
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age is
				// 90,000,000, which is over the limit, so the result is STALE; a timestamp in the
				// future gives a negative age and is also STALE.
				long age = now - when;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
	        		setStatus(PlaylistStatus.STALE);
					// Do not continue
					return result;
				}
				// Should be ok
				result = playlistLoader.getPlaylist(this);
	    		setStatus(PlaylistStatus.FRESH);
	    		// AudioService hears of the playlist here, before onHandleIntent runs its
	    		// cancellation check and sends the broadcast.
	    		AudioService.onPlaylistLoaded(result);
	        	return result;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return result;
    }

    // Save playlist to local storage
    private void savePlaylist(Playlist playlist, String filename) {
		// Save error will get filename
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	    	// This loader wraps the playlist for writing and replaces any load loader in the
	    	// field; onDestroy skips cancelling it while status is SAVING.
	    	playlistLoader = new Playlist.PlaylistLoader(playlist);
	    	if (playlistLoader == null) {
				// Serious error. Don't get to save error.
				return;
			}
    		try {
				playlistLoader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		// Send response message.
	            broadcastPlaylistSaved(filename);
	            // Done. Return.
	            return;
			} catch (IOException e) {
				e.printStackTrace();				
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
	   	broadcastError(filename, null);
    }

    // Notify that the playlist was saved
    private void broadcastPlaylistSaved(String filename) {
		// Send response message
        final Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get only the filename; the saved playlist is the one held in currentPlaylist.
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        // Send broad cast message
        broadcastManager.sendBroadcast(msgIntent);
    }
}
