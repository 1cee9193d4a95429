/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by intent action, and reports each outcome through local broadcasts. Every
 * status change goes through setStatus, which keeps the status in a volatile field and commits it
 * to private shared preferences, so the static readStatus helpers can check progress from any
 * context. Playlists pass between callers and this service through the static sharedPlaylist field
 * rather than intent extras: a load fills it, expand and save read it, and expand replaces it with
 * its result. A cancel intent is intercepted in onStartCommand on the main thread, where it flags
 * the running loader or expander.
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

public class Audio604153_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX =
		"net.mivorio.dev528355.app520497.Audio604153.PlaylistManager.";
	private static final String EXTRA_PREFIX =
		"net.mivorio.dev528355.app520497.PlaylistManager.extra.";

	// Shared preferences file and the key under which the status is kept.
	private static final String PREFS_KEY =
		"net.mivorio.dev528355.app520497.Audio604153.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	// Intent actions.
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR =
		BROADCAST_PREFIX + "ERROR";

	// Intent extra keys.
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Volatile because the worker thread writes it in onHandleIntent while onDestroy reads it on
	 * the main thread; other components see only the persisted copy in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced on every load and every save; onStartCommand and onDestroy mark it cancelled from
	 * the main thread, so the new value must be visible across threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent; onHandleIntent checks it after a load and before building an
	 * expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * Hand-off slot for playlists between this service and its callers. It is static, so it
	 * outlives a single service instance, and receivers read it after the LOADED or EXPANDED
	 * broadcast, which carries only the id.
	 */
	private static Playlist sharedPlaylist;

	public Audio604153_PlaylistManager()
	{
		super("Audio604153_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service. A max age of 0 turns off the staleness check in
	 * loadPlaylist, while an intent without the extra falls back to one day (86,400,000 ms) in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604153_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Returns the playlist only when loading succeeds and it is fresh; otherwise it returns null
	 * and leaves the reason in status (ERROR_LOADING, STALE or NOT_FOUND). A cancelled load leaves
	 * status unchanged, and onHandleIntent detects it through the loader instead.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;


		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before loading, so the age is measured from when the request started
				// rather than when reading finished.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// The loader was cancelled or failed.
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					long loadedAtMilliseconds = loader.timestamp;
					// For example, with a max age of 86,400,000 and a timestamp 90,000,000 ms
					// before now, the delta exceeds the limit and the playlist is STALE; a
					// timestamp later than now gives a negative delta, which also counts as stale
					// when checking is on.
					long deltaMilliseconds = now - loadedAtMilliseconds;

					boolean checkStale = (maxAgeMilliseconds > 0);
					boolean isStale = checkStale &&
							((deltaMilliseconds < 0) ||
							(deltaMilliseconds > maxAgeMilliseconds));

					if (isStale)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Notifies AudioService directly, before onHandleIntent broadcasts the
						// result.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so this catch must stay before the
				// general one; otherwise a missing file would report ERROR_LOADING instead of
				// NOT_FOUND.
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

	/**
	 * Reads the last committed status, so it reflects whatever any instance of the service wrote;
	 * with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status_ = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(KEY_STATUS))
		{
			String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());

			status_ = PlaylistStatus.valueOf(statusName);
		}

		return status_;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Attaches the current status name so receivers can tell which stage failed; the file name and
	 * id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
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
	 * Uses commit rather than apply, so the status is written before the worker continues and
	 * readStatus callers see it.
	 */
	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name skips the save and goes straight to ERROR_SAVING
	 * with an error broadcast. A failed write does the same after printing the stack trace; only
	 * the success path returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);

			// Wraps the playlist in a loader to reuse its save routine. This also replaces the
			// field that cancellation inspects, but onDestroy leaves it alone while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus(KEY_STATUS, status);
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Uses the persisted status rather than the instance field, so it can be called from any
	 * context without binding to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus statDroid = readStatus(context);

		return ((statDroid == PlaylistStatus.LOADING) ||
				(statDroid == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus statDroid = readStatus(context);

		return ((statDroid == PlaylistStatus.SAVING) ||
				(statDroid == PlaylistStatus.EXPANDING));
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
		// Try to stop the loader or expander but not when saving.
		if((status != PlaylistStatus.SAVING) && loader != null)
		{
			if(loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null)
		{
			if(expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Persisted before the file name is checked, so isLoadingOrExpanding reports
				// LOADING while the load runs.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation takes priority over the result: even a playlist that loaded is
					// discarded and reported as CANCELLED_LOADING.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent newIntent = new Intent();

							newIntent.setAction(ACTION_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist is handed over in a static field.
							sharedPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(newIntent);
						}
					}
					else
					{
						// Reached when loadPlaylist returned null without cancellation; the status
						// extra carries the reason, such as STALE or NOT_FOUND.
						Intent newIntent = new Intent();

						newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(newIntent);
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

				// Expand the shared playlist that was passed in.
				Playlist playlist = getSharedPlaylist();

				if (playlist != null)
				{
					String playlistId = playlist.id;

					boolean saveAfterExpanding = false;
					// Resource ids for four parallel string arrays that drive the expansion; each
					// defaults to 0 when absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A missing file name passes this test, so the later save then fails
					// validation and reports ERROR_SAVING.
					if ((!"".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						saveAfterExpanding = true;
					}

					// Create an expanded playlist.
					Playlist expanded = null;

					// A cancel received before expansion starts skips building entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							expander =
								new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (expander != null)
							{
								String[] files =
									resources.getStringArray(filesResId);
								String[] titles =
									resources.getStringArray(titlesResId);
								String[] descriptions =
									resources.getStringArray(descriptionsResId);
								String[] trackTypes =
									resources.getStringArray(trackTypesResId);

								// Copies playlist-level metadata so the expanded playlist keeps
								// the original's details along with its id and name.
								expander.artist = playlist.artist;
								expander.description = playlist.description;
								expander.album = playlist.album;
								expander.artwork = playlist.artwork;

								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expand returns, because a cancel from onStartCommand can
					// arrive on the main thread while expand runs on this one.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null)
						{
							Intent newIntent = new Intent();

							newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist is handed over in a static field.
							sharedPlaylist = expanded;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

							broadcastManager.sendBroadcast(newIntent);
						}

						// Saving runs after the EXPANDED broadcast, so receivers may already hold
						// the expanded playlist while status moves on to SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, filename);
						}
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
				// Saves whatever sharedPlaylist holds when this intent is handled, which a load or
				// expand queued before it may have replaced.
				setStatus(PlaylistStatus.SAVING);

				// Save the shared playlist that was passed in.
				Playlist playlist = getSharedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
	 * takes effect while earlier work is still running. The cancel intent is still passed to super
	 * and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// Cancel right away instead of waiting in the work queue.
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// Stopping the service ends its worker looper, so intents still waiting in the
				// queue are not handled, and onDestroy flags any active loader or expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
