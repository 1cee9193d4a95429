package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev528355.app520497.Playlist.PlaylistExpander;
import net.mivorio.dev528355.app520497.Playlist.PlaylistLoader;
import net.mivorio.dev528355.app520497.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist, one queued intent at a time on
 * its worker thread. Each status change is written to shared preferences, so readStatus works
 * without a running instance.
 */
public class Audio604198_PlaylistManager extends IntentService
{
	// Static members ==================================================================
	
	// Manager-related actions
	static private final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio604198.PlaylistManager.";
	static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// Manager-related broadcasts (public)
	static public final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static public final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static public final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static public final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static public final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras use a prefix without the audio id
	static private final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.";

	// Manager-related extras (public)
	static public final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static public final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// Private extras
	static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Result status
	static public final String status_key = "STATUS";
	
	// Shared prefs
	static private final String SHARED_PREFS_FILENAME = "net.mivorio.dev528355.app520497.Audio604198.PlaylistManager";
	
	// Static members ==================================================================

	// Static methods ==================================================================
	
	/**
	 * Creates an {@link Intent} to start {@link Audio604198_PlaylistManager} and load
	 * a playlist,
	 * 
	 * @param context The {@link Context} used to create the {@link Intent}.
	 * @param filename The name of the playlist file.
	 * @return a new {@link Intent} that will load and parse the playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent ret = new Intent(Audio604198_PlaylistManager.ACTION_LOAD, null,
				context, Audio604198_PlaylistManager.class);
		ret.putExtra(Audio604198_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
		// accepted. Without this extra, onHandleIntent would default to one day.
		ret.putExtra(Audio604198_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

	/**
	 * 
	 * @return A common prefix for all playlist manager actions and broadcasts.
	 */
	static public String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Retrieves the current {@link Playlist}.
	 * 
	 * @return the current {@link Playlist}, or null if none has been set
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Reads the playlist manager's status from the shared preferences file.
	 * 
	 * @param context The {@link ContextWrapper} from which to read the shared preferences
	 * file.
	 * @return The {@link PlaylistStatus} of the {@link Audio604198_PlaylistManager}.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Stays UNKNOWN when the preferences hold no status yet. valueOf throws
		// IllegalArgumentException for a stored string that is no PlaylistStatus name, but
		// storeStatus only ever writes status.name().
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs = context.getSharedPreferences(
				SHARED_PREFS_FILENAME, MODE_PRIVATE);

		if (playlistPrefs != null)
		{
			if (playlistPrefs.contains(status_key))
			{
				ret = PlaylistStatus.valueOf(playlistPrefs.getString(status_key,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	/**
	 * Is the playlist manager expanding the current playlist?
	 * 
	 * @param context The {@link ContextWrapper} used to read the status.
	 * @return True, if the current status is {@link PlaylistStatus#EXPANDING};
	 * otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is the playlist manager either loading or expanding the current playlist?
	 * 
	 * @param context The {@link ContextWrapper} used to read the status.
	 * @return True, if the current status is {@link PlaylistStatus#LOADING} or
	 * {@link PlaylistStatus#EXPANDING}; otherwise false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is the playlist manager either saving or expanding the current playlist? 
	 * 
	 * @param context The {@link ContextWrapper} used to read the status.
	 * @return True, if the current status is {@link PlaylistStatus#SAVING} or
	 * {@link PlaylistStatus#EXPANDING}; otherwise false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	// Static methods ==================================================================

	// Private members =================================================================
	
	private static Playlist currentPlaylist;

	/**
	 * These fields are written by onStartCommand on the main thread while onHandleIntent runs on
	 * the worker thread. Volatile makes a cancel visible to the running step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistLoader playlistFile;
	private volatile PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcaster;
	
	// Private members =================================================================
	
	// Constructors ====================================================================
	
	public Audio604198_PlaylistManager()
	{
		super("Audio604198_PlaylistManager");
	}

	// Constructors ====================================================================
	
	// Private methods =================================================================
	
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist ret = null;

		// Kept in a field rather than a local so onStartCommand and onDestroy can mark a running
		// load as cancelled.
		playlistFile = new PlaylistLoader();

		if (playlistFile != null)
		{
			try
			{
				// Taken before loading, so age is measured from the start of the load rather than
				// its end.
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				// A cancelled load returns null and leaves the status at LOADING; onHandleIntent
				// then decides what to report. A failed one sets ERROR_LOADING.
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					// Nothing is returned when loading did not complete
					if (playlistFile.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// With maxAge 86400000 (one day), a timestamp 90000000 ms old is STALE. A
					// timestamp in the future gives a negative age and is also STALE, unless
					// maxAge <= 0.
					long age = now - playlistFile.timestamp;

					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						ret = playlistFile.getPlaylist(this);
						// The status is set to FRESH before AudioService hears of the playlist.
						setStatus(PlaylistStatus.FRESH);
							
						AudioService.onPlaylistLoaded(ret);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				Playlist playlist = null;

				// A null or empty filename ends in ERROR_LOADING. The error broadcast omits the
				// filename when it is null.
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation is checked whatever loadPlaylist returned. The expander field is
				// not cleared between intents, so one left cancelled by an earlier expand also
				// counts here.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander
								.isCancelled()))
				{				    
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null)
				{
					// Playlist could not be loaded

					Intent broadcastIntent = new Intent();
	
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
	
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
					// Here the status is NOT_FOUND, STALE or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcaster.sendBroadcast(broadcastIntent);
				}
				else
				{
					if (playlist != null)
					{
						// Store playlist in static variable;
						// only its id is broadcast
	
						Intent broadcastIntent = new Intent();
	
						broadcastIntent.setAction(PLAYLIST_LOADED);
	
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
						// The playlist is stored statically before the intent goes out, so
						// receivers can fetch it with getCurrentPlaylist; the intent carries only
						// its id.
						currentPlaylist = playlist;
	
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
	
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				
				if (playlist != null)
				{
					Playlist ret = null;
					// The id is kept so error broadcasts after expanding still name the source
					// playlist.
					String originalPlaylistId = playlist.id;
					// All four resource ids must be supplied. With the default 0, getStringArray
					// throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs a non-empty filename. A null filename passes this test, but
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!("".equals(filename))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							// Kept in a field so a CANCEL handled in onStartCommand can reach it
							// while tracks are added.
							playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
							
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expanded playlist keeps the source playlist's annotation,
								// info, creator and image.
								PlaylistExpander expander = playlistExpander;
								expander.annotation = playlist.annotation;
								expander.info = playlist.info;
								expander.creator = playlist.creator;
								expander.image = playlist.image;
								ret = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// Cancellation is tested before ret, so a cancelled build is reported as
					// CANCELLED_EXPANDING even when it produced a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (ret != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(ret);

						if (ret != null)
						{
							Intent broadcastIntent = new Intent();
	
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
	
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							// The expanded playlist replaces the current one before receivers are
							// told its id.
							currentPlaylist = ret;
	
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, ret.id);
	
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the expanded broadcast, and its status replaces
						// EXPANDED.
						if (saveAfterExpanding)
						{
							savePlaylist(ret, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING with an error
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Saves the current playlist to storage.
	 * 
	 * @param playlist The {@link Playlist} to save.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Every failure path (null playlist, null or empty filename, IOException) ends in
		// ERROR_SAVING plus an error broadcast carrying the filename.
		boolean success = false;
		
		if (playlist != null && filename != null && !("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any loader in the field. onDestroy leaves it alone while the status is
			// SAVING, so an ongoing write is not cancelled.
			playlistFile = new PlaylistLoader(playlist);
			
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					
					success = true;
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(PLAYLIST_SAVED);
					
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcaster.sendBroadcast(broadcastIntent);					
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Broadcasts the status, and optionally the filename and playlist id
	 * 
	 * @param filename the filename of the playlist being loaded, or null, if
	 * not required
	 * @param playlistId The playlist id of the expanded version of the current
	 * playlist, or null, if this isn't required.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// The status comes from the field, so callers must call setStatus first; every caller here
		// does.
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(ERROR);
		
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Writes the playlist manager status to shared preferences and/or
	 * other variables.
	 * 
	 * @param status the {@link PlaylistStatus} that the playlist manager
	 * is currently at.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first, so broadcasts on this thread carry the new status even if the
		// preference write fails.
		this.status = status;
		storeStatus(status_key, status);
	}
	
	/**
	 * Writes the playlist manager status to the shared preferences file.
	 * 
	 * @param key The key of the shared preference variable.
	 * @param status The current status.
	 */
	private void storeStatus(String key, PlaylistStatus status)
	{
        SharedPreferences playlistPrefs = getSharedPreferences(
        		SHARED_PREFS_FILENAME, MODE_PRIVATE);

        if (playlistPrefs != null)
        {
            SharedPreferences.Editor edit = playlistPrefs.edit();

            if (edit != null)
            {
                edit.putString(key, status.name());
                // commit writes synchronously, so readStatus called right after sees the new
                // value.
                edit.commit();
            }
        }		
	}
	
	/**
	 * Overrides the current playlist to a new {@link Playlist} value.
	 * 
	 * @param playlist The new playlist to switch to.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Replaces the shared playlist without changing the stored status.
		currentPlaylist = playlist;
	}
	
	// Private methods =================================================================
	
	// Lifecycle-related methods =======================================================
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast in this class goes through this instance, so it must exist before any
		// intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A running load is cancelled on destroy, but not while saving.
		if (status != PlaylistStatus.SAVING && playlistFile != null)
		{
			if (playlistFile.isPending() || playlistFile.isRunning())
			{
				playlistFile.state = LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    if (intent != null)
		{
			String action = intent.getAction();
			// CANCEL is acted on here because onStartCommand runs at once on the main thread,
			// while onHandleIntent would queue it behind the running step. The flag stays set for
			// the rest of this instance's life.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (playlistFile != null)
				{
					playlistFile.state = LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
	    
	    // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
	    // does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	// Lifecycle-related methods =======================================================
}
