/*
 * Runs playlist load, expand and save commands one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every intent passes through onStartCommand on
 * the main thread first, so a cancel command can flag the running loader or expander while
 * onHandleIntent is still busy with an earlier intent. Each step records a PlaylistStatus both in
 * a volatile field and in shared preferences, and the static helpers read the preferences copy.
 * The playlist from the last successful load or expand is kept in a static field, and later expand
 * and save commands act on that playlist.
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

public class Audio604162_PlaylistManager extends IntentService
{

    private static final String ACTION_PREFIX							= "net.mivorio.dev528355.app520497.Audio604162.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_PREFS_PREFIX			= "net.mivorio.dev528355.app520497.Audio604162.PlaylistManager";

	public static final String ACTION_PREFIX_BROADCAST					= ACTION_PREFIX + "broadcast.";
	private static final String ACTION_PREFIX_COMMAND					= ACTION_PREFIX + "action.";
	
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). A load intent without a max-age
	 * extra uses this value.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 24L*60L*60L*1000L;

	public static final String INTENT_EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.extra.";
	
    // Command intents handled by this service
    public static final String ACTION_LOAD 								= ACTION_PREFIX_COMMAND + "LOAD";
    public static final String ACTION_EXPAND							= ACTION_PREFIX_COMMAND + "EXPAND";
    public static final String ACTION_SAVE								= ACTION_PREFIX_COMMAND + "SAVE";
    public static final String ACTION_CANCEL							= ACTION_PREFIX_COMMAND + "CANCEL";
    

    private static final String EXTRA_FILENAME 							= INTENT_EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID 						= INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID 						= INTENT_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID 					= INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID 				= INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID 				= INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING				= INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLIS					= INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String PREF_STATUS 							= "STATUS";
    
    // Broadcast intents sent by this service
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED			= ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED		= ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED		= ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED			= ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR					= ACTION_PREFIX_BROADCAST + "ERROR";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;	
	/**
	 * The load path and savePlaylist both replace this field, so during a save it holds the saver
	 * rather than a loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a cancel command and polled by the worker thread between steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and stays reachable through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;
	
	public Audio604162_PlaylistManager()
	{
		super("Audio604162_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here because onCreate runs before any intent reaches onHandleIntent, and every
		// broadcast goes through this instance.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	
	/**
	 * onStartCommand is called each time this Service receives an intent. Processing the intent is
	 * deferred, and performed instead in onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Decide if this is a cancel command intent
			final String action = intent.getAction();
			// A cancel has to act here rather than in the queue. A queued cancel intent would only
			// be handled after the running load or expand had already finished.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy. The cancel intent is still passed on
				// below, and onHandleIntent ignores it.
				stopSelf();
			}
		}
		// Send all intents to onHandleIntent()
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Cancel any running load, unless currently saving
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			// Skipped while SAVING, because the loader field then holds the save started in
			// savePlaylist, and flagging it would cancel the write.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			// if currently expanding, stop doing so
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, so a load, an expand and a save never overlap. Each branch
	 * sets its in-progress status first, then ends with one success broadcast or one error
	 * broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// getLoadIntent passes 0 here, which turns off the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);
				// Make sure we've been given a filename to work with 
				final boolean validFilename = ((filename != null) && !"".equals(filename));
				boolean loadOK = validFilename;
				Playlist playlist = null;
				if (loadOK)
				{
					playlist = loadPlaylist(filename, maxAge);
					// Catches a cancel command that arrived while loadPlaylist was blocked in the
					// loader.
					loadOK = !cancelled; 
				}
				if (loadOK)
				{
					// The expander may be left over from an earlier expand command. If it was
					// cancelled, this load is reported as cancelled too.
					loadOK = (((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())));
				}
				if (loadOK)
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							// Let the caller know the playlist has loaded
		        			final Intent broadcast = new Intent();
		        			broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
		        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        			// Update current playlist
		        			currentPlaylist = playlist;
		                	// Filename and playlist id let receivers match this broadcast to the
		                	// request they sent.
		                	broadcast.putExtra(EXTRA_FILENAME, filename);
		                	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        			broadcaster.sendBroadcast(broadcast);
	    				}
					}
					else
					{
						// Error: couldn't load playlist
            			final Intent broadcast = new Intent();
            			broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			// Here status holds what loadPlaylist set: STALE, NOT_FOUND or
            			// ERROR_LOADING. It stays LOADING if the header read reported a cancel.
            			broadcast.putExtra(EXTRA_STATUS, status.name());
            			broadcast.putExtra(EXTRA_FILENAME, filename);
    		        	broadcaster.sendBroadcast(broadcast);
					}
				}
				else if (validFilename)
				{
					// User / calling app cancelled the load
           			setStatus(PlaylistStatus.CANCELLED_LOADING);
					// broadcastError copies the status field into the intent, so setStatus has to
					// come before it.
					broadcastError(filename, null);
				}
				else
				{
					// Error: no filename given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the rest of this run uses one playlist even if the
				// static field changes.
				Playlist curPlaylist = Audio604162_PlaylistManager.currentPlaylist;
				if (curPlaylist != null)
				{
					final String playlistId = curPlaylist.id;
					boolean expandOK = true;
					// A missing extra gives 0. getStringArray rejects 0 with
					// Resources.NotFoundException, which is not caught here.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. If the flag is true,
					// savePlaylist then rejects the null and broadcasts ERROR_SAVING after the
					// EXPANDED broadcast.
					final boolean saveAfterLoading = ((!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					// Load specified arrays from resources for expanding the current playlist					
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					Playlist newPlaylist = null;
					if (expandOK)
					{
						expandOK = !cancelled;
					}  
					if (expandOK)
					{
						expandOK = ((curPlaylist != null));
					}
					if (expandOK)
					{
						final Resources res = getResources();
						expandOK = (res != null);
						if (expandOK)
						{
							// Stored in the field before any work starts, so onStartCommand and
							// onDestroy can cancel it while expand runs.
							expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.name);
							expandOK = (expander != null);
							if (expandOK)
							{
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								// Copy properties from the current playlist, then create the expanded playlist
								final Playlist.PlaylistExpander curExpander = expander;
								curExpander.fs = curPlaylist.fs;
								curExpander.fe = curPlaylist.fe;
								curExpander.ts = curPlaylist.ts;
								curExpander.te = curPlaylist.te;
								newPlaylist = curExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					else
					{
						// Cancelled before expanding started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Returning here stops the later cancel check from sending a second error
						// broadcast.
						broadcastError(null, playlistId);
						return;
					}
							
					// Checked after expand returns. A cancel during expansion discards the built
					// playlist, even when newPlaylist is not null.
					if ((expander != null) && expander.isCancelled())
					{
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (newPlaylist != null)
						{
        					setStatus(PlaylistStatus.EXPANDED);
        					
        					// AudioService receives the expanded playlist, before currentPlaylist
        					// is replaced.
        					AudioService.onPlaylistExpanded(newPlaylist);
        					// Let the caller know the expanded playlist is ready for use
                			if (newPlaylist != null)
                			{
                    			final Intent broadcast = new Intent();
                    			broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    			// Update current playlist
                    			currentPlaylist = newPlaylist;
                            	broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    			broadcaster.sendBroadcast(broadcast);
                			}
							if (saveAfterLoading)
							{
								// Runs on the same worker thread before the next queued intent. On
								// success, PLAYLIST_SAVED follows the EXPANDED broadcast.
								savePlaylist(newPlaylist, filename);
							}
						}
						else
						{
							// Error: couldn't expand playlist
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// Error: no playlist loaded
   					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				Playlist curPlaylist = Audio604162_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing is loaded yet or the filename is missing, savePlaylist sets
				// ERROR_SAVING and broadcasts an error.
				savePlaylist(curPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
    /**
     * Returns a playlist only when the file loads and passes the age check. Otherwise it returns
     * null and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileNameOrId, long maxAgeMillis)
    {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		// A local flag, separate from the field of the same name. It is true when the loader
		// itself reports a cancel or a failure.
		boolean cancelled = false;
		if (loader != null)
		{
			try
			{
				// The clock is read before the load, so a slow load does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, fileNameOrId);
				cancelled = (loader.isCancelled() || loader.hasFailed());
				if (!cancelled)
				{
					long age = now - loader.timestamp;
					// Example: maxAge 86,400,000 with a timestamp 90,000,000 ms before now gives
					// age 90,000,000 > maxAge, so STALE and null. A timestamp later than now (age
					// < 0) is also stale. maxAge 0 skips the check.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent stores it as
						// current and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass and would otherwise be caught as a general I/O error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saveOK = ((playlist != null) && (filename != null) && (!"".equals(filename)));
		if (saveOK)
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the given playlist, which onDestroy then
			// leaves alone because status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			saveOK = (loader != null);
			if (saveOK)
			{
				try
				{
					loader.save(this, filename);
					// SAVED is stored before the broadcast, so a receiver that calls getStatus
					// sees the final value.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					saveOK = false;
				}
			}
		}
		if (!saveOK)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Tells local receivers that the playlist was saved to the given file
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}


	/**
	 * The status extra always carries the current status name. Filename and playlist id are added
	 * only when non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
	    	broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
	    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
    
    ////////////
    // Status management
    
	// Retrieves the status from preferences rather than from the in-memory field
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// default is UNKNOWN
		PlaylistStatus status = PlaylistStatus.UNKNOWN;  
		
		// Reads the shared preferences rather than an instance field, so callers outside the
		// service get the last status written by any instance.
		final SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_PREFIX, MODE_PRIVATE);
		if ((sp != null) && (sp.contains(PREF_STATUS)))
		{
			// setStatus writes name(), so valueOf receives one of those stored names.
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}	
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String keyName, PlaylistStatus status)
	{
		final SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS_PREFIX, MODE_PRIVATE);
		if (sp != null)
		{
			final SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString(keyName, status.name());
				// commit writes synchronously, so a getStatus call made right after setStatus
				// returns sees the new value.
				ed.commit();
			}
		}
	}
	
	/**
	 * Uses the stored status. Its answer can only change when the service calls setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}	

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}	

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	////////////////////////////////////////////////////////////////////////
	// Basic static accessors for other classes

	// Returns current playlist
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}	

	// Sets current playlist
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}	

	/**
	 * Receivers can use this prefix to recognize every broadcast and command action this service
	 * uses.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	// Creates an intent that loads the given playlist file regardless of its age
	static Intent getLoadIntent(Context context, String filename)
	{
		// An explicit intent, so only this service receives the load command.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio604162_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so the file loads
		// however old its timestamp is.
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}

}
