/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught on the main thread in onStartCommand, which flags the running loader
 * or expander. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so readStatus and the is... helpers can report progress to other components.
 * Results go out as local broadcasts carrying the filename, the playlist id or the status name. A
 * loaded or expanded playlist becomes the static current playlist, which later expand and save
 * requests read, and an expand can chain into a save of its result.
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
import java.util.concurrent.TimeUnit;

/**
 * This service is used to load playlists from an internal file, to expand them from resources, and to save them.
 * 
 * Loading is performed asynchronously, so that the UI doesn't need to wait for playlists to load.
 * The status of any operation that is in progress can be read by calling readStatus().
 * The UI can also read the status (loading, saving, etc.) by monitoring the app's SharedPreferences.
 */
public class Audio602854_PlaylistManager extends IntentService {

	private static final String STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Held statically so it outlives a single service instance; the load and expand branches
	 * replace it, and the expand and save branches read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read and cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel request and never cleared, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the value that setStatus writes to SharedPreferences; broadcastError and the
	 * not-loaded broadcast copy its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static String getActionPrefix() {
		return "net.mivorio.dev528355.app520497.Audio602854.PlaylistManager.";
	}
	
	/**
	 * Creates the intent for loading a playlist.
	 * 
	 * @param context
	 * @param filename
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio602854_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 switches off the staleness check in loadPlaylist, so a playlist of any
		// age is accepted; a load intent without this extra gets one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Audio602854_PlaylistManager() {
		super(Audio602854_PlaylistManager.class.getSimpleName());
	}
	
	private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio602854.PlaylistManager";
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Returns UNKNOWN when no status has been written yet.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Get an instance of the Broadcast Manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent because the worker thread takes intents
			// one at a time, so a queued cancel would only run after the work it should stop; here
			// it marks the running loader or expander at once.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving, since savePlaylist reuses the loader field for
		// the save.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist newPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A failed load sets ERROR_LOADING; a cancelled one leaves the status as it was
				// (LOADING). Both return null.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return newPlaylist;
				}

				// With a max age of one day (86,400,000 ms), a timestamp two days back gives an
				// age of 172,800,000 and STALE; a timestamp later than now gives a negative age,
				// which is also STALE.
				long age = now - loader.timestamp;
				if (maxAgeInMillisecs > 0 && (age < 0 || (age > maxAgeInMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return newPlaylist;
				}

				// Only a successful load that passes the age check sets FRESH and tells the audio
				// service.
				newPlaylist = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(newPlaylist);
			}
			catch (FileNotFoundException fnfe) {
				// Each exception path leaves the result null; onHandleIntent then broadcasts
				// NOT_LOADED with this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	private void savePref(String key, String value) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor e = sharedPrefs.edit();
			if (e != null) {
				e.putString(key, value);
				// commit writes to storage before returning, so the status is stored by the time
				// setStatus returns.
				e.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error path uses the same action, so receivers tell the kind of failure apart by
		// this status name.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		savePref(STATUS_KEY, status.name());
	}

	private void savePlaylist(Playlist newPlaylist, String filename) {
		boolean success = false;
		// A null playlist or a null or empty filename skips the save and reports ERROR_SAVING.
		if (newPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// The loader field is replaced with one wrapping the playlist; onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(newPlaylist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				success = true;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
	
			if (success) {
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
					// Checked after loadPlaylist returns because a cancel from onStartCommand can
					// arrive at any point during the load; a cancelled load is reported as an
					// error with CANCELLED_LOADING, not as NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Reached on STALE, NOT_FOUND or ERROR_LOADING, and the status name tells
						// receivers which.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						if (filename != null) {
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						}
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion needs a current playlist to take its id, name and metadata from;
				// without one it fails with ERROR_EXPANDING and an error broadcast carrying
				// neither filename nor id.
				final Playlist playlist = currentPlaylist;
				
				Playlist newPlaylist = null;
				if (playlist != null) {
					// Each resource id defaults to 0 when its extra is absent; getStringArray
					// throws Resources.NotFoundException for an id it cannot find.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Catches a cancel that arrived before expansion started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									final String[] fileList = resources.getStringArray(filesResId);
									final String[] trackTitles = resources.getStringArray(titlesResId);
									final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.artist = playlist.artist;
									expander.artwork = playlist.artwork;
									expander.album = playlist.album;
									expander.genre = playlist.genre;
									newPlaylist = expander.expand(fileList, trackTitles, trackDescriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel that arrives during expansion shows here through the expander's own
					// flag.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The audio service is told before the expanded broadcast is sent and
							// before the optional save, which runs on this same worker thread.
							AudioService.onPlaylistExpanded(newPlaylist);

							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist.id);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
}
