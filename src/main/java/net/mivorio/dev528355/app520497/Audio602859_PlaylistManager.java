/*
 * Runs as a background service that loads, expands and saves one shared playlist, handling one
 * request at a time on its worker thread and reporting each outcome as a local broadcast. Each
 * step records a PlaylistStatus in the volatile status field and in private shared preferences, so
 * the static readStatus-based checks can report progress to other components without binding. The
 * loaded or expanded playlist lives in the static currentPlaylist, which ACTION_EXPAND and
 * ACTION_SAVE read, so they need a prior load or setCurrentPlaylist call. Cancel requests are
 * caught in onStartCommand on the main thread, and the worker checks for them after loading or
 * expanding.
 */
package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio602859_PlaylistManager extends IntentService 
{
	/**
	 * LOAD, EXPAND and SAVE are dispatched in onHandleIntent; CANCEL takes effect in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.action.SAVE";

	/**
	 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered with
	 * this process's local manager get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries status.name(), which a receiver can turn back into a value with
	 * PlaylistStatus.valueOf.
	 */
	private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * When this extra is absent, onHandleIntent uses a one-day default; buildLoadIntent puts 0
	 * instead, which turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * setStatus writes the status under this preference file and key, and readStatus reads it back
	 * from there.
	 */
	private static final String STATUS_PREFS_NAME = "net.mivorio.dev528355.app520497.Audio602859.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared by every instance of the service and by the static accessors, and it
	 * outlives a single service instance.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
	 * worker is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request; LOAD checks it after loading and EXPAND checks it before building.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Builds an intent for this service that loads the given playlist file
	 * without checking its age.
	 */
	static Intent buildLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio602859_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// loadPlaylist only checks age when maxAgeMillis is positive, so 0 loads the file however
		// old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio602859_PlaylistManager()
	{
		super("Audio602859_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		// Matches the start of every ACTION_ and BROADCAST_ constant but not the EXTRA_ keys,
		// which lack the Audio602859 segment.
		return "net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.";
	}

	/**
	 * Returns null unless the file loaded and is fresh enough. Status becomes STALE, NOT_FOUND or
	 * ERROR_LOADING for those cases (ERROR_LOADING too if the loader reports failed); if it reports
	 * cancelled, status is left as it was. A maxAgeMillis of 0 or less skips the age check.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		try
		{
			loader = new Playlist.PlaylistLoader();
			if (loader == null) return playlist;
			// The time is taken before loading. With a one-day limit, a file stamped two hours
			// earlier has an age of 7,200,000, which is within 86,400,000, so it is fresh. A
			// negative age, meaning a stamp later than now, counts as stale.
			final long timestamp = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			// A cancelled loader returns with status still LOADING; onHandleIntent then sees the
			// cancel and sets CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) return playlist;
			final long age = timestamp - loader.timestamp;
			if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
			} else
			{
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent sends
				// BROADCAST_PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (final FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException for a stored string that is not an enum name.
		// setStatus only ever stores name() values.
		if (prefs != null && prefs.contains(STATUS_PREF_KEY)) status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which failure happened from the current status, for example ERROR_SAVING
		// or CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String name, final PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(name, status.name());
				// commit writes synchronously, so a readStatus call after this returns sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Lets another component supply the playlist that ACTION_EXPAND and ACTION_SAVE work on.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist, a null filename or an empty filename goes straight to ERROR_SAVING and
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field; onDestroy leaves it running while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments and after an IOException, because the success path returns
		// early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here, so the field and the stored preference stay in step.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_PREF_KEY, status);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than a service instance, so it works even when the service
	 * is not running.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// cancel any loader or expander
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only
	 * one Intent is processed at a time, but the processing happens on a worker
	 * thread that runs independently from other application logic. So, if this code
	 * takes a long time, it will hold up other requests to the same PlaylistManager,
	 * but it will not hold up anything else.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A day is 24 * 60 * 60 * 1000 = 86,400,000 ms.
			final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // a day
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else
			{
				final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
				// A cancel can arrive through onStartCommand while loadPlaylist runs. The expander
				// field also counts here, so a cancelled expander from an earlier expand in this
				// instance makes the load report as cancelled.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return; // ---->
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent bPlaylistLoaded = new Intent();
						bPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						bPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers that call getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist; // ensure always set
						bPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
						bPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bPlaylistLoaded);
					}
				} else
				{
					final Intent bPlaylistNotLoaded = new Intent();
					bPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
					bPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
					bPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bPlaylistNotLoaded);
				}
			}
		} else if (ACTION_EXPAND.equals(action))
		{
			Playlist playlist = null;
			setStatus(PlaylistStatus.EXPANDING);
			// Copied to a local so the expansion keeps working on one playlist even if the static
			// field changes meanwhile.
			final Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return; // ---->
			}
			final String playlistId = oldPlaylist.id;
			// All four array IDs come from the intent and are passed to getStringArray, so callers
			// must supply valid array resources.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a filename that is not empty. A null filename passes this
			// test, and savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding =
					!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return; // ---->
			} else if (oldPlaylist != null)
			{
				final Resources resources = getResources();
				if (resources != null)
				{
					// The expanded playlist keeps the old id and name, and the next lines copy
					// over its other metadata.
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
					if (expander != null)
					{
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = oldPlaylist.description;
						expander.imageUrl = oldPlaylist.imageUrl;
						expander.author = oldPlaylist.author;
						expander.link = oldPlaylist.link;
						playlist = expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			// onStartCommand may have cancelled the expander while expand was running.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return; // ---->
			}
			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// Gets the expanded playlist. currentPlaylist still holds the old one until
				// the assignment below.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null)
				{
					final Intent bPlaylistExpanded = new Intent();
					bPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					bPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bPlaylistExpanded);
				}
				if (saveAfterExpanding)
				{
					// Runs after the EXPANDED broadcast, so status moves on to SAVED or
					// ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again itself, and falls to ERROR_SAVING when
			// currentPlaylist is null.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action))
		{
			// do nothing here, but cancelled flag is set in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// only cancel requests are handled here; the intent may be null
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Runs on the main thread while the worker may be in the middle of a request. stopSelf
			// then leads to onDestroy, which repeats the cancellation of a pending or running
			// loader or expander.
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
		// Every intent, including a cancel, is passed to super, which queues it for
		// onHandleIntent; a cancel does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
