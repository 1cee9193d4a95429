/*
 * An IntentService that loads, expands and saves a playlist one queued intent at a time on its
 * worker thread, and reports each outcome through local broadcasts. onHandleIntent picks a path by
 * action: LOAD reads a file through Playlist.PlaylistLoader and checks its age, EXPAND builds a
 * new playlist from the current one plus four string-array resources, and SAVE writes the current
 * playlist. Every status change goes through setStatus, which keeps it in a volatile field and in
 * shared preferences, so static helpers such as isLoadingOrExpanding can read it from other
 * components. The static currentPlaylist is set when a load or expand succeeds and is the source
 * for EXPAND and SAVE. CANCEL is handled in onStartCommand on the main thread, which marks the
 * running loader or expander cancelled.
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

public class Audio604185_PlaylistManager extends IntentService {
	// LOAD
	private static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio604185.PlaylistManager.action.LOAD";

	// EXPAND
	public static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio604185.PlaylistManager.action.EXPAND";

	/**
	 * Read with a default of 0 during EXPAND, so all four resource-id extras must name existing
	 * string arrays.
	 */
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID"; // resource id

	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID"; // resource id

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // resource id

	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // resource id

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // boolean

	private static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio604185.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio604185.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";

	/**
	 * When absent, LOAD uses one day; createLoadIntent always sends 0, which turns the age check
	 * off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Carries PlaylistStatus.name() in the NOT_LOADED and ERROR broadcasts.
	 */
	public static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev528355.app520497.Audio604185.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev528355.app520497.Audio604185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_EXPANDED = "net.mivorio.dev528355.app520497.Audio604185.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_SAVED = "net.mivorio.dev528355.app520497.Audio604185.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = "net.mivorio.dev528355.app520497.Audio604185.PlaylistManager.broadcast.ERROR";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared by every instance of this service and outlives each one within the
	 * process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this object
	 * while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Only ever set, to true, by a CANCEL intent; nothing here resets it, so it stays set for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;

	private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio604185.PlaylistManager";

	private static final String STATUS = "STATUS";

	/**
	 * Starts as UNKNOWN for each new instance, while the copy in shared preferences keeps the last
	 * recorded value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio604185_PlaylistManager() {
		super("Audio604185_PlaylistManager");
	}

	/**
	 * Returns null unless the load completed and is recent enough. STALE, NOT_FOUND and
	 * ERROR_LOADING record the reason; a cancelled load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String aFilename, long aMaxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field rather than a local so that a CANCEL arriving on the main thread can
		// reach it.
		playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader) {
			try {
				// Taken before the load starts, so the age is measured against the moment the load
				// began.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, aFilename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Loading was cancelled or failed: nothing to return
					if (playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long loadTime = playlistLoader.timestamp;
					// Example: with a max age of 86400000 and a file stamped 90000000 ms earlier,
					// the age exceeds the limit and the result is STALE; a negative age, meaning a
					// timestamp in the future, is STALE too.
					long loadAge = currentTime - loadTime;
					if (aMaxAgeMillisecs > 0
							&& (loadAge < 0 || loadAge > aMaxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the LOADED broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Recorded first so that isLoadingOrExpanding reports true for the whole load,
			// including the validation below.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked after loadPlaylist returns and takes priority over its
			// result, so a playlist that did load is neither broadcast nor made current.
			if (cancelled
					|| (null != playlistLoader && playlistLoader.isCancelled())
					|| (null != playlistExpander && playlistExpander
							.isCancelled())) {
				// User cancelled the load operation
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				// We managed to load the play list
				if (null != playlist) {
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					// Inform interested parties that the play list has
					// failed to load
					Intent messageIntent = new Intent();
					messageIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					messageIntent.putExtra(EXTRA_STATUS, status.name());
					messageIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(messageIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist target = null;
			// Copied to a local so that a later setCurrentPlaylist call cannot change the source
			// partway through expansion.
			final Playlist source = currentPlaylist;
			if (null == source) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String srcPlaylistId = source.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
					0);
			final int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			// This is the file to which the expanded playlist will be
			// saved, if saving is requested
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expanding is only done for a non-empty filename
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
			// Check cancellation, and source Playlist
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcPlaylistId);
				return;
			} else if (null != source) {
				Resources res = getResources();
				if (null != res) {
					// The expander receives only the id and name, so the other metadata is copied
					// across by hand before expand runs.
					playlistExpander = new Playlist.PlaylistExpander(
							source.id, source.name);
					if (null != playlistExpander) {
						String[] filenames = res
								.getStringArray(filesResId);
						String[] titles = res
								.getStringArray(titlesResId);
						String[] descriptions = res
								.getStringArray(descriptionsResId);
						String[] trackTypes = res
								.getStringArray(trackTypesResId);

						playlistExpander.title = source.title;
						playlistExpander.creator = source.creator;
						playlistExpander.description = source.description;
						playlistExpander.image = source.image;

						// expand takes the four arrays in parallel, and build then produces the
						// new Playlist.
						target = playlistExpander
								.expand(filenames, titles, descriptions,
										trackTypes).build();
					}
				}
			}
			// A cancel during expansion wins even when a target was built, so the result is
			// dropped.
			if (null != playlistExpander && playlistExpander.isCancelled()) {
				// The user has issued the "Stop" command.
				// Mark the Playlist as CANCELLED_EXPANDING
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcPlaylistId);
			} else if (null != target) {
				// Order matters: status first, then AudioService, then the broadcast that makes
				// the target current, and the optional save only after listeners have already
				// heard EXPANDED.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(target);
				broadcastExpanded(target, filename);
				if (saveAfterExpanding) {
					savePlaylist(target, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, srcPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; when it is null, savePlaylist records
			// ERROR_SAVING and broadcasts an error.
			final Playlist target = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(target, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtain the shared LocalBroadcastManager instance
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}
	
	

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a running or pending load is cancelled, by
		// setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			// Cancel any LOAD operation which might be in progress
			if (null != playlistLoader) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Cancel any EXPAND operation which might be in progress
		if (null != playlistExpander) {
			if (playlistExpander.isRunning()
					|| playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Handled here because IntentService runs intents one after another, so a queued
				// CANCEL would wait until the long LOAD or EXPAND it is meant to stop had ended.
				cancelled = true;
				// Cancel any EXPAND or LOAD operation which might
				// be in progress
				if (null != playlistLoader) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (null != playlist) {
			Intent messageIntent = new Intent();
			messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set the CurrentPlaylist to newly loaded Playlist
			currentPlaylist = playlist;
			messageIntent.putExtra(EXTRA_FILENAME, filename);
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(messageIntent);
		}
	}

	private void broadcastExpanded(Playlist target, String filename) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_EXPANDED);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set the CurrentPlaylist to newly expanded Playlist
		currentPlaylist = target;
		// Listeners get only the id, not the playlist itself, and read it back through
		// getCurrentPlaylist.
		messageIntent.putExtra(EXTRA_PLAYLIST_ID, target.id);
		broadcastManager.sendBroadcast(messageIntent);
	}

	private void broadcastSaved(String filename) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_SAVED);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(messageIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field as it stands, so callers call setStatus before this method.
		messageIntent.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are added only when non-null, so receivers must allow for
		// either being missing.
		if (null != filename) {
			messageIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(messageIntent);
	}

	private void saveStatusPreference(String key, PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(
				PREFS_NAME, 0);
		if (null != settings) {
			final SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The field feeds this instance's broadcasts, while the preference copy serves the static
	 * queries from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPreference(STATUS, status);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = contextWrapper
				.getSharedPreferences(PREFS_NAME, 0);
		if (null != settings) {
			if (settings.contains(STATUS)) {
				String status = settings.getString(STATUS,
						PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name.
				ret = PlaylistStatus.valueOf(status);
			}
		}
		return ret;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void savePlaylist(Playlist target, String filename) {
		// Both null and empty filenames fail here before any status change to SAVING.
		if (null == target || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Record status as SAVING
		setStatus(PlaylistStatus.SAVING);
		// Save the amended Playlist
		playlistLoader = new Playlist.PlaylistLoader(target);
		if (null == playlistLoader) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads the stored status, so it reflects the last recorded state even after the service has
	 * stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = Audio604185_PlaylistManager
				.getStatus(contextWrapper);
		if (playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Like isLoadingOrExpanding, this answers from the stored status, with SAVING in place of
	 * LOADING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = Audio604185_PlaylistManager
				.getStatus(contextWrapper);
		if (playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context applicationContext,
			String playlistFilename) {
		// An explicit intent naming this class, so it is delivered only to this service.
		Intent messageIntent = new Intent(ACTION_LOAD, null,
				applicationContext, Audio604185_PlaylistManager.class);
		messageIntent.putExtra(Audio604185_PlaylistManager.EXTRA_FILENAME,
				playlistFilename);
		// A maximum age of 0 disables the staleness check
		messageIntent.putExtra(Audio604185_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return messageIntent;
	}

	/**
	 * Every ACTION_ and BROADCAST_ constant above begins with this string.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev528355.app520497.Audio604185.PlaylistManager.";
	}

}
