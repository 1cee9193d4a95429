/*
 * Background service that loads, expands and saves a playlist. Request intents are handled one at
 * a time on the IntentService worker thread, while a cancel request is acted on earlier, in
 * onStartCommand on the main thread. A load reads a saved playlist through
 * Playlist.PlaylistLoader, checks its age and stores it in the static loadedPlaylist. An expand
 * builds a fuller playlist from that stored one plus four string-array resources through
 * Playlist.PlaylistExpander, then may save it, so a load or setLoadedPlaylist must come first.
 * Each stage records a PlaylistStatus in a field and in private SharedPreferences, where the
 * static queries read it, and results go out as local broadcasts.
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

public class Audio602992_PlaylistManager extends IntentService
{
    /**
     * Shared across service instances, so a playlist loaded by one intent is still there for a
     * later expand or save intent, even after the service has stopped and been recreated in the
     * same process.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel intent and polled by the worker thread between stages of
     * a load or expand.
     */
    private volatile boolean cancelled;
    
    public Audio602992_PlaylistManager()
    {
        super("Audio602992_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader in use while SAVING is the save loader created in savePlaylist, so it is left
        // alone rather than marked cancelled mid-write.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(Audio602992_PlaylistManager.EXTRA_FILENAME);
				// The default of 86400000 ms is 24 × 60 × 60 × 1000, so a playlist saved more than
				// one day ago counts as stale unless the caller overrides it.
				long maxAgeMillisecs = intent.getLongExtra(Audio602992_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A missing or empty filename never reaches the loader and is reported as
				// ERROR_LOADING with no filename extra.
				if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, so a cancel that arrives
                    // during loading turns even a successful result into CANCELLED_LOADING and an
                    // error broadcast.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null)
                    {
						broadcastPlaylistLoaded(filename, playlist);
                    }
                    else
                    {
						broadcastPlaylistNotLoaded(filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
			}
			else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied into a local so the rest of this branch works on one playlist even if the
                // static field is replaced meanwhile.
                final Playlist loadedPlaylist = Audio602992_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist == null)
				{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
					return;
				}
				final String playlistId = loadedPlaylist.id;

				final int files = intent.getIntExtra(Audio602992_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titles = intent.getIntExtra(Audio602992_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptions = intent.getIntExtra(Audio602992_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypes = intent.getIntExtra(Audio602992_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(Audio602992_PlaylistManager.EXTRA_FILENAME);
				// A null filename passes the empty-string test, and savePlaylist then rejects it
				// and reports ERROR_SAVING.
				final boolean saveAfterExpanding = !("".equals(filename))
						&& intent.getBooleanExtra(Audio602992_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				final Playlist playlist;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
					playlist = null;
					return;
                }
                else
                {
					final Resources resources = getResources();
					playlist = resources != null ? expandPlaylist(loadedPlaylist, resources,
                            files, titles, descriptions, trackTypes) :	null;
                }
				// The expander may be cancelled from the main thread while expand() runs, so this
				// is checked before the result is used.
				if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                }
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the expanded playlist.
					// broadcastPlaylistExpanded then replaces loadedPlaylist with the expanded
					// one.
					AudioService.onPlaylistExpanded(playlist);

					broadcastPlaylistExpanded(playlist);
					
					// Saving runs after the EXPANDED broadcast, so a listener can receive
					// PLAYLIST_EXPANDED and then a separate ERROR broadcast if the save fails.
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
			}
			else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves the static playlist as it stands, which is the expanded one if an expand
                // ran last. A null playlist or a missing filename ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(Audio602992_PlaylistManager.EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs at once on the main thread, while
            // the intent queue waits behind the request the worker is busy with. The flags it sets
            // are read by that running request.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it when
        // it is reached.
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename)
    {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio602992_PlaylistManager.class);
        intent.putExtra(Audio602992_PlaylistManager.EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness test in loadPlaylist, so any saved playlist
		// is accepted.
		intent.putExtra(Audio602992_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    public static String getActionPrefix()
    {
        return "net.mivorio.dev528355.app520497.Audio602992.PlaylistManager.";
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read. On
     * cancel the status stays LOADING; on failure it becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
		{
            try
            {
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Example: a playlist saved two hours before now gives an age of 7200000 ms, which
				// passes a limit of 86400000. An age below zero, meaning a timestamp after now,
				// fails the test and the playlist counts as STALE.
				long age = now - loader.timestamp;
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
                {
					Playlist loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);				
					return loadedPlaylist;
                }
                // A stale playlist is read but not returned, and the caller sends
                // PLAYLIST_NOT_LOADED with this status.
                setStatus(PlaylistStatus.STALE);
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
        return null;
    }

	private Playlist expandPlaylist(Playlist loadedPlaylist, Resources resources,
                                    int files, int titles, int descriptions, int trackTypes)
	{
		//create expander
		expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
		if (expander == null)
			return null;
		//load data and expand fragments
        return loadPlaylistFragments(loadedPlaylist, resources, files, titles, descriptions, trackTypes);
	}

    private Playlist loadPlaylistFragments(Playlist playlist, Resources resources,
                                           int filesId, int titlesId, int descriptionsId, int trackTypesId)
    {
        // The four arrays are passed to the expander as read from resources. The metadata fields
        // below are copied from the loaded playlist so the built playlist keeps them.
        String[] files = resources.getStringArray(filesId);
		String[] titles = resources.getStringArray(titlesId);
		String[] descriptions = resources.getStringArray(descriptionsId);
		String[] trackTypes = resources.getStringArray(trackTypesId);
		expander.author = playlist.author;
		expander.imageUrl = playlist.imageUrl;
		expander.description = playlist.description;
		expander.link = playlist.link;
        return expander.expand(files, titles, descriptions, trackTypes).build();
    }

	private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // The field serves this instance, and the persisted copy lets the static getStatus queries
        // see the latest state from other components.
        saveStatus(STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the next stage or
                // broadcast runs.
                editor.commit();
            }
        }
    }

	static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist playlist)
    {
        // Lets other code supply the playlist that a later expand or save intent will work on
        // without a load intent.
        loadedPlaylist = playlist;
    }

	private void savePlaylist(Playlist playlist, String filename)
    {
		if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

			// Replaces any load loader, and onDestroy uses the SAVING status to tell the two
			// apart.
			loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
					
					return;
				}
				catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a null playlist, a missing or empty filename, or an IOException while
        // writing.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
	}

	static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains(STATUS))
            {
                // The stored value is an enum name written by saveStatus, and UNKNOWN is returned
                // when nothing has been stored yet.
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * These queries read the persisted status, so they answer from the last recorded state even
     * when the service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            // Broadcasts go through LocalBroadcastManager, so only receivers in this app's process
            // see them.
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Save loaded playlist
            Audio602992_PlaylistManager.loadedPlaylist = playlist;

           	intent.putExtra(Audio602992_PlaylistManager.EXTRA_FILENAME, filename);
           	intent.putExtra(Audio602992_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

	private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra lets a receiver tell NOT_FOUND, STALE and ERROR_LOADING apart, since
        // all of them produce this same broadcast.
        intent.putExtra(Audio602992_PlaylistManager.EXTRA_STATUS, status.name());
       	intent.putExtra(Audio602992_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio602992_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
									   
	private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist id are added only when known. Load errors carry the filename,
        // expand errors carry the id, and an expand with no loaded playlist carries neither.
        intent.putExtra(Audio602992_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(Audio602992_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Audio602992_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Save loaded playlist
			loadedPlaylist = playlist;

			intent.putExtra(Audio602992_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Name of the private SharedPreferences file that holds the status under the STATUS key.
	 */
	private static final String PREFERENCES_NAME = "net.mivorio.dev528355.app520497.Audio602992.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Actions are built from getActionPrefix(), and the service dispatches on an exact match with
	 * these strings.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * The extra keys use a different prefix from the action names, so senders and receivers must
	 * use these constants exactly.
	 */
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Read as a long, and a value of zero or less turns off the age check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
