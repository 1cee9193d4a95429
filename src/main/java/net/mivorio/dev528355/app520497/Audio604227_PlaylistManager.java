/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step goes through setStatus, which keeps the
 * status in a field and also writes it to shared preferences, so the static isExpanding-style
 * helpers can read it from other components. A load stores its result in the static lastPlaylist.
 * Expand builds a new playlist from that playlist's metadata plus four string-array resources, and
 * can then save it. Cancel is handled in onStartCommand on the main thread by setting a volatile
 * flag and cancelling the running loader or expander.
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

public class Audio604227_PlaylistManager extends IntentService {
	/**
	 * Every ACTION_ constant below begins with this prefix; the EXTRA_ keys do not.
	 */
	static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.";

	/**
	 * Requests handled in onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	static final String ACTION_MANAGER_LOAD = "net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.action.LOAD";
	static final String ACTION_MANAGER_EXPAND = "net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.action.EXPAND";
	static final String ACTION_MANAGER_SAVE = "net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.action.SAVE";
	static final String ACTION_MANAGER_CANCEL = "net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.action.CANCEL";

	/**
	 * Outcome actions sent through LocalBroadcastManager, so only receivers in this process get
	 * them.
	 */
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR = "net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.broadcast.ERROR";
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum playlist age in milliseconds; 0 turns the age check off, and a missing extra
	 * defaults to 24 hours in onHandleIntent.
	 */
	static final String EXTRA_MAX_AGE = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the preferences file; KEY_STATUS holds the enum name of the latest status.
	 */
	static final String SHARED_PREFS_KEY = "net.mivorio.dev528355.app520497.Audio604227.PlaylistManager";
	static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance; load and expand replace it, and expand and
	 * save read it.
	 */
	private static Playlist lastPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and not cleared in this class; a new service instance starts with it
	 * false.
	 */
	private volatile boolean cancelled;

	public Audio604227_PlaylistManager() {
		super("Audio604227_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, so loadPlaylist skips the staleness check for intents built here.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_MANAGER_LOAD,
		                           null,
		                           context,
		                           Audio604227_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L); // no age limit
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Loads the playlist from the given file.
	 */
	private Playlist loadPlaylist(String filename, long lastModified) {
		// Stored in the field before loading so a cancel arriving on the main thread can reach
		// this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		Playlist pl = null;
		try {
			// Taken before the read, so the age is measured from the moment loading began.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A loader that was cancelled without failing sets no status here and makes the method
			// return null.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				// Example: max age 86,400,000 and a file stamped 90,000,000 ms before now gives
				// age > max, so STALE and null. A timestamp in the future gives a negative age,
				// which is also stale.
				if (lastModified > 0 && (age < 0 || age > lastModified)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					pl = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about a fresh playlist, before the manager
					// broadcasts it.
					AudioService.onPlaylistLoaded(pl);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException because it is a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Null when the file is stale, missing, failed or cancelled.
		return pl;
	}

	// Get the playlist manager status
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
		// name.
		if (prefs != null && prefs.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/** Broadcasts the current error status. */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field, which callers set to the error status just before calling.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	// Save the playlist manager status
	private void saveStoredStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so the new status can be read as soon as setStatus
				// returns.
				edit.commit();
			}
		}
	}

	static void setLastPlaylist(final Playlist pl) {
		lastPlaylist = pl;
	}

	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist or a null or empty filename skips the write and goes straight to
		// ERROR_SAVING.
		boolean isError = (pl == null || filename == null || "".equals(filename));
		if (!isError) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps pl; onDestroy leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null)
				try {
					loader.save(this, filename);
					// SAVED is recorded before receivers are told, so a receiver that reads the
					// stored status sees SAVED.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					isError = true;
					e.printStackTrace();
				}
		}
		if (isError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Updates the playlist manager status
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStoredStatus(KEY_STATUS, status);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * These helpers read the stored status, not the field, so they work without a service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus st = getStoredStatus(contextWrapper);
		return st == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus st = getStoredStatus(contextWrapper);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus st = getStoredStatus(contextWrapper);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}

	// Called when initializing the service object.
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager, so they depend on onCreate having run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Called when terminating the service object.
	@Override
	public void onDestroy() {
		// Saving is not cancelled; only load and expand tasks are.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/** Executes the intent actions. */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers queued intents here one by one on a single worker thread.
		if (intent != null) {
			final String action = intent.getAction();

			// to load
			if (ACTION_MANAGER_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Missing extra means 24 hours; createLoadIntent passes 0 instead.
				long lastModified = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist pl;
					// Loads the playlist, unless it is older than the maximum age.
					pl = loadPlaylist(filename, lastModified);
					// Cancellation is checked before the result, so a cancel overrides a playlist
					// that did load.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// canceled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						// Notifies that the playlist has been loaded
						if (pl != null) {
							final Intent newIntent = new Intent();
							newIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Updated before the broadcast so receivers calling getLastPlaylist
							// get this playlist.
							lastPlaylist = pl;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						final Intent newIntent = new Intent();
						newIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason the load produced nothing, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			// to expand
			} else if (ACTION_MANAGER_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so a concurrent setLastPlaylist does not change the base used here.
				Playlist basePlaylist = lastPlaylist;
				if (basePlaylist != null) {
					String playlistId = basePlaylist.id;

					Playlist pl = null;
					// A missing resource-id extra defaults to 0, which getStringArray cannot
					// resolve, so it throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						// Get the resources
						Resources res = getResources();
						if (res != null) {
							// Prepare to expand the contents
							expander = new Playlist.PlaylistExpander(basePlaylist.id,
							                                         basePlaylist.name);
							if (expander != null) {
								// Get the arrays from the resource file
								String[] arrayOfFiles = res.getStringArray(filesResId);
								String[] arrayOfTitles = res.getStringArray(titlesResId);
								String[] arrayOfDescriptions = res.getStringArray(descriptionsResId);
								String[] arrayOfTrackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist takes its artist, artwork, album and genre
								// from the base playlist.
								expander.artist = basePlaylist.artist;
								expander.artwork = basePlaylist.artwork;
								expander.album = basePlaylist.album;
								expander.genre = basePlaylist.genre;
								// Expand the contents
								pl = expander.expand(arrayOfFiles,
								                     arrayOfTitles,
								                     arrayOfDescriptions,
								                     arrayOfTrackTypes).build();
							}
						}
					}

					// Checks the status
					if (expander != null && expander.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// A cancelled expander wins over any built result, and the broadcast
						// carries the base playlist's id.
						broadcastError(null, playlistId);
					} else if (pl != null) {
						// expanded
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist; lastPlaylist is switched to
						// it just below.
						AudioService.onPlaylistExpanded(pl);

						// Notifies that the playlist has been expanded
						if (pl != null) {
							final Intent newIntent = new Intent();
							newIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist switches to the expanded playlist only after
							// AudioService has received it.
							lastPlaylist = pl;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						if (saveAfterExpanding) {

							// Runs on the same worker thread, so the status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(pl, filename);

						}
					} else {
						// error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No base playlist exists yet, so a load must succeed before an expand.
					broadcastError(null, null);
				}

			// to save
			} else if (ACTION_MANAGER_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist currently holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist pl = lastPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);

			// to cancel
			} else if (ACTION_MANAGER_CANCEL.equals(action)) {
				// cancel (see onStartCommand)
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy.
			final boolean cancel = (ACTION_MANAGER_CANCEL.equals(action));
			if (cancel) {
				cancelled = true;
				// Cancels the loader task.
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				// If it is expanding, we cancel it.
				if (expander != null)
					expander.cancel();
				// We stop the service, so it doesn't do anything else.
				stopSelf();
			}
		}
		// The cancel intent is still queued through super, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
