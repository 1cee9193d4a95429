/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll
 * progress through the static readers without binding to the service. The loaded or expanded
 * playlist is kept in a static field shared across the process. A cancel request is caught in
 * onStartCommand on the main thread and reaches the running work through the volatile cancelled,
 * loader and expander fields.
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

public class Audio602872_PlaylistManager extends IntentService {
	// Action names
	public static final String ACTION_LOAD;
	public static final String ACTION_EXPAND;
	public static final String ACTION_SAVE;
	public static final String ACTION_CANCEL;

	// Broadcasts
	public static final String BCAST_PLAYLIST_LOADED;
	public static final String BCAST_PLAYLIST_NOT_LOADED;
	public static final String BCAST_PLAYLIST_SAVED;
	public static final String BCAST_PLAYLIST_EXPANDED;
	public static final String BCAST_ERROR;

	// Command arguments
	public static final String COM_ARG_FILES_RESID;
	public static final String COM_ARG_TITLES_RESID;
	public static final String COM_ARG_DESCR_RESID;
	public static final String COM_ARG_TRACKTYPES_RESID;
	private static final String COM_ARG_FILENAME;
	private static final String COM_ARG_MAX_AGE_MILLISECS;
	private static final String COM_ARG_SAVE_AFTER_EXPANDING;

	// Broadcast extras
	private static final String BCAST_EXTRA_FILENAME;
	private static final String BCAST_EXTRA_PLAYLIST_ID;
	private static final String BCAST_EXTRA_STATUS;

	// Preferences names
	private static final String PREFERENCES_NAME = "net.mivorio.dev528355.app520497.Audio602872.PlaylistManager";

	private static final String PREFIX;

	static {
		// The extra keys below are written out in full rather than built from PREFIX, so changing
		// PREFIX renames only the actions and broadcasts.
		PREFIX = "net.mivorio.dev528355.app520497.Audio602872.PlaylistManager.";
		ACTION_LOAD = PREFIX + "action.LOAD";
		ACTION_EXPAND = PREFIX + "action.EXPAND";
		ACTION_SAVE = PREFIX + "action.SAVE";
		ACTION_CANCEL = PREFIX + "action.CANCEL";

		BCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
		BCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		BCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
		BCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
		BCAST_ERROR = PREFIX + "broadcast.ERROR";

		COM_ARG_FILES_RESID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
		COM_ARG_TITLES_RESID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
		COM_ARG_DESCR_RESID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		COM_ARG_TRACKTYPES_RESID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		COM_ARG_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
		COM_ARG_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
		COM_ARG_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

		// Same key string as COM_ARG_FILENAME, so a filename travels under one key in both
		// commands and broadcasts.
		BCAST_EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
		BCAST_EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
		BCAST_EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
	}

	/**
	 * Static, so it outlives any one service instance; it is written on the worker thread and read
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the most recent load or save, so a cancel or onDestroy can reach
	 * whichever one is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the value stored in preferences; broadcastError and the not-loaded broadcast report
	 * its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts here too because an expand request can end with a save of its result.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio602872_PlaylistManager.class);

		intent.putExtra(COM_ARG_FILENAME, filename);
		// A max age of 0 tells loadPlaylist to skip the age check, so any stored playlist loads;
		// the one-day default applies only when this extra is missing.
		intent.putExtra(COM_ARG_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public Audio602872_PlaylistManager() {
		super("Audio602872_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast in this class goes through this instance, so it must exist before
		// onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action and is ignored without touching the status.
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(COM_ARG_FILENAME);
			// Default maximum playlist age is one day
			final long maxAge = intent.getLongExtra(COM_ARG_MAX_AGE_MILLISECS, (long) (1 * 24 * 60 * 60) * 1000);

			// A null or empty name fails before any loader is created; the error broadcast carries
			// ERROR_LOADING and a filename extra only when the name is non-null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist sets the status itself, FRESH on success or the reason for a null
			// result.
			final Playlist resultPlaylist = loadPlaylist(filename, maxAge);

			// The expander test also sees a cancel flagged on an expander left from an earlier
			// EXPAND in this same instance.
			if (cancelled || (loader != null && loader.isCancelled() || (expander != null && expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);

				broadcastError(filename, null);
			} else {
				if (resultPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast goes out, so receivers
					// calling getCurrentPlaylist see the new one.
					Audio602872_PlaylistManager.setCurrentPlaylist(resultPlaylist);
					broadcast.putExtra(BCAST_EXTRA_FILENAME, filename);
					broadcast.putExtra(BCAST_EXTRA_PLAYLIST_ID, resultPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);

				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(BCAST_EXTRA_STATUS, status.name());
					broadcast.putExtra(BCAST_EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist playlist = getCurrentPlaylist();
			if (playlist != null) {
				final String playlistId = playlist.id;

				Playlist result = null;
				// Each resource id defaults to 0 when its extra is missing.
				final int filesResid = intent.getIntExtra(COM_ARG_FILES_RESID, 0);
				final int titlesResid = intent.getIntExtra(COM_ARG_TITLES_RESID, 0);
				final int descrResid = intent.getIntExtra(COM_ARG_DESCR_RESID, 0);
				final int trackTypesResid = intent.getIntExtra(COM_ARG_TRACKTYPES_RESID, 0);
				final String savedPlaylistName = intent.getStringExtra(COM_ARG_FILENAME);
				// A null name passes the emptiness test here and is then turned away by
				// savePlaylist's own check.
				final boolean saveCurrentPlaylist = !("".equals(savedPlaylistName))
						&& intent.getBooleanExtra(COM_ARG_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					result = null;
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The description, category, author and artwork are copied onto the
						// expander so the expanded playlist keeps the current playlist's metadata.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] filesString = res.getStringArray(filesResid);
							String[] titlesString = res.getStringArray(titlesResid);
							String[] descrString = res.getStringArray(descrResid);
							String[] trackTypesString = res.getStringArray(trackTypesResid);

							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;
							result = expander.expand(filesString, titlesString, descrString, trackTypesString).build();
						}
					}
				}

				// A cancel can arrive while expand runs; in that case the result is dropped rather
				// than published.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					result = null;
					broadcastError(null, playlistId);

				} else {

					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, which also becomes the current
						// playlist.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio602872_PlaylistManager.setCurrentPlaylist(result);
							broadcast.putExtra(BCAST_EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveCurrentPlaylist) {
							savePlaylist(result, savedPlaylistName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else {
				// With no current playlist there is nothing to expand, so the error broadcast
				// carries neither a filename nor a playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// With no current playlist or an empty name, savePlaylist ends in ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(COM_ARG_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Age is the load's start time minus the loader's timestamp; a null return always comes with
	 * the status set to STALE, NOT_FOUND, CANCELLED_LOADING or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = startTime - loader.timestamp;
					// Example: maxAge 86,400,000 and a playlist stamped two hours before the start
					// gives an age of 7,200,000, so it is FRESH; a timestamp later than the start
					// gives a negative age, which is STALE unless maxAge is 0 or less.
					if (maxAgeMilliSecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists; stale ones are never
						// handed over.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * A new loader wraps the playlist and replaces the loader field; the SAVED broadcast is sent
	 * only after save returns without an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Covers a null playlist, a null or empty name and a failed write alike, all reported as
		// ERROR_SAVING with the filename if any.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call on another thread sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(BCAST_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Callers set the status before calling, because the STATUS extra is taken from the field at
	 * send time.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(BCAST_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(BCAST_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(BCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent joins the queue, so a cancel
		// takes effect at once instead of waiting behind the current job.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by the superclass and is later ignored by
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is doing a save, so it is left to finish rather
		// than cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	// Names the screen calls these helpers by.
	static Playlist getPlaylist() { return getCurrentPlaylist(); }
	static void setPlaylist(Playlist newPlaylist) { setCurrentPlaylist(newPlaylist); }
	static Intent getLoadIntent(Context context, String filename) { return createLoadIntent(context, filename); }
	static PlaylistStatus getStatus(ContextWrapper wrapper) { return readStatus(wrapper); }
	static boolean isRunning(ContextWrapper wrapper) { return isLoadingOrExpanding(wrapper); }
	static boolean isSaving(ContextWrapper wrapper) { return isSavingOrExpanding(wrapper); }
}
