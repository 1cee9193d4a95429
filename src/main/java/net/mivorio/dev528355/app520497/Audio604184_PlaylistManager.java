/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports results to in-process receivers through local broadcasts. Each step writes
 * its PlaylistStatus both to a field and to private SharedPreferences, so the static getStatus
 * helpers can read progress without a service instance. The loaded or expanded playlist is kept in
 * the static currentPlaylist, which EXPAND and SAVE requests take as their input, so a LOAD or
 * setPlaylist call must come first. A CANCEL request is acted on in onStartCommand on the main
 * thread, which flags the running loader or expander through volatile fields.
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

public class Audio604184_PlaylistManager extends IntentService {

  // Flags for communicating status (in Preferences)    
  private static final String PLAYLIST_MANAGER_PREFS = "net.mivorio.dev528355.app520497.Audio604184.PlaylistManager";
  /**
   * Holds PlaylistStatus.name(); getStatus parses it back with valueOf, so renaming an enum
   * constant makes an already stored value throw IllegalArgumentException.
   */
  private static final String PREF_STATUS = "STATUS";

	// Actions that this IntentService can perform
	private static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.action.CANCEL";

	// Intent extras
	private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Actions of the broadcasts sent through broadcaster; every broadcast built here also carries
   * CATEGORY_DEFAULT.
   */
  public static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
  public static final String ACTION_ERROR = "net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.broadcast.ERROR";
  
	/**
	 * Set in onCreate, which IntentService runs before any onHandleIntent call, so every sender
	 * here can use it.
	 */
	private LocalBroadcastManager broadcaster;

  /**
   * Static, so the playlist outlives this service instance; EXPAND and SAVE read it, while LOAD
   * and successful expansion replace it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Held in fields so onStartCommand and onDestroy on the main thread can reach work running on
   * the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL request and never cleared in this instance; LOAD and EXPAND check it,
   * SAVE does not.
   */
  private volatile boolean cancelled;
  
	/*
	 * Helper functions for clients to launch Intents to make requests of the
	 * PlaylistManager service
	 */

	/**
	 * Launch this to load a static playlist without any age limit
	 * @param context
	 * @param filename The filename to load the playlist from.
	 * @return An intent which can be made to start this service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
  		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604184_PlaylistManager.class);
  		intent.putExtra(EXTRA_FILENAME, filename);
  		// A max age of 0 turns off the age check in loadPlaylist, whose stale test needs maxAge >
  		// 0.
  		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
  		return intent;
	}
	
  // Public access functions
	public static String getActionPrefix() {
	  // Matches the start of the ACTION_ constants but not of the EXTRA_ keys, which use a
	  // different prefix.
	  return "net.mivorio.dev528355.app520497.Audio604184.PlaylistManager.";
	}

	static Playlist getPlaylist() {
	  return currentPlaylist;
	}

  /**
   * Reads the preferences instead of the status field, so the last written status stays visible
   * after the service is destroyed; returns UNKNOWN when nothing was ever written.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(
      Audio604184_PlaylistManager.PLAYLIST_MANAGER_PREFS,
      Context.MODE_PRIVATE);
    // Read the last status saved in the shared prefs
    if (settings != null && settings.contains(Audio604184_PlaylistManager.PREF_STATUS)) {
      String statusPref = settings.getString(Audio604184_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException if the stored name is not a current PlaylistStatus
      // constant.
      result = PlaylistStatus.valueOf(statusPref);
    }
    return result;
  }

  static boolean isExpanding(ContextWrapper context) {
    return (PlaylistStatus.EXPANDING.equals(getStatus(context)));
  }

  /**
   * Reads the preferences once so both comparisons see the same value.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (PlaylistStatus.LOADING.equals(status) ||
      PlaylistStatus.EXPANDING.equals(status));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (PlaylistStatus.SAVING.equals(status) ||
      PlaylistStatus.EXPANDING.equals(status));
  }
  
  static void setPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  // Methods
	/**
	 * Creates the IntentService with a named worker thread.
	 */
	public Audio604184_PlaylistManager() {
		super("Audio604184_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts reach only receivers registered in this process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	  // Stop any operations 
	  if (status == PlaylistStatus.SAVING) {
	    // It looks nasty to interrupt a save-to-disk operation so instead
	    // let it continue to the end
	    
	  } else {
    	  // While saving, the loader holds the playlist being written, so it is left running and
    	  // the write reaches the end; otherwise a pending or running loader is marked cancelled
    	  // by setting its state.
    	  if (loader != null) {
    	    if (loader.isPending() || loader.isRunning()) {
    	      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	    }
      	}
	  }
	  // Cancel expander
	  if (expander != null) {
	    // The expander is cancelled whatever the status, since no disk write depends on it.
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
			  
		    // Written before the filename check, so an invalid request moves from LOADING to
		    // ERROR_LOADING rather than staying at LOADING.
		    setStatus(PlaylistStatus.LOADING);

		    final String filename = intent
            .getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86,400,000 ms, one day; createLoadIntent always
				// puts 0, so its requests have no age limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						1000 * 60 * 60 * 24); // 1000 milliseconds * 60 seconds *
						                      // 60 minutes * 24 hours
				// Do the load
				Playlist loadedPlaylist = null;
				// For a null filename broadcastError omits the filename extra; for an empty string
				// it includes it.
				if (filename != null && !"".equals(filename)) {
          loadedPlaylist = loadPlaylist(filename, maxAge);
				} else {
				  // Failure to correctly declare the filenames or static playlist
				  // will result in this error
				  setStatus(PlaylistStatus.ERROR_LOADING);
				  broadcastError(filename, null);
				  return;
				}
				// Check to see whether to deliver the result or whether it has
				// since become out-of-date and needs to be reloaded
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
				  if (loadedPlaylist != null) {
				    if (loadedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(ACTION_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before the broadcast goes out, so receivers calling
              // getPlaylist see the new playlist.
              setPlaylist(loadedPlaylist);
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
              broadcaster.sendBroadcast(broadcast);
				    }
        	} else { // Problem - no list loaded
              Intent broadcast = new Intent();
              broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries the status loadPlaylist last wrote, for example STALE when the file was
              // older than maxAge.
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(broadcast);
        	}
				} else {
				  setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
		    // Takes the static playlist once, so a setPlaylist call during expansion does not
		    // change this request's input.
		    final Playlist inputPlaylist = currentPlaylist;
        setStatus(PlaylistStatus.EXPANDING);
		    Playlist outputPlaylist = null; 
		    if (inputPlaylist != null) {
  		    final String playlistId = inputPlaylist.id;
    			
          // Extract the parts from the intent
    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
    			boolean saveAfterExpanding = false;
    			// A missing filename gives null, which is not "", so saving can still be
    			// requested; savePlaylist then rejects the null name with ERROR_SAVING.
    			if (!"".equals(saveToFilename)) { 
    			  saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			}

    			// Check for cancellation before doing heavy lifting
    			if (cancelled) {
    		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			  broadcastError(null, inputPlaylist.id);
    			  return;
    			} else if (inputPlaylist != null) {  
      				// Extract the resources
      				Resources resources = getResources();
      				if (resources != null) {
        				String titles[] = null;
        				String descriptions[] = null;
        				String fileNames[] = null;
        				
        				// Create an expander that contains the expansion routines
      					expander = new Playlist.PlaylistExpander(
      							inputPlaylist.id, inputPlaylist.name);
      					if (expander != null) {
                  fileNames = resources.getStringArray(filesResId);
                  titles = resources.getStringArray(titlesResId);
                  descriptions = resources.getStringArray(descriptionsResId);
                  String trackTypes[] = resources.getStringArray(trackTypesResId);

                  // Copy the definition params from the input playlist
                  expander.filesResId = inputPlaylist.filesResId;
                  expander.titlesResId = inputPlaylist.titlesResId;
                  expander.descriptionsResId = inputPlaylist.descriptionsResId;
                  expander.trackTypesResId = inputPlaylist.trackTypesResId;
                  
                  // Perform expansion
      						outputPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
      					}
        			}
    			}
    			
    			// Check whether the result of expanding is out of date and should
    			// be forgotten
    			if (expander != null && expander.isCancelled()) {
    		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			  broadcastError(null, playlistId);
    			} else { // Success
            if (outputPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              
              // AudioService receives the expanded playlist, before currentPlaylist is
              // replaced below.
              AudioService.onPlaylistExpanded(outputPlaylist);

              // Notify any clients that the playlist has been expanded
              if (outputPlaylist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                setPlaylist(outputPlaylist);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                broadcaster.sendBroadcast(broadcast);
              }

              if (saveAfterExpanding) {
                // Saving inside the same request means the final status is SAVED or ERROR_SAVING
                // instead of EXPANDED.
                savePlaylist(outputPlaylist, saveToFilename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
		    } else {
		      // No playlist has been loaded or set, so there is nothing to expand.
		      setStatus(PlaylistStatus.ERROR_EXPANDING);
		      broadcastError(null, null);
		    }
			    
			} else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final Playlist inputPlaylist = currentPlaylist;
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A null currentPlaylist or missing filename ends in ERROR_SAVING and an error broadcast.
        savePlaylist(inputPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
			  // Cancelling work happens in onStartCommand()
			}
		}
	}
	
  /**
   * Saves the playlist; on invalid input or a write failure it broadcasts
   * an ERROR_SAVING message to any still-listening clients
   *
   * @param playlist
   * @param fileName
   */
  private void savePlaylist(final Playlist playlist, final String fileName) {
    // Validate inputs
    boolean inputValid = false;
    // An empty filename is rejected along with null, so no save is attempted without a name.
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      inputValid = true; 
    } else {
      inputValid = false;
    }

    // Only save if inputs were valid
    if (inputValid) {
      setStatus(PlaylistStatus.SAVING);

      // Replaces the loader field, so onDestroy and a CANCEL see this save object; onDestroy
      // leaves it alone while status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          // Now is the major save event
          loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(fileName);
        } catch (java.io.IOException e) {
          e.printStackTrace();
          inputValid = false;
        }
        
      }
    }


    if (!inputValid) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
    
  }

	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist loadedPlaylist = null;
		// Do the load
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
		  try {
		      // Taken before the load, so time spent reading does not count towards the playlist's
		      // age.
		      long timeAtStartOfLoad = System.currentTimeMillis();
		      loader.load(this, fileName);
		      if (loader.isCancelled() || loader.hasFailed()) {
		        // Cancelled or failed: loadedPlaylist is kept as null
		        if (loader.hasFailed()) {
		          setStatus(PlaylistStatus.ERROR_LOADING);
		        }
		      } else {
		        long playlistAge = timeAtStartOfLoad - loader.timestamp;
		        // Example: start 10,000,000, timestamp 9,000,000 gives age 1,000,000, which passes
		        // a one-day limit; a timestamp after the start makes the age negative, which also
		        // counts as stale.
		        if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
		          // Do not want this result so do not set loadedPlaylist but do set status
              setStatus(PlaylistStatus.STALE);
		          
		        } else {
          	  loadedPlaylist = loader.getPlaylist(this);
          	  setStatus(PlaylistStatus.FRESH);
          	  AudioService.onPlaylistLoaded(loadedPlaylist);
		        }
          }
		  } catch (FileNotFoundException e) {
        // FileNotFoundException extends IOException, so it must be caught first to get NOT_FOUND
        // rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);

		  } catch (IOException e) {

		    e.printStackTrace();

    		setStatus(PlaylistStatus.ERROR_LOADING);
    		
		  }
		}
		return loadedPlaylist;
	}

  private void setStatus(PlaylistStatus status) {
    // Keeps the field, used in broadcasts, and the stored preference, used by getStatus, in step.
    this.status = status;
    saveStatus(PREF_STATUS, status);

  }
  
  private void saveStatus(String keyName, PlaylistStatus status) {
    
    SharedPreferences settings = getSharedPreferences(
      PLAYLIST_MANAGER_PREFS,
      Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(keyName, status.name());
        // commit writes synchronously, so a getStatus call made after setStatus returns already
        // sees the new value.
        editor.commit();
      }
    }
  }
  
  @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
        String action = intent.getAction();
        // onStartCommand runs on the main thread even while the worker is busy, so cancellation
        // takes effect at once instead of waiting in the queue; the intent is still passed to
        // super and reaches onHandleIntent, which ignores it.
        if (ACTION_CANCEL.equals(action)) {
          cancelled = true;
          if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          }
          if (expander != null) {
            expander.cancel();
          }
          // Stopping the service leads to onDestroy, which cancels a running loader or expander
          // once more.
          stopSelf();
        }
      }
      return super.onStartCommand(intent, flags, startId);
    }
  
  
  // Broadcaster methods
  private void broadcastPlaylistSaved(String fileName) {
    Intent broadcast;
    broadcast = new Intent();
    broadcast.setAction(ACTION_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, fileName);
    broadcaster.sendBroadcast(broadcast);
  }

  /**
   * The playlistName argument is sent under EXTRA_PLAYLIST_ID, and callers pass playlist ids; null
   * arguments are left out of the broadcast.
   */
  private void broadcastError(String fileName, String playlistName) {
    Intent broadcast = new Intent();
    broadcast.setAction(ACTION_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      broadcast.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistName != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistName);
    }
    broadcaster.sendBroadcast(broadcast);
  }

}
