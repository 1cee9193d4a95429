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
 * An {@link android.app.IntentService} subclass for loading, expanding and saving
 * playlists on a worker thread.
 */
public class Audio604229_PlaylistManager extends IntentService
{
	/**
	 * Status is persisted as the enum constant's name, so renaming a PlaylistStatus constant makes
	 * stored values unreadable by readStatus.
	 */
	private static final  String PREFS_GROUP = "net.mivorio.dev528355.app520497.Audio604229.PlaylistManager";
	private static final  String PREFS_STATUS = "STATUS";


	private static final  String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio604229.PlaylistManager.";

	public static final  String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	public static final  String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	public static final  String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	public static final  String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
			
	public static final String BROADCAST_PREFIX =  ACTION_PREFIX + "broadcast.";
	
	public static final  String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final  String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final  String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final  String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final  String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";

	// Defaults / extra names
	public static final  String EXTRA_FILENAME =
			"net.mivorio.dev528355.app520497" + ".PlaylistManager.extra.FILENAME";
	public static final  String EXTRA_MAX_AGE_MILLISECS =
			"net.mivorio.dev528355.app520497" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
			
	public static final  String EXTRA_FILES_RES_ID =
			"net.mivorio.dev528355.app520497" + ".PlaylistManager.extra.FILES_RES_ID";
	public static final  String EXTRA_TITLES_RES_ID =
			"net.mivorio.dev528355.app520497" + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final  String EXTRA_DESCRIPTIONS_RES_ID =
			"net.mivorio.dev528355.app520497" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final  String EXTRA_TRACK_TYPES_RES_ID =
			"net.mivorio.dev528355.app520497" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final  String EXTRA_SAVE_AFTER_EXPANDING =
			"net.mivorio.dev528355.app520497" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
			
	public static final  String EXTRA_STATUS =
			"net.mivorio.dev528355.app520497" + ".PlaylistManager.extra.STATUS";
	public static final  String EXTRA_PLAYLIST_ID =
			"net.mivorio.dev528355.app520497" + ".PlaylistManager.extra.PLAYLIST_ID";

	public static String getActionPrefix()
    {
	    return ACTION_PREFIX;
    }
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getLoadedPlaylist. The service assigns it only just before a loaded or expanded broadcast.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * A max age of 0 accepts a file of any age. Without this extra, onHandleIntent falls back to
	 * 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent inte = new Intent(ACTION_LOAD, null, context,
				Audio604229_PlaylistManager.class);
		inte.putExtra(EXTRA_FILENAME, filename);
		inte.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return inte;
	}

	public Audio604229_PlaylistManager() {
		super("Audio604229_PlaylistManager");
	}

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These are set on the worker thread but cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile boolean cancelRequested;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Read the status from the preferences. */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;

		prefs = ctx.getSharedPreferences(PREFS_GROUP,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREFS_STATUS))
			{
				// valueOf throws IllegalArgumentException if the stored name is not a current
				// constant.
				stat = PlaylistStatus.valueOf(prefs.getString(
						PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return stat;
	}

	/** Write a preference. */
	private void writePref(String key, PlaylistStatus value)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = getSharedPreferences(PREFS_GROUP,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit() writes synchronously, so a readStatus call from another component
				// afterwards sees this value. Blocking here is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	/** Set (persist) the current status. */
	private void setStatus(PlaylistStatus stat)
	{
		status = stat;
		writePref(PREFS_STATUS, stat);
	}

	/**
	 * Loads the playlist from the given file. Returns null if the file could not be
	 * found or read, or if it is older than {@code maxAgeMillis} (when that is positive).
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist newPlaylist = null;

		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null)
		{
			try
			{
				// Taken before reading, so time spent reading does not count toward the file's
				// age. For example, with the 86,400,000 ms default, a file modified 25 hours ago
				// gives an age of 90,000,000 and is STALE. A modification time in the future gives
				// a negative age and is also STALE.
				long now = System.currentTimeMillis();

				fileTask.load(this, fileName);
				if (!fileTask.isCancelled() && !fileTask.hasFailed())
				{
					long fileAge = now - fileTask.timestamp;

					// A max age of zero or less accepts a file of any age
					if (maxAgeMillis > 0)
					{
						if (fileAge < 0 || fileAge > maxAgeMillis)
						{
							// Stale file
							setStatus(PlaylistStatus.STALE);
							return newPlaylist;
						}
					}
					// Loaded: return it
					newPlaylist = fileTask.getPlaylist(this);
					// FRESH is persisted before AudioService is told about the new playlist.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				}
				else if (fileTask.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Return the currently loaded playlist
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Set the loaded playlist
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty file name, ends in ERROR_SAVING and an error broadcast
	 * instead of a save.
	 */
	private void savePlaylist(Playlist playlist,String fileName)
	{
		// Check if have both a playlist and a file to save to
		if (playlist !=null && fileName != null && ! "".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask == null)
			{
				return;
			}
			try
			{
				fileTask.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Something went wrong if we reach this statement...
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	

	/**
	 * These read the persisted status rather than the field, so they work from other components
	 * even when the service is not running. They report the last status written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus stat = readStatus(ctx);

		return (stat == PlaylistStatus.LOADING
				|| stat == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus stat = readStatus(ctx);

		return (stat == PlaylistStatus.SAVING
				|| stat == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus stat = readStatus(ctx);

		return (stat == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onDestroy()
	{
		// Make sure that the thread is stopped when we go down
		// Don't cancel the save action... this needs to complete (if started)
		if (status != PlaylistStatus.SAVING
				&& (fileTask != null && (fileTask.isPending() || fileTask.isRunning())))
		{
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null
				&& (expandTask.isPending() || expandTask.isRunning()))
		{
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to
	 *            {@link Context#startService(Intent)}.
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
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms (24 hours). This fits in an int before it is
				// widened to long.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (fileName == null  || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);

					// Cancellation takes precedence over the result. A playlist read just before
					// the cancel is neither broadcast nor stored in loadedPlaylist.
					if (cancelRequested || fileTask != null && fileTask.isCancelled()
							|| expandTask != null && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (newPlaylist != null)
					{
						// Broadcast that a playlist was loaded.
						broadcastPlaylistLoaded(newPlaylist, fileName);
					}
					else
					{
						// Broadcast that the playlist was not loaded.
						broadcastPlaylistNotLoaded(fileName);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{

				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist == null)
				{
					// This will not work...
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// All four resource ids must be supplied. 0 is never a valid resource id, so
				// getStringArray would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent
						.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing file name is null, not "", so with the flag set it still reaches
				// savePlaylist. That call then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
		
				String[] options;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;

				Playlist newPlaylist = null;

				// Check if the request was cancelled
				if (cancelRequested)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					Resources resources = getResources();

					// Check if there is anything to do
					if (resources != null)
					{

						// Create an expander
						expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expandTask != null)
						{

							// Get the options, titles and descriptions from resources
							options = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes =  resources.getStringArray(trackTypesResId);

							// Set the playlist options on the expander
							expandTask.artist=playlist.artist;
							expandTask.imageUrl=playlist.imageUrl;
							expandTask.album=playlist.album;
							expandTask.genre=playlist.genre;
							newPlaylist = expandTask.expand(
									options, titles, descriptions,trackTypes).build();

						}
					}
				}

				// Check if the request was cancelled
				if (expandTask != null && expandTask != null && expandTask
								.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;			
				}

				if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					// Notify about the newly expanded playlist.
					broadcastPlaylistExpanded(newPlaylist);
					if (saveAfterExpanding)
					{
						savePlaylist(newPlaylist, fileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is set before savePlaylist so that an onDestroy during the save does not
				// cancel it.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist,fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do...
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Check if the request to cancel
		if (intent != null )
		{
			// Cancel is handled here on the main thread. Intents reach onHandleIntent one at a
			// time, so a queued cancel would otherwise arrive only after the running load or
			// expand had finished.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelRequested = true;
				if (fileTask != null)
				{
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null )
				{
					expandTask.cancel();
				}
				// stopSelf() leads to onDestroy, which also cancels any running task. The intent
				// is still passed to super, so it is queued and reaches onHandleIntent, where it
				// does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		Intent broadcastintent = new Intent();
		broadcastintent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending, so receivers calling getLoadedPlaylist see the new playlist.
		loadedPlaylist = playlist;
        broadcastintent.putExtra(EXTRA_FILENAME, filename);
        broadcastintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastintent);
	}
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent broadcastintent = new Intent();
		broadcastintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell apart the cases behind a null result, such as
		// NOT_FOUND, STALE or ERROR_LOADING.
		broadcastintent.putExtra(EXTRA_STATUS, status.name());
        broadcastintent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastintent);		
	}
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		Intent broadcastintent = new Intent();
		broadcastintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		broadcastintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastintent);
	}
	private void broadcastError(String filename, String id)
	{
		Intent broadcastintent = new Intent();
		broadcastintent.setAction(BROADCAST_ERROR);
		broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
		// File name and id are added only when known. Receivers must allow for either extra being
		// absent.
		broadcastintent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
	        broadcastintent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
	        broadcastintent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
        broadcastManager.sendBroadcast(broadcastintent);
	}
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastintent = new Intent();
		broadcastintent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastintent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastintent);
	}
}
