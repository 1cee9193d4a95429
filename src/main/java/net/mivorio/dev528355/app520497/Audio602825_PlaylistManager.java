/*
 * Runs playlist load, expand and save jobs as queued intents on the IntentService worker thread,
 * and reports each outcome with a local broadcast. Each job records its progress as a
 * PlaylistStatus, both in a volatile field and in private SharedPreferences, so the static helpers
 * can answer status queries without a service instance. The playlist that was last loaded or
 * expanded sits in a static field, and EXPAND and SAVE read it, so a LOAD or a setCurrentPlaylist
 * call must come first. A cancel request is taken in onStartCommand, which sets flags that
 * onHandleIntent checks once the work returns.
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

public class Audio602825_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio602825.PlaylistManager.";
	
	private static final String BROADCAST_ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio602825.PlaylistManager.broadcast.";
	
	// Intent extras use a prefix without the activity name
	private static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.extra.";
	
	private static final String PREFERENCES_NAME = "net.mivorio.dev528355.app520497.Audio602825.PlaylistManager";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	/**
	 * Unlike the extra keys below, this plain key names the status entry inside the preferences
	 * file, not an intent extra.
	 */
	private static final String PLAYLIST_STATUS_KEY = "STATUS";
	
	private static final String PLAYLIST_MAX_AGE_MILLISECS_KEY = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_FILENAME_KEY = EXTRA_PREFIX + "FILENAME";
	private static final String PLAYLIST_ID_KEY = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String PLAYLIST_STATUS_EXTRA_KEY = EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_FILES_RES_KEY = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String PLAYLIST_TITLES_RES_KEY = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String PLAYLIST_DESCRIPTIONS_RES_KEY = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_TRACK_TYPES_RES_KEY = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_SAVE_AFTER_EXPANDING_KEY = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by onStartCommand and read on the worker thread after a load, or before an expand
	 * starts.
	 */
	private volatile boolean cancelled;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Audio602825_PlaylistManager() {
		super("Audio602825_PlaylistManager");
	}
	
	/**
	 * Puts a max age of 0, which makes loadPlaylist skip the age check, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio602825_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILENAME_KEY, filename);
		intent.putExtra(PLAYLIST_MAX_AGE_MILLISECS_KEY, 0l);
		return intent;
	}

	/**
	 * Reads the persisted status, which outlives the service; with no stored entry it gives
	 * UNKNOWN. valueOf throws IllegalArgumentException if the stored text is not an enum constant
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. If the loader
	 * is cancelled without an exception, the status stays as the caller left it (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// FRESH is applied only on the accepting branch; the catch blocks overwrite this with
		// their own status.
		PlaylistStatus resultStatus = PlaylistStatus.FRESH;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// time becomes the file's age. For example, with a max age of 3600000 and a
					// timestamp 1000 ms in the past, time is 1000, so the playlist is accepted. A
					// timestamp in the future gives a negative age and counts as STALE.
					time -= loader.timestamp;
					if (maxAgeMillisecs <=  0 || (time >= 0 && time <= maxAgeMillisecs)) {
						result = loader.getPlaylist(this);
						setStatus(resultStatus);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Returns from inside the try, so the setStatus after the catch blocks runs only
				// when load threw.
				return result;
			}
			catch (FileNotFoundException e) {
				resultStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				resultStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(resultStatus);
		}
		return result;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so once setStatus returns, getStatus from another component
		// already sees the new value.
		saveStatus(PLAYLIST_STATUS_KEY, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME , Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(intent);
	}
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, so receivers can tell which failure it was, for example
        // CANCELLED_LOADING or ERROR_SAVING.
        intent.putExtra(PLAYLIST_STATUS_EXTRA_KEY, status.name());
        if (filename != null) {
			intent.putExtra(PLAYLIST_FILENAME_KEY, filename);	
        }
        if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_KEY, playlistId);	
        }
        broadcastManager.sendBroadcast(intent);
        
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as true, so every path that misses the success step reports ERROR_SAVING with an
		// error broadcast: a null playlist, a null or empty filename, or an IOException.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					error = false;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, so destroying the service does not flag a save in
		// progress as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before any checks, so isLoadingOrExpanding is already true while the load
				// runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PLAYLIST_FILENAME_KEY);
				// 86400000 ms is 24 hours; this applies only when the intent lacks the extra, and
				// createLoadIntent always supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS_KEY, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Catches a cancel that arrived through onStartCommand during the load,
					// whether it reached the flag, the loader or the expander.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
						        Intent bcIntent = new Intent();
						        bcIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // Assigned before the broadcast, so a receiver that calls
						        // getCurrentPlaylist gets this playlist.
						        currentPlaylist = playlist;
						        bcIntent.putExtra(PLAYLIST_FILENAME_KEY, filename);
						        bcIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
				    			broadcastManager.sendBroadcast(bcIntent);
							}
						}
						else {
					        Intent bcIntent = new Intent();
					        bcIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // The status here can be STALE, NOT_FOUND or ERROR_LOADING.
					        bcIntent.putExtra(PLAYLIST_STATUS_EXTRA_KEY, status.name());
					        bcIntent.putExtra(PLAYLIST_FILENAME_KEY, filename);
			    			broadcastManager.sendBroadcast(bcIntent);
						}
					}
					else {
						// A cancel is reported as an error broadcast carrying CANCELLED_LOADING,
						// not as PLAYLIST_NOT_LOADED.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				final Playlist playlist = currentPlaylist;
				Playlist result = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// The caller must supply all four array IDs. A missing extra yields 0, which
					// is not a valid resource, so getStringArray would throw
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(PLAYLIST_FILES_RES_KEY, 0);
					final int titlesResId = intent.getIntExtra(PLAYLIST_TITLES_RES_KEY, 0);
					final int descriptionsResId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_KEY, 0);
					final int trackTypesResId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_KEY, 0);
					final String filename = intent.getStringExtra(PLAYLIST_FILENAME_KEY);
					// With no filename extra, filename is null and the test passes, so the later
					// save runs with null and ends in ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING_KEY, false);
					// A cancel that arrived before the expansion began stops the job here, without
					// building an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Only the id and name go through the constructor; the other
								// playlist metadata is copied onto the expander so the built
								// result keeps it.
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.link = playlist.link;
								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before result, so a cancelled expansion is reported as
					// CANCELLED_EXPANDING even if it produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist;
						// currentPlaylist is replaced by the result just below.
						AudioService.onPlaylistExpanded(result);
				        if (result != null) {
					        Intent bcIntent = new Intent();
					        bcIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        currentPlaylist = result;
					        bcIntent.putExtra(PLAYLIST_ID_KEY, result.id);
			    			broadcastManager.sendBroadcast(bcIntent);
				        }
				        // Saving follows the EXPANDED broadcast, so receivers see EXPANDED first
				        // and then SAVED or an error from savePlaylist.
				        if (saveAfterExpand) {
				        	savePlaylist(result, filename);
				        }
					}
					else {
						// Error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its arguments are valid. Setting it
				// here first means even a rejected save passes through SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_FILENAME_KEY));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
					// stopSelf ends the service, and onDestroy then cancels any pending or running
					// loader and expander again.
					stopSelf();
			}
		}
		// The cancel intent is still passed to super and queued, and onHandleIntent ignores it
		// when it is reached.
		return super.onStartCommand(intent, flags, startId);
	}

}
