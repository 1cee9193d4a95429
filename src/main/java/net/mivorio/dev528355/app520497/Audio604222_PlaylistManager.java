/*
 * A background IntentService that loads a playlist from a file, expands a loaded playlist from
 * string-array resources, and saves a playlist, chosen by the action of each incoming intent, and
 * reports each outcome as a local broadcast. onHandleIntent handles intents one at a time on the
 * worker thread, while onStartCommand sees every intent first on the main thread so a cancel can
 * flag the loader or expander that is running. The last loaded or expanded playlist sits in a
 * static field that expand and save read, so an expand needs an earlier successful load. Each
 * status change is also stored in shared preferences, where other components read it through
 * readStatus.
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

public class Audio604222_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance; only the loaded and expanded broadcast
	 * helpers and setCurrentPlaylist write it.
	 */
	private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread; each holds the latest one made, and
	 * savePlaylist also replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel intent and never reset on this instance, so load or expand intents
	 * still queued behind the cancel are reported as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status; setStatus also persists it for readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio604222_PlaylistManager()
    {
        super("Audio604222_PlaylistManager");
    }


	@Override
	public void onCreate()
	{
		super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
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
				{
					String filename 		= intent.getStringExtra(EXTRA_FILENAME);
					// Defaults to one day (86400000 ms) when the extra is absent; createLoadIntent
					// passes 0, which turns off the age check in loadPlaylist.
					long   max_age_millis 	= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

					if (filename != null && !"".equals(filename))
					{
						Playlist playlist = loadPlaylist(filename, max_age_millis);

						// Cancellation is checked after loading returns, so a cancelled load
						// reports CANCELLED_LOADING through ACTION_ERROR even if a playlist came
						// back.
						if (this.cancelled ||
							(this.loader != null && this.loader.isCancelled()) ||
							(this.expander != null && this.expander.isCancelled()))
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
						else if (playlist != null)
							broadcastPlaylistLoaded(playlist, filename);
						else
						{
							// Reached without a cancel when loadPlaylist returned null; the status
							// it left, such as STALE or NOT_FOUND, goes out as its name.
							Intent bi = new Intent();
							bi.setAction(ACTION_PLAYLIST_NOT_LOADED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							bi.putExtra(EXTRA_STATUS, this.status.name());
							bi.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(bi);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
	        {
				setStatus(PlaylistStatus.EXPANDING);
				// One read of the static field, so the whole expand works on the same playlist.
				Playlist playlist = currentPlaylist;

				if (playlist != null)
				{	
					String playlistId = playlist.id;
					
					// Each id must name a string array, since getStringArray throws
					// Resources.NotFoundException for an id it cannot resolve, including the
					// default 0.
					int  files_id        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int  titles_id       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int  descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int  track_types_id  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					boolean saveAfterExpanding = false;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// The save flag is read only for a non-empty filename; savePlaylist still
					// rejects a null or empty name with ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Expand list of filenames to playlist
					Playlist expandedPlaylist = null;
					
					// A cancel that arrived before expansion began ends the request here with
					// CANCELLED_EXPANDING.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						
						if (res != null)
						{
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (this.expander != null)
							{
								String[] filenames = res.getStringArray(files_id);
								String[] titles = res.getStringArray(titles_id);
								String[] descriptions = res.getStringArray(descriptions_id);
								String[] track_types = res.getStringArray(track_types_id);

                                // Carries the location fields and extras of the loaded playlist
                                // over to the expanded one.
                                this.expander.sourceUrl = playlist.sourceUrl;
                                this.expander.baseDirectory = playlist.baseDirectory;
                                this.expander.sourceDirectory = playlist.sourceDirectory;
								this.expander.extras = playlist.extras;

								// The four arrays are handed to the expander together, and build
								// produces the new playlist from them.
								expandedPlaylist = this.expander.expand(filenames, titles, descriptions, track_types).build();
							}
						}
					}
					
					// A cancel during expansion wins over any result, so a half-built playlist is
					// never announced.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told of the expanded copy before
						// broadcastPlaylistExpanded puts it in currentPlaylist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                            broadcastPlaylistExpanded(expandedPlaylist);

						// Saving after the broadcast means listeners get EXPANDED before the
						// status moves to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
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
			
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; with no playlist, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
	        }
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand()
			}
        }
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// while the worker is still busy. The intent still goes to super and later reaches
			// onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;

				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy()
	{
		// A loader that is saving is not marked cancelled here, while a pending or running
		// expander always is.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();

		super.onDestroy();
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
		
		
	/**
	 * Action strings share the getActionPrefix prefix.
	 */
	public final static String ACTION_LOAD   			= "net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.action.LOAD";
	public final static String ACTION_SAVE   			= "net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.action.SAVE";
	public final static String ACTION_EXPAND 			= "net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.action.EXPAND";
	public final static String ACTION_CANCEL 			= "net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.action.CANCEL";

	public final static String ACTION_PLAYLIST_LOADED	 		= "net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String ACTION_PLAYLIST_NOT_LOADED		= "net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String ACTION_PLAYLIST_EXPANDED 		= "net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String ACTION_PLAYLIST_SAVED 			= "net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String ACTION_ERROR 					= "net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a prefix without the Audio604222 segment, so getActionPrefix matches actions
	 * and broadcasts but not these keys.
	 */
	public final static String EXTRA_FILENAME         	   	= 	  "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS 		= 	  "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public final static String EXTRA_STATUS 				= 	  "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID 			= 	  "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID 	= 	  "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_FILES_RES_ID 		 	= 	  "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID 		 	= 	  "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID 	= 	  "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING 	= 	  "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Name of the preferences file; PREFERENCE_STATUS in it holds the name of a PlaylistStatus
	 * constant.
	 */
	public final static String PREFERENCES_KEY 				= "net.mivorio.dev528355.app520497.Audio604222.PlaylistManager";
	public final static String PREFERENCE_STATUS			= "STATUS";
	
	
	public static String getActionPrefix()
	{
		return "net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.";
	}

	
    /**
     * Max age 0 makes loadPlaylist accept the saved playlist whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
	{		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604222_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	

	/**
	 * Reads the stored status, which only the next setStatus overwrites, so a LOADING value stays
	 * until a later request changes it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
			
			
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
			
			
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
			
			
	/**
	 * The field is set before the write, so a broadcast sent after this call carries the new
	 * status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;	
		saveStatus(PREFERENCE_STATUS, status);
	}
	
	
	/**
	 * UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the stored string
	 * is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;	
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);

		if (preferences != null && preferences.contains(PREFERENCE_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}
	

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus elsewhere sees the value once
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Filename and playlist id are attached only when non-null; the status name is always sent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent bi = new Intent();
		bi.setAction(ACTION_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
		    bi.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
		    bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(bi);
	}

	
	private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent bi = new Intent();
        bi.setAction(ACTION_PLAYLIST_EXPANDED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers calling getCurrentPlaylist already get the new
        // playlist.
        currentPlaylist = playlist;
        bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcaster.sendBroadcast(bi);
    }


    private void broadcastPlaylistSaved(String filename)
    {
        Intent bi = new Intent();
        bi.setAction(ACTION_PLAYLIST_SAVED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(bi);
    }


    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        Intent bi = new Intent();
        bi.setAction(ACTION_PLAYLIST_LOADED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // Same ordering as for expansion: the static field changes before receivers are told.
        currentPlaylist = playlist;
        bi.putExtra(EXTRA_FILENAME, filename);
        bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcaster.sendBroadcast(bi);
    }


	/**
	 * Returns the playlist only when it loaded, was not cancelled and passed the age check;
	 * otherwise null with the status set, except a cancelled load that did not fail, which leaves
	 * the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millis)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null)
		{
			try
			{
                // Taken before loading, so load time does not count toward the age.
                long now = System.currentTimeMillis();

				this.loader.load(this, filename);
				
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
                    // Example: max age 86400000 and a timestamp 90000000 ms before now give age
                    // 90000000, over the limit, so the status becomes STALE and null is returned.
                    long age = now - this.loader.timestamp;

                    // A positive maximum age rejects playlists older than it (or timestamped in the future)
                    if (max_age_millis > 0 && (age < 0 || age > max_age_millis))
						setStatus(PlaylistStatus.STALE);
					else
					{
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before broadcastPlaylistLoaded stores
                        // it in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (this.loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
            }
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it.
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
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a loader wrapping the playlist, so a cancel during a save
			// sets the state of this saving loader.
			this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader != null)
			{
				try
				{
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
                }
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Names the screen calls these helpers by.
	static String getPrefix() { return getActionPrefix(); }
}
