/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * outcome through local broadcasts and persisting a status name in private SharedPreferences so
 * other components can poll it through readStatus and the is… helpers. LOAD reads a file with
 * Playlist.PlaylistLoader and rejects it as STALE if its timestamp is older than the requested
 * maximum age. EXPAND builds a new playlist from four string-array resources plus the metadata of
 * the static current playlist, optionally saving the result. SAVE writes the current playlist.
 * CANCEL is intercepted in onStartCommand on the main thread and flags the volatile fields the
 * worker checks; the static currentPlaylist is replaced by each successful load or expand
 * broadcast.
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

public class Audio604210_PlaylistManager extends IntentService
{
    /**
     * Mirrors the last value given to setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus             status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while
	 * onHandleIntent creates and uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader    loader;
	private volatile Playlist.PlaylistExpander  expander;
	/**
	 * Set by the CANCEL action and checked after a load finishes and before expansion work starts.
	 */
	private volatile boolean                    cancelled;
    private LocalBroadcastManager        broadcastManager;

    /**
     * Static, so the playlist outlives each service instance and is shared with any caller of
     * getCurrentPlaylist in the same process.
     */
    private static Playlist currentPlaylist;

	public Audio604210_PlaylistManager()
	{
		//The string param is only used for debug purposes.
		super("Audio604210_PlaylistManager");
	}
	
	/**
	 * Reads the persisted status, so it reflects the last state written by any instance even after
	 * the service has stopped; a missing STATUS key yields UNKNOWN, and valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences("net.mivorio.dev528355.app520497.Audio604210.PlaylistManager", Context.MODE_PRIVATE);
        if(sp != null && sp.contains("STATUS"))
        {
            String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

    static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    /**
     * An ageMs of zero or less disables the age check. Example: with ageMs 86400000 and a file
     * stamped 25 hours before timeNow, age is 90000000, which exceeds ageMs, so the status becomes
     * STALE and null is returned; a timestamp in the future gives a negative age and is also
     * treated as stale.
     */
    private Playlist loadPlaylist(String fileName, long ageMs)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before loading, so time spent reading the file is not added to the
                // computed age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, fileName);
                // If the loader reports cancellation, null is returned and the status is left as
                // the caller set it. A failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = timeNow - loader.timestamp;
                    if (ageMs > 0 && (age < 0 || age > ageMs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    else
                    {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // currentPlaylist is not set here; broadcastLoaded assigns it once the
                        // caller broadcasts the result.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.hasFailed())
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

        return result;
	}

    /**
     * The max-age extra is set to 0, which disables the staleness check, unlike the 24-hour
     * default onHandleIntent applies when the extra is absent.
     */
    static Intent buildLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604210.PlaylistManager.action.LOAD", null, context, Audio604210_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	
	static void setCurrentPlaylist(Playlist p) {currentPlaylist = p;}
		
	@Override
	public void onCreate()
	{
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
        // While SAVING, the loader is the one writing the playlist, so its state is left alone.
        if(status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isRunning() || loader.isPending())
                {
                    // Cancellation is signalled by writing the loader's state field directly
                    // rather than through a method call.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

		if (expander != null)
        {
            if(expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }

		super.onDestroy();
	}

    /**
     * The current status name is included so receivers can tell which failure occurred; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev528355.app520497.Audio604210.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String key, PlaylistStatus value)
    {
        // Uses the same preference file name as readStatus, which is what lets other components
        // see these writes.
        SharedPreferences sp = getSharedPreferences("net.mivorio.dev528355.app520497.Audio604210.PlaylistManager", Context.MODE_PRIVATE);
        if(sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus value)
    {
        // Callers set the status before broadcasting, so a receiver that calls readStatus sees a
        // state matching the broadcast it got.
        status = value;
        writeStatusPref("STATUS", status);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev528355.app520497.Audio604210.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

	private void savePlaylist(Playlist playlist, String filename)
	{
		// An absent or empty filename, or no playlist, fails at once with ERROR_SAVING without
		// creating a loader.
		if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader, which performs the write; this also replaces
            // the loader field that onDestroy and CANCEL inspect.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
	}
	
	//Only the cancel action is handled here; everything else goes through onHandleIntent().
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
        {
			String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a cancel takes effect while
			// a long LOAD or EXPAND is still running instead of waiting behind it.
			if ("net.mivorio.dev528355.app520497.Audio604210.PlaylistManager.action.CANCEL".equals(action))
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
		}
		// The CANCEL intent is still queued here, but onHandleIntent matches no branch for it and
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Returns the prefix shared by every action and broadcast string used in this class.
     */
    public static String getActionPrefix()
    {
        return "net.mivorio.dev528355.app520497.Audio604210.PlaylistManager.";
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.Audio604210.PlaylistManager.action.LOAD".equals(action))
			{
                // Set before anything else so isLoadingOrExpanding reports true for the whole
                // request, including the validation below.
                setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
				//By default, only playlist files less than 24 hours old can be used.
				long maxAgeMilliseconds = intent.getLongExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				//Attempt to load the playlist if a filename was specified.
				Playlist playlist = null;
				if (!(filename == null || "".equals(filename)))
				{
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
				}
				else
                {
                    // An absent or empty filename skips loadPlaylist and reports ERROR_LOADING
                    // directly.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
				}
				
				//Was the load cancelled, or otherwise disrupted?
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    // A cancelled load returns null with the status still LOADING; this replaces
                    // it with CANCELLED_LOADING so the status never stays LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
				}
				
				//Broadcast the result, whether the playlist loaded or not.
                broadcastLoaded(playlist, filename);
			}
			else if ("net.mivorio.dev528355.app520497.Audio604210.PlaylistManager.action.EXPAND".equals(action))
			{
                setStatus(PlaylistStatus.EXPANDING);
				// This local variable shadows the static field; it holds the playlist being
				// expanded.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
				}
				
				// Captured before expansion so the error broadcasts below can name the playlist
				// that was being expanded.
				String currentPlaylistId = currentPlaylist.id;
				//EXPANDING uses these string array resource IDs to determine how to expand the playlist.
				int filesResID = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResID = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResID = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResID = intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				//File the expanded playlist is saved to, if saving was requested.
				String expandedPlaylistFileName = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
				boolean saveExpandedPlaylist = false;
				// A null filename passes this check, since "".equals(null) is false; if saving is
				// then requested, savePlaylist rejects the null name with ERROR_SAVING.
				if(! "".equals(expandedPlaylistFileName))
				{
					saveExpandedPlaylist = intent.getBooleanExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				
				//Check for cancellation before doing the expansion work.
				Playlist expandedPlaylist = null;
				if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
				}
				else
				{
					if (currentPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander starts from the current playlist's id and name, and the
							// metadata copied below carries over into the built playlist.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if(expander != null)
                            {
                                String[] filenames = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] types = resources.getStringArray(typesResID);
                                expander.description = currentPlaylist.description;
                                expander.image = currentPlaylist.image;
                                expander.creator = currentPlaylist.creator;
                                expander.info = currentPlaylist.info;
                                // expand takes the four parallel arrays, and build turns the
                                // expander into a new Playlist.
                                expandedPlaylist = expander.expand(filenames, titles, descriptions, types).build();
                            }
						}
					}
				}
				
				//Check whether the expansion itself was cancelled.
				if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
				}
				else
				{
					//If the playlist expanded okay, broadcast the result...
					if(expandedPlaylist != null)
					{
                        // Order: the status becomes EXPANDED, AudioService is told,
                        // broadcastExpanded replaces currentPlaylist, and only then the optional
                        // save moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);
						if(saveExpandedPlaylist)
                        {
                            savePlaylist(expandedPlaylist, expandedPlaylistFileName);
                        }
					}
					else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
					}
				}
			}
			else if ("net.mivorio.dev528355.app520497.Audio604210.PlaylistManager.action.SAVE".equals(action))
			{
                // Saves whatever playlist the static field holds, that is, the last one loaded or
                // expanded, or whatever setCurrentPlaylist assigned.
                setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}

    /**
     * Only a successful load replaces currentPlaylist; on failure the previous playlist stays
     * current and the broadcast carries the failure status.
     */
    private void broadcastLoaded(Playlist playlist, String filename)
    {
        if(playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev528355.app520497.Audio604210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
        else
        {
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev528355.app520497.Audio604210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", status.name());
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * A null playlist sends nothing; the only caller passes a non-null one.
     */
    private void broadcastExpanded(Playlist expanded)
    {
        if(expanded != null)
        {
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev528355.app520497.Audio604210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
