/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file with
 * Playlist.PlaylistLoader and keeps the result in the static currentPlaylist only if it is recent
 * enough. An expand takes that stored playlist plus four string-array resources, builds a larger
 * playlist with Playlist.PlaylistExpander, replaces currentPlaylist and can chain a save. Expand
 * and save therefore need an earlier load or a setCurrentPlaylist call. Each setStatus call is
 * also written to SharedPreferences, so the static helpers can read the status from other
 * components, while cancel intents are acted on in onStartCommand on the main thread.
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

public class Audio602902_PlaylistManager extends IntentService {
	public static final String PACKAGE_NAME = "net.mivorio.dev528355.app520497";
	public static final String PLAYLIST_MANAGER_ACTION_BASE = PACKAGE_NAME + ".Audio602902.PlaylistManager.";
	
	private static final String ACTION_LOAD =
			PLAYLIST_MANAGER_ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND =
			PLAYLIST_MANAGER_ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE =
			PLAYLIST_MANAGER_ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL =
			PLAYLIST_MANAGER_ACTION_BASE + "action.CANCEL";
	
	public static final String PLAYLIST_LOADED_BROADCAST =
			PLAYLIST_MANAGER_ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST =
			PLAYLIST_MANAGER_ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST =
			PLAYLIST_MANAGER_ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST =
			PLAYLIST_MANAGER_ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	
	public static final String ERROR_BROADCAST =
			PLAYLIST_MANAGER_ACTION_BASE + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME =
			PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS =
			PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 86,400,000 ms, one day; used only when a load intent carries no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000;
	
	private static final String PLAYLIST_MANAGER_PREFERENCES = "net.mivorio.dev528355.app520497.Audio602902.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives this service instance, since an IntentService stops itself
	 * once its queue is empty; the static accessors at the end share it with other classes.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set on the main thread by onStartCommand and never reset, so any later load or expand
	 * handled by this same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so any file that loads without error
	 * is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio602902_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_BASE;
	}

	public Audio602902_PlaylistManager() {
		super("Audio602902_PlaylistManager");
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
	 * expander that onHandleIntent is still running. The cancel intent is still handed to super,
	 * so it is queued and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while status is SAVING, so a save in progress is allowed to finish
	 * its write when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				
				// A missing or empty filename gives ERROR_LOADING and an error broadcast without
				// creating a loader.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked only after the load returns; the expander check also
					// matches an expander left over from an earlier expand in this instance.
					if (this.cancelled
							|| (this.playlistLoader != null && this.playlistLoader.isCancelled())
							|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist == null) {
						//broadcast "No playlist loaded"
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, for example STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
					
					// currentPlaylist is assigned before the broadcast is sent, so a receiver that
					// calls getCurrentPlaylist sees the new playlist.
					if (playlist != null) {
						//broadcast "Playlist loaded"
						currentPlaylist = playlist;
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				String playlistId;
				Playlist playlist;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				String filename;
				boolean saveAfterExpanding;
				
				// Expanding needs a playlist from an earlier load, expand or setCurrentPlaylist;
				// without one the request fails with ERROR_EXPANDING.
				playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// A missing extra gives resource id 0, and getStringArray then throws
				// Resources.NotFoundException, which nothing here catches.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Only an empty filename blocks the chained save; a null filename passes this test
				// and savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
				saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = this.getResources();
					if (playlist != null && resources != null) {
						// Stored in the field before expand runs, so a cancel arriving in
						// onStartCommand can stop it partway.
						this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (this.playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							this.playlistExpander.artist = playlist.artist;
							this.playlistExpander.genre = playlist.genre;
							this.playlistExpander.album = playlist.album;
							this.playlistExpander.image = playlist.image;
							newPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Cancellation wins even if expand still returned a playlist, so a cancelled
				// result is never published or saved.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is handed the new playlist before the broadcast goes out and
					// before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(newPlaylist);
					
					//broadcast "Playlist expanded"
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// The chained save runs on the same worker thread within this intent, so SAVED
					// or ERROR_SAVING follows EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Both save paths share this check: a null playlist, for instance when nothing has been
		// loaded yet, or a null or empty filename gives ERROR_SAVING.
		if (playlist == null ||	filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
		}
		
		// Kept in the field so onDestroy can see it; status SAVING stops onDestroy from cancelling
		// it. SAVED is set only when save returns without an IOException.
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (this.playlistLoader == null) {
			return;
		} else {
			try {
				this.playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Returns null for any outcome except a fresh load. now is taken before the read, so age is
	 * measured from when the request started. Example: max age 86,400,000 and a timestamp
	 * 90,000,000 ms before now give an age of 90,000,000, which is over the limit, so the status
	 * is STALE and null is returned. A negative age, from a timestamp later than now, is also
	 * STALE unless max age is 0 or below.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try
			{
				final long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				// A cancelled loader that has not failed leaves status at LOADING; the caller
				// detects the cancellation through isCancelled.
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
					if (this.playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				final long playlistAge = now - this.playlistLoader.timestamp;
				if (maxAgeMillisecs <= 0
						|| (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
					playlist = this.playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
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
	 * commit writes synchronously; this runs on the worker thread, so the write does not block the
	 * UI thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		persistStatus(KEY_STATUS, status);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		//broadcast "Playlist saved"
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		//broadcast "Error"
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These helpers read the persisted value rather than the field, so they work without a service
	 * instance. The value stays at the last status set until the next setStatus, even after the
	 * service stops.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been persisted yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			String statusString = preferences.getString(KEY_STATUS, status.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		
		return status;
	}
	
	/**
	 * Static accessors let other classes read or replace the playlist that expand and save operate
	 * on.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
