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
 * Runs each LOAD, EXPAND and SAVE intent in turn on one worker thread, so these never overlap.
 * Results go out as broadcasts, and the playlist itself is kept in the static sharedPlaylist.
 */
public class Audio604194_PlaylistManager extends IntentService {

		private static final String PACKAGE_NAME = "net.mivorio.dev528355.app520497.Audio604194";

		// Extras use the application package without the activity part.
		private static final String APP_PACKAGE_NAME = "net.mivorio.dev528355.app520497";
	
    // Actions that expect extras
    private static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
    
    // Actions that dont expect extras
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";

    // Broadcast message actions (from Service, which can be receieved by a Broadcast Receiver)
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    // Extras for ACTION_LOAD intent
    public static final String EXTRA_FILENAME = APP_PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = APP_PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    // Extras for ACTION_EXPAND intent
    public static final String EXTRA_FILES_RES_ID = APP_PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = APP_PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = APP_PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = APP_PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    // Extra used in EXPANDED and ERROR broadcasts, etc.
    public static final String EXTRA_PLAYLIST_ID = APP_PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = APP_PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    
    // Extra used to tell Service to save playlist to filesystem after it finishes expanding.
    public static final String EXTRA_SAVE_AFTER_EXPANDING = APP_PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    

    /**
     * The status is mirrored to this preferences file so that static helpers given only a context
     * can read it, even when no service instance exists.
     */
    private static final String PREFS = PACKAGE_NAME + ".PlaylistManager";
    private static final String APP_PREF_STATUS = "STATUS";

    // Keeps track of the latest status of the manager (e.g. is it loading?  Is the playlist saved?, etc.)
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Playlist shared with activities once it has been loaded or expanded.
   private static Playlist sharedPlaylist;
    
    // Used to broadcast that playlist was loaded, expanded, error, etc.
    private LocalBroadcastManager broadcaster;
    
    
    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Set when a cancel request arrives; checked before loading or expanding results are used.
    private volatile boolean cancelled;

    public Audio604194_PlaylistManager() {
        super("Audio604194_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
     * however old it is. The one-day default in onHandleIntent applies only when the extra is
     * absent.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null,
            context, Audio604194_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);

			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;    
    }

    
    /**
     * Every action and broadcast name of this service starts with this prefix.
     */
    public static String getActionPrefix() {
    	return PACKAGE_NAME + ".PlaylistManager.";
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;   	
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;   	
    }
    
    // True while the stored status says a playlist is being expanded.
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;   	
    }

   static void setSharedPlaylist(Playlist playlist) {
    	Audio604194_PlaylistManager.sharedPlaylist = playlist;    	
    }

    /**
     * Returns UNKNOWN when nothing is stored. The stored string must be a PlaylistStatus constant
     * name, since valueOf throws IllegalArgumentException for anything else.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(APP_PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(APP_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
   	
		return status;
    }
    
	/**
	 * The field and the preference change together. The field feeds this instance's broadcasts and
	 * the preference feeds readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(APP_PREF_STATUS, status);
	}

	private void storeStatus(String preference, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(preference, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}


	static Playlist getSharedPlaylist() {
     return sharedPlaylist;
    }
 
    /**
     * Receivers learn the cause from EXTRA_STATUS, the status set just before this call. The
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	
      broadcastIntent.setAction(BROADCAST_ERROR);
  		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

  		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
  		if (filename != null) {
  			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
  		}
  		if (playlistId != null) {
  			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);            		
  		}
		
  		this.broadcaster.sendBroadcast(broadcastIntent);

    }

   private void broadcastPlaylistSaved(String filename) {
   	Intent broadcastIntent = new Intent();
   	
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
  		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
  		broadcastIntent.putExtra(EXTRA_FILENAME, filename);            		
  		
  		this.broadcaster.sendBroadcast(broadcastIntent);
   	
   }

 @Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

/**
 * Returns null if the file is missing, an IOException occurs or the file is stale, and the status
 * then says which. A cancelled read that throws nothing also returns null and leaves the status at
 * LOADING; a failed one sets ERROR_LOADING.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			
    			// The time is taken before reading, so a slow read does not add to the file's age.
    			long now = System.currentTimeMillis();
					loader.load(this, filename);

        	if (!loader.isCancelled() && !loader.hasFailed()) {
    				// If caller set a maximum age, check file date and return null playlist and update
    				// status if playlist is too old.
    				boolean fileTooOld = false;
    				if (maxAgeMillis > 0L) { 
    					long fileAgeMillis = now - loader.timestamp;
    					
    					// A negative age, meaning a modification time in the future, also counts
    					// as stale. Example: with a max of 86,400,000 ms, a file modified 25 hours
    					// earlier is 90,000,000 ms old and becomes STALE.
    					fileTooOld = (fileAgeMillis < 0L || fileAgeMillis > maxAgeMillis);
    				}
    				
    				if (fileTooOld) {
     					setStatus(PlaylistStatus.STALE);        		    					
    				}
    				else {
    					playlist = loader.getPlaylist(this);
     					setStatus(PlaylistStatus.FRESH);
     					
     					// Only a fresh playlist reaches AudioService.
     					AudioService.onPlaylistLoaded(playlist);
    				}
        	}
        	else if (loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    		}
    		catch (FileNotFoundException fnfe) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException ioe) {
    			ioe.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
      }
    	
    	return playlist;
    }
    

 @Override
public void onDestroy() {
	// Stop any current loading that may be going on.
	if (this.status != PlaylistStatus.SAVING) {
		if (loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	// Stop any current expanding that may be going on.
	if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
		this.expander.cancel();
	}
	super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));

        	Playlist playlist = null;
            // A null or empty filename skips reading and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillis);                
            }
            else {
			setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
            	return;
            }

            // Cancellation is checked after the load returns, so a playlist read before the cancel
            // arrived is still dropped and reported as a CANCELLED_LOADING error.
            if (this.cancelled || (this.loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);        		
				broadcastError(filename, null);
            	return;
            	
            }
            else if (playlist == null) {
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                
		    		this.broadcaster.sendBroadcast(broadcastIntent);
            }
            else {
            	
            	if (playlist != null) {
                  Intent broadcastIntent = new Intent();

                  broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            		  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		  
            		  // Save playlist in a static so Activities that launch this
            		  // Intent Service will be able to access it after it has loaded.
            		  sharedPlaylist = playlist;
            		  
            		  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);            		

	    		    this.broadcaster.sendBroadcast(broadcastIntent);
            	}

            }
        } 
        else if (ACTION_EXPAND.equals(action)) {
          setStatus(PlaylistStatus.EXPANDING);

          // Expansion starts from whatever playlist the last load, expand or setSharedPlaylist
          // left. If there is none, it reports ERROR_EXPANDING with no id.
          Playlist template = Audio604194_PlaylistManager.sharedPlaylist;
          Playlist expandedPlaylist = null;
            
          if (template != null) {
              String playlistId = template.id;
            	// All four ids must name string-array resources. The default 0 names none, and
            	// getStringArray throws Resources.NotFoundException for it.
            	int filesId =	intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesId =	intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsId =	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesId =	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename =	intent.getStringExtra(EXTRA_FILENAME);
            	// An empty filename turns saving off. A null filename passes this check, and
            	// savePlaylist then reports ERROR_SAVING.
            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Check for cancel first thing.
                if (this.cancelled) {
    				expandedPlaylist = null;
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);        			
    				broadcastError(null, template.id);							
    				return;
                }
                else if (template != null) {
              		Resources res = this.getResources();
              		
              		if (res != null) {
              			// Construct an expander using the template's id and name.
            			this.expander = new Playlist.PlaylistExpander(template.id, template.name);
              			
              			if (this.expander != null) {
              			
              				// Get actual data for each track from resources.
                          	String[] files = res.getStringArray(filesId);
                          	String[] titles = res.getStringArray(titlesId);
                          	String[] descriptions = res.getStringArray(descriptionsId);
                          	String[] trackTypes = res.getStringArray(trackTypesId);

                    			// Copy template values to the expander.
                    			expander.description = template.description;
                    			expander.author = template.author;
                    			expander.imageName = template.imageName;
                    			expander.category = template.category;
                    			
                          	// Expand the template's items.  This playlist will be more fully
                          	// defined than the template.
                          	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();                          	
              			}
              		}
                }
            
                // Don't try and write file - indicate expansion was cancelled.
                if (this.expander != null && this.expander.isCancelled()) {
    				expandedPlaylist = null;
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);        			
    				broadcastError(null, playlistId);
					return;
                }
            
              if (expandedPlaylist != null) {
              	
			setStatus(PlaylistStatus.EXPANDED);        			

					AudioService.onPlaylistExpanded(expandedPlaylist);

                // Tell any activities or other receivers that the playlist was expanded.
            		if (expandedPlaylist != null) {
  	              	Intent broadcastIntent = new Intent();
  	                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
  	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
  	            		
  	            		// Save playlist in a static so Activities that launch this
  	            		// Intent Service will be able to access it after it has been expanded.
  	            		sharedPlaylist = expandedPlaylist;

  	            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);            		

  	      		    this.broadcaster.sendBroadcast(broadcastIntent);
            		}
                

                // If we expanded playlist and we were asked to save it after expanding, go ahead and
                // do that.
                if (saveAfterExpanding) {
                	// This runs after the EXPANDED broadcast, so receivers get that first and then
                	// a SAVED or ERROR broadcast.
                	savePlaylist(expandedPlaylist, filename);
                }
              }
              else {
      				setStatus(PlaylistStatus.ERROR_EXPANDING);        			
      				broadcastError(null, playlistId);
              }
            }
            else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);        			
    				broadcastError(null, null);
            }



        } 
        else if (ACTION_SAVE.equals(action)) {
          setStatus(PlaylistStatus.SAVING);

          Playlist template = Audio604194_PlaylistManager.sharedPlaylist;
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
            
        	savePlaylist(template, filename);

        } 
        else if (ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in onStartCommand.
        }
    	}

	}
	
	/**
	 * A null playlist or a null or empty filename writes nothing and broadcasts ERROR_SAVING. This
	 * replaces this.loader with one built for writing.
	 */
	private void savePlaylist(Playlist template, String filename) {
		boolean error = true;
		
    	if (template != null && filename != null && !"".equals(filename)) {
    		
      	setStatus(PlaylistStatus.SAVING);

      	// Write playlist out to file.
      	this.loader = new Playlist.PlaylistLoader(template);

      	if (this.loader != null) {
	      	try {
						this.loader.save(this, filename);
						error = false;
	    			setStatus(PlaylistStatus.SAVED);
	      	}
	      	catch (IOException ioe) {
	      		ioe.printStackTrace();
	      	}
      	}
    	}    	
    	
    	if (error) { 
	      	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
    	else {
    		broadcastPlaylistSaved(filename);
    	}
	}
	
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
     * the worker is busy with instead of waiting behind it. super still queues the CANCEL intent,
     * and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
            	if (this.loader != null) {
                	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (this.expander != null) {
	                this.expander.cancel();
            	}
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // Names the screen calls these helpers by.
    static Playlist getPlaylist() { return getSharedPlaylist(); }
    static void setPlaylist(Playlist playlist) { setSharedPlaylist(playlist); }
    static String getPrefix() { return getActionPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
    static boolean isLoading(ContextWrapper context) { return isLoadingOrExpanding(context); }
    static boolean isSaving(ContextWrapper context) { return isSavingOrExpanding(context); }
}
