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
 * 
 * This is a multi-purpose intent service that:
 * <ul>
 * <li>Loads a saved Playlist and makes it the current Playlist.</li>
 * <li>Expands the current Playlist from its resources.</li>
 * <li>Saves the current Playlist to a file.</li>
 * </ul>
 * <p>
 * Progress is reported by updating the {@link PlaylistStatus}, and upon
 * completion by sending local broadcasts.
 */
public class Audio602944_PlaylistManager extends
		IntentService {
	/**
	 * Results go out as local broadcasts, so only receivers registered in this app process get
	 * them.
	 */
	private LocalBroadcastManager broadcastManager;

	/** Currently loaded <code>Playlist</code>. */
	private static Playlist loadedPlaylist;

	/**
	 * Current status of the playlist processing.
	 * 
	 * @see #setStatus(PlaylistStatus)
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand cancels it on the main thread while onHandleIntent uses it
	 * on the worker thread. Each load or save replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	/**
	 * Volatile for the same reason as playlistStore. It is replaced on every expand.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/** True if this service was cancelled. */
	private volatile boolean cancelled;

	/**
	 * Value for {@link #MAX_AGE_EXTRA} when updating the playlist only when it
	 * is more than one day old.
	 */
	public static final long MAX_AGE_ONE_DAY = 1000L * 60L * 60L * 24L;

	/** Name of the preferences file holding the status. */
	private static final String PREFERENCES_NAME = "net.mivorio.dev528355.app520497.Audio602944.PlaylistManager";

	/** Broadcast action string prefix. */
	public static String getActionPrefix() {
		return "net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.";
	}

	/**
	 * Action used to indicate that the playlist should be loaded from the file
	 * system. This intent must supply the following extras:
	 * <ul>
	 * <li>{@link #FILENAME_EXTRA} - the name of the file that contains the saved
	 * playlist.</li>
	 * <li>{@link #MAX_AGE_EXTRA} - the maximum age (in milliseconds) of the
	 * playlist, beyond which it is reported as stale. If zero or negative, the
	 * age will not be checked. The {@link #MAX_AGE_ONE_DAY} value is provided
	 * for convenience.</li>
	 * </ul>
	 * 
	 * @see #createLoadIntent(Context, String) Creates an intent using this
	 *      action. Sends {@link #BROADCAST_PLAYLIST_LOADED} if successful and
	 *      {@link #BROADCAST_PLAYLIST_NOT_LOADED} if not.
	 */
	private static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.action.LOAD";

	/**
	 * Action used to indicate that the playlist should be expanded from its
	 * resources. The following extras must be supplied:
	 * <ul>
	 * <li>{@link #FILES_RES_ID_EXTRA}</li>
	 * <li>{@link #TITLES_RES_ID_EXTRA}</li>
	 * <li>{@link #DESCRIPTIONS_RES_ID_EXTRA}</li>
	 * <li>{@link #TRACK_TYPES_RES_ID_EXTRA}</li>
	 * <li>{@link #FILENAME_EXTRA}</li>
	 * <li>{@link #SAVE_AFTER_EXPAND_EXTRA}</li>
	 * </ul>
	 */
	private static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.action.EXPAND";

	/**
	 * Action used to indicate that the expanded playlist should be saved to the
	 * file system. This intent must supply the following extra:
	 * <ul>
	 * <li>{@link #FILENAME_EXTRA} - the name of the file that the playlist
	 * should be saved to.</li>
	 * </ul>
	 */
	private static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.action.SAVE";

	/**
	 * Action used to cancel any/all processing.
	 */
	public static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.action.CANCEL";

	/**
	 * Intent extra holding the {@link PlaylistStatus#name() name} of the status
	 * of interest.
	 */
	public static final String STATUS_EXTRA = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";

	/**
	 * Intent extra holding the name of the saved <code>Playlist</code>.
	 */
	public static final String FILENAME_EXTRA = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";

	/**
	 * Intent extra holding the unique identifier of the loaded
	 * <code>Playlist</code>.
	 */
	public static final String PLAYLIST_ID_EXTRA = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Intent extra holding the integer id of the array resource used for
	 * locating the <code>Track.file</code> assets that are part of a
	 * <code>Playlist</code>.
	 */
	private static final String FILES_RES_ID_EXTRA = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Intent extra holding the integer id of the array resource used for
	 * setting the <code>Track.title</code> values that are part of a
	 * <code>Playlist</code>.
	 */
	private static final String TITLES_RES_ID_EXTRA = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Intent extra holding the integer id of the array resource used for
	 * setting the <code>Track.description</code> values that are part of a
	 * <code>Playlist</code>.
	 */
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Intent extra holding the integer id of the array resource used for
	 * setting the <code>Track.type</code> values that are part of a
	 * <code>Playlist</code>.
	 */
	private static final String TRACK_TYPES_RES_ID_EXTRA = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Intent extra holding the maximum age of a playlist, beyond which the
	 * playlist is reported as stale. If this value is zero or negative, the
	 * age of the playlist will not be checked.
	 */
	public static final String MAX_AGE_EXTRA = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Value for {@link #MAX_AGE_EXTRA} to ignore the date. */
	public static final long MAX_AGE_IGNORE = 0L;

	/**
	 * Intent extra holding a boolean that is true if the expanded
	 * <code>Playlist</code> should be saved to the file system.
	 */
	public static final String SAVE_AFTER_EXPAND_EXTRA = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Local broadcast action sent when the <code>Playlist</code> has been
	 * loaded.
	 * 
	 * @see #PLAYLIST_ID_EXTRA
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Local broadcast action sent when the <code>Playlist</code> has been
	 * expanded.
	 * 
	 * @see #PLAYLIST_ID_EXTRA
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Local broadcast action sent when the <code>Playlist</code> has been
	 * fully saved to the file system.
	 * 
	 * @see #FILENAME_EXTRA
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Local broadcast action sent when the <code>Playlist</code> has NOT
	 * been loaded but the app should continue initializing.
	 * 
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Local broadcast action sent when a playlist process has error.
	 * 
	 * @see #PLAYLIST_ID_EXTRA
	 */
	private static final String BROADCAST_ERROR = "net.mivorio.dev528355.app520497.Audio602944.PlaylistManager.broadcast.ERROR";

	/**
	 * Creates an intent with the {@link #ACTION_LOAD} action and the
	 * {@link #FILENAME_EXTRA} and {@link #MAX_AGE_EXTRA} set.
	 * 
	 * @param contextPackage
	 *            Context for the intent
	 * @param filename
	 *            filename containing the playlist
	 * @return an intent suitable for running with
	 *         {@link #startService(Intent)}.
	 */
	static Intent createLoadIntent(Context contextPackage, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				contextPackage, Audio602944_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// MAX_AGE_IGNORE is 0, so the threshold > 0 test in loadPlaylist fails and the age is
		// never checked for these intents.
		intent.putExtra(MAX_AGE_EXTRA, MAX_AGE_IGNORE);
		return intent;
	}

	public Audio602944_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio602944_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Check for cancel
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect here while the worker is still busy with an earlier intent.
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Never reset, so later load and expand intents handled by this instance are
				// reported as cancelled.
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}

		// The cancel intent is still passed to super, which queues it; onHandleIntent has no
		// branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loader
			if (playlistStore != null
					&& (playlistStore.isPending() || playlistStore.isRunning()))
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel the expander
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander
						.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is persisted, so other components can follow progress through
				// readStatus.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// If the extra is absent, the default is one day; createLoadIntent always sets it.
				long threshold = intent.getLongExtra(MAX_AGE_EXTRA,
						MAX_AGE_ONE_DAY);
				// A null or empty name gives ERROR_LOADING and an error broadcast without a
				// filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the saved playlist
					Playlist playlist = loadPlaylist(filename, threshold);

					// If the loader was cancelled, leave
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						// A cancel wins even if a playlist was read; that playlist is dropped and
						// never stored.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// If successful, broadcast the results
					if (playlist != null) {
						if (playlist != null) {
							// Notify listeners, like the AudioService
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getLoadedPlaylist
							// see the new playlist.
							setLoadedPlaylist(playlist);
							broadcastIntent.putExtra(FILENAME_EXTRA, filename);
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
									playlist.id);
							broadcastManager
									.sendBroadcast(broadcastIntent);
						}
					}

					// If still ok, say that the playlist hasn't loaded
					// but the App should continue to start.
					else {
						// Notify listeners, like the AudioService
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(STATUS_EXTRA, status.name());
						broadcastIntent.putExtra(FILENAME_EXTRA, filename);
						broadcastManager
								.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Static, so this expands a playlist loaded by an earlier instance. The local name
				// shadows the field.
				Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				// Kept for the error broadcasts after expansion.
				String loadedPlaylistId = loadedPlaylist.id;
				// A missing extra yields id 0, for which getStringArray throws
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(
						DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent
						.getBooleanExtra(SAVE_AFTER_EXPAND_EXTRA, false));

				// Nothing to do if the service was cancelled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else {
					// Expand the currently loaded playlist

					Resources res = null;
					if (loadedPlaylist != null)
						res = getResources();
					if (res != null) {
						// Assigned to the field before expand and build, so onStartCommand or
						// onDestroy can cancel it mid-build.
						playlistExpander = new Playlist.PlaylistExpander(
								loadedPlaylist.id, loadedPlaylist.name);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] types = res
									.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.description = loadedPlaylist.description;
							expander.info = loadedPlaylist.info;
							expander.creator = loadedPlaylist.creator;
							expander.image = loadedPlaylist.image;
							expandedPlaylist = expander.expand(files, titles, descriptions, types)
									.build();
						}
					}
				}

				// Leave if the expander was cancelled meanwhile
				if (playlistExpander != null && playlistExpander
								.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}

				// Determine where to go from here
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Tell the audio service that the expansion has been
					// completed successfully.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Notify listeners, like the AudioService
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers see the expanded playlist.
						setLoadedPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Save if requested
					if (saveAfterExpanding) {
						// Status then moves from EXPANDED to SAVING, and then to SAVED or
						// ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				}

				// Expansion failed
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever getLoadedPlaylist holds; a null playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getLoadedPlaylist();
				String filename = intent.getStringExtra(FILENAME_EXTRA);

				savePlaylist(playlist, filename);
			}
		}
	}

	private Playlist loadPlaylist(String filename, long threshold) {
		Playlist playlist = null;

		// Create a loader for the saved playlist
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			// Load the saved playlist
			try {
				// Taken before load, so the time spent loading is not counted in the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);

				// Stop early if the loader was cancelled or failed
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// Returns null; a failed load sets ERROR_LOADING.
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Compare the document date and the current time
				long age = (now - playlistStore.timestamp);
				// A negative age (saved date in the future) also counts as stale. Example: saved 2
				// h ago with a one-day threshold gives age 7,200,000 < 86,400,000, so it is fresh.
				if (threshold > 0L
						&& (age < 0L || age > threshold)) {
					// Playlist is too old
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// Notify the AudioService of the new playlist instance
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must stay before IOException, since FileNotFoundException is a
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {

			// Create a loader for saving the playlist
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader, so a cancel during the save reaches this store. onDestroy skips
			// it while status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					// Save the playlist to the file
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					// Sent only when save returns without throwing.
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		// A null playlist, a null or empty filename, and an IOException all end here.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		// Notify listeners
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		// Notify listeners
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status as it was when the error was reported.
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Also persisted under "STATUS", the key readStatus reads, so the state outlives this
		// instance.
		saveStatus("STATUS", status);
	}

	private void saveStatus(String extra, PlaylistStatus status) {
		// Save data to the app-specific preferences repository
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(extra, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step runs.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Read data from the app-specific preferences repository
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Static and held only in memory: it is shared by all instances in the process and lost when
	 * the process ends.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio602944_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so a LOADING or EXPANDING left by a process that ended still
	 * reports true.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	// Names the screen calls these helpers by.
	static Playlist getPendingPlaylist() { return getLoadedPlaylist(); }
	static void setPendingPlaylist(Playlist loadedPlaylist) { setLoadedPlaylist(loadedPlaylist); }
	static String getPrefix() { return getActionPrefix(); }
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) { return readStatus(contextWrapper); }
	static boolean isBusy(ContextWrapper contextWrapper) { return isLoadingOrExpanding(contextWrapper); }
	static boolean isExpansionPending(ContextWrapper contextWrapper) { return isSavingOrExpanding(contextWrapper); }
}
