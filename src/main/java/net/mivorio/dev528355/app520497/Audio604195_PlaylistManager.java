/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager. Each step records a PlaylistStatus both
 * in a field and in SharedPreferences under "STATUS", so the static helpers can query progress
 * from any ContextWrapper without a service instance. The loaded or expanded playlist is kept in a
 * static field that expand reads and save writes out, so a load normally comes before an expand or
 * a save. Cancel requests skip the queue in onStartCommand and set flags that the worker checks
 * after loading or expanding.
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

public class Audio604195_PlaylistManager extends IntentService {
	/**
	 * Action strings matched in onHandleIntent; ACTION_CANCEL is acted on earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio604195.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio604195.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio604195.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio604195.PlaylistManager.action.CANCEL";

	/**
	 * Actions of the local broadcasts; listeners read the details from the EXTRA_ keys below.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev528355.app520497.Audio604195.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev528355.app520497.Audio604195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev528355.app520497.Audio604195.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev528355.app520497.Audio604195.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev528355.app520497.Audio604195.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extra keys holding string-array resource ids for expansion; each is read with a default of
	 * 0.
	 */
	private static final String FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * getPrefix returns this same name followed by a dot.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio604195.PlaylistManager";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty, and so the static getters can reach it.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by a cancel request, so every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio604195_PlaylistManager() {
		super("Audio604195_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604195_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	public static String getPrefix() {
		return "net.mivorio.dev528355.app520497.Audio604195.PlaylistManager.";
	}

	/**
	 * Returns null when the loader is still busy or stopped, the file is stale or missing, or
	 * reading fails. In each case except busy, the status records the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Now is taken before the load, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = now - loader.timestamp;

					// Example with the one-day default: timestamp 1,000 and now 86,402,000 give an
					// age of 86,401,000, which is over 86,400,000, so the playlist is STALE; a
					// timestamp later than now gives a negative age and is stale too.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						// Playlist is too old - it needs to be downloaded again.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and sends
						// the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE; a missing key leaves the status as UNKNOWN.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains("STATUS")) status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		// Should always be called after setStatus().
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field, so the status chosen just before is what listeners see.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus on another thread sees the new status
				// as soon as this returns.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and reports ERROR_SAVING; an
	 * IOException during the write is reported the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			error = false;
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a loader to reuse its save, and stores it in the field so
			// onDestroy and cancel requests can see it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds the broadcasts and the stored copy feeds the static queries, so both are
	 * updated together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so the broadcast helpers always have a
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left unmarked; otherwise a pending or running loader is set to
		// CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	/**
	 * Called when we receive commands. We can pass some extra info depending on commands.
	 * 
	 * @param intent Intent describing the command.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Intent broadcastIntent;
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day only when the extra is absent; createLoadIntent always
				// sets it to 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING through the error broadcast instead of a loaded or
					// not-loaded one.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here comes from loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					return;
				}
            } else if (ACTION_EXPAND.equals(action)) {
				Intent broadcastIntent;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					playlistId = playlist.id;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving; a missing filename with the flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's lists and is given
							// the four resource arrays; build produces the expanded playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.files = playlist.files;
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.trackTypes = playlist.trackTypes;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand because a cancel can arrive from onStartCommand while
					// expand runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist before the broadcast, so later expand
							// and save requests work on the expanded one.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the expanded broadcast, so listeners get EXPANDED before
						// SAVED or the save error.
						if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
            } else if (ACTION_SAVE.equals(action)) {
				// Set here as well as in savePlaylist, so the status is SAVING before any checks
				// run.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	/**
	 * Handles cancel requests right away, before they are queued for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so the flags reach a task already
		// running on the worker; stopSelf then leads to onDestroy, which cancels again.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued and later reaches the empty ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

	// Names the screen calls these helpers by.
	static Playlist getPlaylist() { return getCurrentPlaylist(); }
	static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
	static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
	/**
	 * Returns true for LOADING or EXPANDING, read from the stored status.
	 */
	static boolean isRunning(ContextWrapper context) { return isLoadingOrExpanding(context); }
	/**
	 * Returns true for SAVING and also for EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context) { return isSavingOrExpanding(context); }
}
