/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through LocalBroadcastManager broadcasts. Every step records
 * a PlaylistStatus both in an instance field and in private SharedPreferences, so the static query
 * methods can read the latest status without a service instance. A successful load or expansion is
 * stored in the static currentPlaylist, which EXPAND and SAVE then read, so those actions need an
 * earlier load, expansion or setCurrentPlaylist call. CANCEL intents are handled on the main
 * thread in onStartCommand by flagging the running loader or expander, which the worker checks
 * after its work returns.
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

public class Audio602856_PlaylistManager extends IntentService
{
	/**
	 * These three fields are volatile because onHandleIntent writes them on the worker thread
	 * while onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader	playlistLoader;
	private volatile Playlist.PlaylistExpander	playlistExpander;
	private volatile boolean			cancelled;
	private LocalBroadcastManager				broadcaster;

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; broadcastLoad and broadcastExpanded replace it.
	 */
	private static Playlist			currentPlaylist;
	private volatile PlaylistStatus	status	= PlaylistStatus.UNKNOWN;

	public Audio602856_PlaylistManager()
	{
		super("Audio602856_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev528355.app520497.Audio602856.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String	statusString	= prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	/**
	 * commit writes synchronously, and every caller of setStatus runs on the worker thread, so the
	 * main thread is not blocked by it.
	 */
	private void putStoredStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev528355.app520497.Audio602856.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor	edit	= prefs.edit();
			if (edit != null)
			{
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStoredStatus("STATUS", status);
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
	 * These queries read the persisted status rather than the instance field, so they answer
	 * without a running service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix()
	{
		return "net.mivorio.dev528355.app520497.Audio602856.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602856.PlaylistManager.action.LOAD", null, context, Audio602856_PlaylistManager.class);

		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
		// An age of 0 turns off the staleness check in loadPlaylist, which needs maxAgeMillis > 0;
		// an intent without this extra gets 86400000 ms in onHandleIntent instead.
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Stored in the field so a CANCEL arriving in onStartCommand can mark this loader
		// cancelled while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null)
		{
			try
			{
				long loadBeganAt = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A failed load is reported as ERROR_LOADING. Otherwise this returns null without
				// changing the status, which stays at the LOADING value set by onHandleIntent.
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					return playlist;
				}
				// For example, a timestamp 1000 ms before the load began gives 1000; with a
				// maximum age of 500 the result is STALE and null is returned, and a timestamp
				// after the load start gives a negative value, which is also STALE.
				long loadDuration = loadBeganAt - playlistLoader.timestamp;
				if (maxAgeMillis > 0 && (loadDuration < 0 || loadDuration > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					// Only this branch yields a non-null playlist; currentPlaylist itself is set
					// later by broadcastLoad.
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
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
		return playlist;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev528355.app520497.Audio602856.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts the error status and the information which triggered it.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev528355.app520497.Audio602856.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException during save all end in
	 * ERROR_SAVING plus an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean executed = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so a CANCEL during the save targets this saving loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					executed = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					executed = false;
				}
			}
		}

		if (!executed)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here, before any intent reaches onHandleIntent, because every broadcast method
		// uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// Cancel requests are handled here, before queuing, so that running work can be stopped.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action;
		if (intent != null)
		{
			action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.Audio602856.PlaylistManager.action.CANCEL".equals(action))
			{
				// Never reset, so later LOAD or EXPAND intents handled by this same instance also
				// report a cancellation.
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super; onHandleIntent matches no branch for it and
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// The loader is only marked cancelled when the status is not SAVING.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.Audio602856.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored first; if loadPlaylist returns null without setting another
				// status, this is the status broadcastLoadError sends.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading returns, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// Broadcast EITHER not loaded OR loaded intents here.
						if (playlist != null)
						{
							broadcastLoad(filename, playlist);
						}
						else
						{
							// The STATUS extra then carries STALE, NOT_FOUND, ERROR_LOADING or
							// LOADING, whichever loadPlaylist left.
							broadcastLoadError(filename);
						}
					}
				}
			}
			else if ("net.mivorio.dev528355.app520497.Audio602856.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy keeps this expansion on one playlist even if currentPlaylist is
				// replaced meanwhile.
				final Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = srcPlaylist.id;

				Playlist expandedPlaylist = null;
				// Missing resource extras default to 0, which is not a valid resource id, so
				// getStringArray would throw Resources.NotFoundException.
				int	filesResId	= intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", 0);
				int	titlesResId	= intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", 0);
				int	descriptionsResId		= intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int	trackTypesResId		= intent.getIntExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String	filename	= intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
				// Only an empty filename blocks saving here; a null filename with the flag set
				// still reaches savePlaylist, which then reports ERROR_SAVING.
				final boolean	saveAfter	= !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (srcPlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
						if (playlistExpander != null)
						{
							String[] files	= resources.getStringArray(filesResId);
							String[] titles	= resources.getStringArray(titlesResId);
							String[] descriptions	= resources.getStringArray(descriptionsResId);
							String[] trackTypes	= resources.getStringArray(trackTypesResId);

							// The expander starts from the source playlist's arrays, and expand
							// adds the resource arrays to them.
							playlistExpander.files = srcPlaylist.files;
							playlistExpander.descriptions = srcPlaylist.descriptions;
							playlistExpander.titles = srcPlaylist.titles;
							playlistExpander.trackTypes = srcPlaylist.trackTypes;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation takes precedence over a built playlist, so a cancelled run never
				// reports EXPANDED.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					// AudioService is told before the broadcast, and broadcastExpanded replaces
					// currentPlaylist; with saveAfter the stored status then moves on to SAVING
					// and SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null)
					{
						broadcastExpanded(expandedPlaylist);
					}
					if (saveAfter)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("net.mivorio.dev528355.app520497.Audio602856.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVING is stored even for inputs that savePlaylist then rejects with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}

	private void broadcastLoad(String filename, Playlist playlist)
	{
		if (playlist == null)
		{
			return;
		}
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev528355.app520497.Audio602856.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Setting currentPlaylist here means getCurrentPlaylist only returns a loaded playlist
		// once its broadcast is sent.
		currentPlaylist = playlist;
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastLoadError(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev528355.app520497.Audio602856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist)
	{
		if (playlist == null)
		{
			return;
		}
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev528355.app520497.Audio602856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcaster.sendBroadcast(intent);
	}
}
