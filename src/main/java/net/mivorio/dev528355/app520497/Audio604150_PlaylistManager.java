/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is also written to private
 * shared preferences, so other components can poll it through readStatus and the is… helpers. A
 * load reads a file through Playlist.PlaylistLoader and checks how old it is; on success it
 * becomes the static current playlist and AudioService is notified. An expand builds a new
 * playlist from four resource string arrays plus the current playlist's metadata, replaces the
 * current playlist and can then save it. A cancel is caught in onStartCommand on the main thread,
 * which sets flags that the worker checks after each step.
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

public class Audio604150_PlaylistManager
		extends IntentService {
	/**
	 * Request actions that onHandleIntent dispatches on; ACTION_CANCEL is also checked earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio604150.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio604150.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio604150.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio604150.PlaylistManager.action.CANCEL";

	/**
	 * Result actions sent through the LocalBroadcastManager with CATEGORY_DEFAULT, so receivers
	 * must filter on these exact strings.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev528355.app520497.Audio604150.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev528355.app520497.Audio604150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev528355.app520497.Audio604150.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev528355.app520497.Audio604150.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "net.mivorio.dev528355.app520497.Audio604150.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent extra keys and the preferences file name and key; note the extra keys lack the
	 * Audio604150 segment that the action strings carry.
	 */
	static final String 
			EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS",
			EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
			EXTRA_PLAYLIST_ID= "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			LOCAL_PREFERENCES_NAME = "net.mivorio.dev528355.app520497.Audio604150.PlaylistManager",
			LOCAL_PREFERENCES_STATUS_KEY = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker; setStatus keeps it equal to the last value written
	 * to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never reset in this class, so any later LOAD or EXPAND
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * A local broadcast manager for sending events back to the app
	 */ 
	private LocalBroadcastManager broadcastManager;

	/**
	 * The current playlist: the last one loaded or expanded.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The playlist loader that can save a playlist too.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	
	/**
	 * Expands the current playlist from resource arrays.
	 * Hold a reference to this, so it can be cancelled.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio604150_PlaylistManager() {
		// The name given to IntentService is used for its worker thread.
		super("Audio604150_PlaylistManager");
	}
	
	/**
	 * Generate the intent to load a playlist. 
	 * @param context the context for the intent
	 * @param filename the name of the file, from EXTRA_FILENAME
	 * @return the intent to use to execute the load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, 
				context, Audio604150_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because maxAgeMillis <= 0
		// accepts any age; an intent without this extra gets the 24-hour default in onHandleIntent
		// instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		// Matches the action and broadcast constants only, not the extra keys, which use a
		// different prefix.
		return "net.mivorio.dev528355.app520497.Audio604150.PlaylistManager."; 
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or is missing. On cancel the status
	 * is left unchanged; a failure gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before load starts, so onStartCommand or onDestroy can mark this
		// same loader CANCELLED while it runs.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the load, so age is measured from when the request began rather
				// than when reading finished.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// no further action necessary on cancel
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: timestamp 1,000 ms before now with the default 86,400,000 ms limit
					// gives FRESH; a timestamp in the future makes age negative, which counts as
					// STALE unless the limit is 0 or below.
					long age = now - playlistStore.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent stores it as
						// current and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, not the instance field, so it works from any component with a
	 * context. It gives UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				LOCAL_PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(LOCAL_PREFERENCES_STATUS_KEY)) {
			String statusName = prefs.getString(LOCAL_PREFERENCES_STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());
			statusResult = PlaylistStatus.valueOf(statusName);
		}
		return statusResult;
	}

	/**
	 * Send a broadcast that a playlist has been saved.
	 * @param fileName the file the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Send a broadcast that an error has occurred.
	 * @param filename the filename being processed when the error occurred - may be null
	 * @param playlistId the ID of the playlist being processed when the error occurred - may be null  
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that was current when the error was raised, so receivers can tell
		// which step failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
		}
		broadcastManager.sendBroadcast(intent);
	}

	
	private void writeStatusPreference(String preferenceName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(LOCAL_PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(preferenceName, status.name());
				// commit writes synchronously, so the new status is stored before setStatus
				// returns and before any broadcast that follows it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Set the current playlist.
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist is shared by every instance of this service and its static
		// callers; setting it here leaves the stored status untouched.
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING; an IOException reaches the same ending, because only a successful save
		// returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistStore with a loader wrapping this playlist; onDestroy leaves it
			// alone while status is SAVING, so a save in progress is not cancelled.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every status change goes through here, keeping the field and the preference in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPreference(LOCAL_PREFERENCES_STATUS_KEY, status);
	}

	/**
	 * Get the current playlist. Possibly null, if the playlist has never been loaded.
	 * @return the playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Check if we are currently expanding.
	 * @return true if expanding
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if we are currently loading or expanding.
	 * @return true if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if we are currently saving or expanding.
	 * @return true if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager must exist before onHandleIntent runs, since every outcome path
		// sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancels a pending or running load unless a save is under way, then cancels any pending
		// or running expand before the service is torn down.
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is validated, so pollers see it briefly
				// even for requests that fail at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default limit when the extra is missing: 24 × 60 × 60 × 1000 = 86,400,000 ms,
				// one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns, so a cancel overrides a playlist that was
					// read successfully; a cancelled expander from an earlier request also counts.
					if (cancelled || 
							(playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on a successful, fresh load.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						// The playlist has not been loaded, broadcast a message with the problem
						Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, tells receivers why no playlist arrived.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					}
				} else {
					// A missing or empty filename is reported as a loading error without touching
					// the file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each id defaults to 0 when absent and is passed straight to getStringArray,
					// so callers must supply all four array ids.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the flag set still asks
					// for a save; savePlaylist then rejects it and ends in ERROR_SAVING.
					boolean save = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the current playlist's id, name and metadata, so
							// the expanded playlist keeps the same identity and only its tracks
							// come from resources.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, 
									playlist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(typesId);
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.description = playlist.description;
								playlistExpander.website = playlist.website;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand or build overrides a playlist that was built.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the expanded playlist becomes current
						// and is broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						if (save) {
							// The save runs after the expanded broadcast; a failed save changes
							// the stored status from EXPANDED to ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					// No playlist is loaded, so there is nothing to expand and the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist when its inputs are valid; with
				// invalid inputs it changes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as an intent arrives, so a cancel reaches
		// the work in progress instead of waiting behind it in the worker queue.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels again any loader or expander still
				// pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed to IntentService, so it is queued and later reaches
		// onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
