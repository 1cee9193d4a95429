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
 * An IntentService (a worker thread) which manages loading, expanding and saving playlists.
 * <p/>
 * The following actions are supported:
 * <p/>
 * LOAD - Loads a playlist from a file
 * <li>FILENAME - The name of the playlist file to load</li>
 * <li>MAX_AGE_MILLISECS - Ignore any file older than this (no limit if 0 or less)</li>
 * <p/>
 * EXPAND - Expands the shared playlist from string-array resources
 * <li>FILES_RES_ID - ID of array of files for tracks</li>
 * <li>TITLES_RES_ID - ID of array of titles for tracks</li>
 * <li>DESCRIPTIONS_RES_ID - ID of array of descriptions for tracks</li>
 * <li>TRACK_TYPES_RES_ID - ID of array of track types for tracks</li>
 * <li>FILENAME and SAVE_AFTER_EXPANDING - Optionally save the expanded playlist to this file</li>
 * <p/>
 * SAVE - Saves the current playlist to a file
 * <li>FILENAME - The name of the playlist file to save</li>
 * <p/>
 * CANCEL - Cancel any previous LOAD or EXPAND action
 * <p/>
 * In response, one of the following broadcast intents will be broadcast:
 * <ul>
 * <li>PLAYLIST_LOADED - The playlist was loaded, with FILENAME and PLAYLIST_ID</li>
 * <li>PLAYLIST_NOT_LOADED - The playlist was not loaded, with STATUS and FILENAME</li>
 * <li>PLAYLIST_EXPANDED - The playlist was expanded, with PLAYLIST_ID</li>
 * <li>PLAYLIST_SAVED - The playlist was saved, with FILENAME</li>
 * <li>ERROR - An action failed or was cancelled</li>
 * <ul>
 * <li>STATUS - The PlaylistStatus enum value telling what happened</li>
 * <li>FILENAME - The file name, if any</li>
 * <li>PLAYLIST_ID - The ID of the playlist, if any</li>
 * </ul>
 * </li>
 * </ul>
 */
public class Audio602905_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate, so no broadcast can be sent before the service has been created. Broadcasts
	 * stay inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
	private static final String PREF_NAME = "net.mivorio.dev528355.app520497.Audio602905.PlaylistManager";
	static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio602905.PlaylistManager.action.LOAD";
	static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio602905.PlaylistManager.action.EXPAND";
	static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio602905.PlaylistManager.action.SAVE";
	static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev528355.app520497.Audio602905.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev528355.app520497.Audio602905.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev528355.app520497.Audio602905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev528355.app520497.Audio602905.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
	static final String BROADCAST_ERROR = "net.mivorio.dev528355.app520497.Audio602905.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. It applies only when a LOAD intent
	 * carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAUT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio602905.PlaylistManager.action.CANCEL";
	/**
	 * Written in onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so it must be volatile. Only true is ever assigned, so every later LOAD or EXPAND
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Every change goes through setStatus, which also stores it in preferences. Other components
	 * read it with readStatus and need no reference to the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives this service instance. A successful load or expand replaces it.
     */
    private static Playlist sharedPlaylist;

    /**
	 * Creates the service with the name of its worker thread.
	 */
	public Audio602905_PlaylistManager()
	{
		super("Audio602905_PlaylistManager");
	}


	/**
	 * Builds an intent to load a new Playlist from a file, with no age limit
	 *
	 * @param context Context for launching intent
	 * @param filename File to load playlist from
	 * @return The start intent
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio602905_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 means no age limit. Without this extra the one-day default would apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Matches the ACTION_ and BROADCAST_ names only. The EXTRA_ names use a shorter prefix and do
	 * not start with this one.
	 */
	public static String getActionPrefix()
	{
		return "net.mivorio.dev528355.app520497.Audio602905.PlaylistManager.";
	}


	/**
	 * Load a playlist from a file
	 * @param maxAgeMillis Maximum allowed age of input file (no limit if 0 or less)
	 * @param filename The name of the file from which to load the playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Sampled before opening, so the time spent opening does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
                // A cancelled load leaves the status unchanged; a failed one sets ERROR_LOADING
                if (!loader.isCancelled() && !loader.hasFailed())
                {
    				long ageMillis = now - loader.timestamp;
	    			// A negative age (file dated in the future) counts as stale unless there is no
	    			// limit. Example: with the default limit, a file 2 hours old gives 7,200,000
	    			// <= 86,400,000, so it is fresh.
	    			if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)))
					{
                        p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
					} else
					{
						setStatus(PlaylistStatus.STALE);
					}
                } else if (!loader.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
			} catch (FileNotFoundException ex)
			{
				// This catch must stay before the IOException catch. FileNotFoundException is a
				// subclass, so in the other order it would be unreachable and fail to compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		// Null for missing, stale, failed, cancelled or unreadable files. The caller tells these
		// apart by status.
		return p;
    }


	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Reads the playlist status stored for this service 
	 * @param context Context used to read the stored status
	 * @return The value stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		// With no stored value the result is UNKNOWN.
		if ((prefs != null) && prefs.contains(PREF_STATUS))
		{
			String prefValue = prefs.getString(PREF_STATUS, status.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefValue);
        }
		return status;
    }


	/**
	 * Broadcasts a playlist saved intent
	 *
	 * @param filename The name of the file the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts an error intent
	 * 
	 * @param filename The name of the file from which to load the playlist
	 * @param playlistId ID of the playlist being expanded
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers must call setStatus before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Store preference for PlaylistManager
	 * @param prefName Name of preference
	 * @param prefValue Value of preference
	 */
	private void storePreference(String prefName, PlaylistStatus prefValue)
	{
		SharedPreferences prefs = getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor eb = prefs.edit();
			if (eb != null)
			{
                eb.putString(prefName, prefValue.name());
				// commit writes synchronously, so a readStatus right after this sees the new
				// value.
				eb.commit();
			}
		}
	}

	static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * Saves an expanded playlist to a file
     *
     * @param p The playlist to save
     * @param filename The name of the file in which to save the playlist
     */
    private void savePlaylist(Playlist p, String filename)
    {
        // A null playlist or a null or empty name stores ERROR_SAVING and broadcasts an error
        // instead of saving.
        if ((p == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader, so onDestroy and CANCEL now act on this save.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null)
            {
                return;
            } else
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex)
                {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    /**
     * Update PlaylistManager status
     * 
     * @param newStatus The new status to update
     */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		storePreference(PREF_STATUS, newStatus);
	}


	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}


	/**
	 * Is a playlist being expanded
	 * @param context Context used to read the stored status
	 * @return true if a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * Is a playlist being loaded or expanded
	 * @param context Context used to read the stored status
	 * @return true if a playlist is being loaded or expanded
	 */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    /**
	 * Is a playlist being saved or expanded
	 * @param context Context used to read the stored status
	 * @return true if a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
	    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Called when the service is destroyed
	 */
	@Override
	public void onDestroy()
	{
		// A save under SAVING status is left to run on destroy. Only other loads and saves are
		// marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
        	expander.cancel();
        }
        super.onDestroy();
	}


	/**
	 * Handles an intent on the worker thread
	 * @param intent The intent used to start the service
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Null intents are ignored.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Stored before the filename is checked, so isLoadingOrExpanding reports true for
				// the whole action.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAUT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else
				{
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load never
					// broadcasts PLAYLIST_LOADED even if a playlist was read.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
                    } else if (p != null)
					{
						broadcastPlaylistLoaded(p, filename);
                    } else
					{
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist shared = getSharedPlaylist();
				if (shared == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else
				{
	                // Captured before expansion because broadcastPlaylistExpanded replaces the
	                // shared playlist.
	                String playlistId = shared.id;

	                // A missing ID defaults to 0. getStringArray throws
	                // Resources.NotFoundException for 0.
	                int filesResId = intent.getIntExtra(Audio602905_PlaylistManager.EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(Audio602905_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
	                int descsResId = intent.getIntExtra(Audio602905_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(Audio602905_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
		            String filename = intent.getStringExtra(Audio602905_PlaylistManager.EXTRA_FILENAME);
	                // A null filename passes this test. savePlaylist then reports ERROR_SAVING.
	                boolean saveAsWell = !"".equals(filename)
		                && intent.getBooleanExtra(Audio602905_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist p;
					Resources resources;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, shared.id);
						return;
	                } else if ((resources = getResources()) != null)
					{
	                    expander = new Playlist.PlaylistExpander(shared.id, shared.name);
						if (expander != null)
						{
	                        String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descs = resources.getStringArray(descsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies the playback settings so the expanded playlist keeps them.
							expander.shuffleMode = shared.shuffleMode;
							expander.autoPlay = shared.autoPlay;
							expander.repeatMode = shared.repeatMode;
	                        expander.currentTrack = shared.currentTrack;
							p = expander.expand(files, titles, descs, trackTypes).build();
	                    } else
						{
							p = null;
						}
					} else
					{
						p = null;
	                }
					// Cancellation wins over a built playlist.
					if ((expander != null) && expander.isCancelled())
	            {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
	                    // Runs before broadcastPlaylistExpanded replaces the shared playlist, and
	                    // receives the expanded playlist.
	                    AudioService.onPlaylistExpanded(p);
						broadcastPlaylistExpanded(p);
	                    if (saveAsWell)
	                    {
	                        // Runs only after EXPANDED is broadcast. The status then moves to
	                        // SAVING and ends as SAVED or ERROR_SAVING.
	                        savePlaylist(p, filename);
	                    }
	                } else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
            } else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist p = getSharedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action))
			{
	            /*
                  * Do nothing as a stop intent was sent. The stop intent is
                  * received and onStartCommand is called where the action is
                  * handled.
                  */
			}
		}
    }


	private void broadcastPlaylistLoaded(Playlist p, String filename)
	{
		if (p != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, so receivers that call getSharedPlaylist get the new
            // playlist.
            setSharedPlaylist(p);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(intent);
		}
	}


	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	private void broadcastPlaylistExpanded(Playlist p)
	{
		if (p != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setSharedPlaylist(p);
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Called when the service is being started
	 * 
	 * @param intent The intent used to start the service
	 * @param flags Flags for the intent
	 * @param startId ID used to start this service
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued. This lets CANCEL reach a load or
		// expand that is already running on the worker thread.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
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
			stopSelf();
		}
		// Passing CANCEL on queues it as well. onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
