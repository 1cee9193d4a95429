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
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio602843_PlaylistManager extends IntentService {

	/**
	 * Same text as BROADCAST_PREFIX; action and broadcast names differ only in the "action." or
	 * "broadcast." segment, so the two sets never collide.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio602843.";

	private static final String BROADCAST_PREFIX = "net.mivorio.dev528355.app520497.Audio602843.";
	
	//action for file loading
	private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
	//action for expanding a playlist from resource arrays
	private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	//action for saving a playlist to file
	private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
	//broadcast when we can't load the playlist
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 
		= BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	//broadcast when we load the playlist
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	//broadcast when we expand the playlist
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	//broadcast when we save the playlist
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
	
	//broadcast any errors
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	//res array of titles
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	//This is what we use to send our local broadcasts
	private LocalBroadcastManager broadcastManager;
	
	//the last playlist we loaded or expanded
	private static Playlist lastPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Only ever set to true, so one cancel affects every later intent this instance handles.
	 */
	private volatile boolean cancelled;

	//The preferences file and the key for the status we report
	private static final String PLAYLIST_MANAGER_PREFERENCES = ACTION_PREFIX + "PlaylistManager";
	/**
	 * Key under which setStatus stores the enum name; getStatus reads the same key.
	 */
	private static final String PLAYLIST_STATUS = "STATUS";
	
	public Audio602843_PlaylistManager() {
		super("Audio602843_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX + "PlaylistManager.";
	}

	/**
	 * Let the World-"ish" know how you are...
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it, so error broadcasts report the
		// new value.
		this.status = newStatus;
		
		// Persisted so the static getters can read the status from any context, even when this
		// service is not running.
		saveStatus(PLAYLIST_STATUS, this.status);

	}
	
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences playlistStatus = this.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (playlistStatus != null) {
				SharedPreferences.Editor editor = playlistStatus.edit();
				if (editor != null) {
						editor.putString(key, newStatus.name());
						// commit() writes synchronously; every caller of setStatus runs inside
						// onHandleIntent on the worker thread.
						editor.commit();
				}
		}

	}
	
	/**
	 * Reads the last status stored in the shared preferences.
	 * @param ctx
	 * @return the stored status, or UNKNOWN if none was stored
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences playlistStatus = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (playlistStatus != null) {
			if (playlistStatus.contains(PLAYLIST_STATUS)) {
				// The stored value is an enum name; valueOf throws IllegalArgumentException if it
				// no longer matches a PlaylistStatus constant.
				result = PlaylistStatus.valueOf(playlistStatus.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}


	/**
	 * Static, so the playlist is shared by every instance of this service and its callers, and it
	 * outlives onDestroy.
	 */
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		lastPlaylist = newPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so they report the last status written, not whether
	 * a task is running now.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		boolean result = false;

		PlaylistStatus mxStatus = getStatus(ctx);
		if ((mxStatus == PlaylistStatus.LOADING) || (mxStatus == PlaylistStatus.EXPANDING)) {
			result = true;
		}

		return result;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		
		boolean result = false;

		PlaylistStatus mxStatus = getStatus(ctx);
		if (mxStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		boolean result = false;

		PlaylistStatus mxStatus = getStatus(ctx);
		if ((mxStatus == PlaylistStatus.SAVING) || (mxStatus == PlaylistStatus.EXPANDING)) {
			result = true;
		}

		return result;
	}
	
	/*
	 * Builds an intent that loads the given file without checking its age
	 */
	static Intent createLoadIntent(Context context, String fileName) {

		Intent pmIntent = new Intent(ACTION_LOAD, null, context, Audio602843_PlaylistManager.class);
		
		pmIntent.putExtra(EXTRA_FILENAME, fileName);
		
		// A max age of 0 turns off the age check in loadPlaylist, so the file loads however old it
		// is.
		pmIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return pmIntent;
	}
	
	/**
	 * Loads the playlist stored in the given file. With a positive maxAge,
	 * a file older than maxAge (or dated in the future) is reported as stale
	 * and not loaded.
	 * @param localFile
	 * @param maxAge
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String localFile, long maxAge) {

		Playlist result = null;
		
		fileTask = new Playlist.PlaylistLoader();
		
		if (fileTask != null) {
			try {
				// Taken before open(), so the time spent opening does not count toward the file's
				// age.
				long remoteUpdatedTimestamp = System.currentTimeMillis();
				
				fileTask.load(Audio602843_PlaylistManager.this, localFile);
				
				// On cancel or failure, result stays null. A failure sets ERROR_LOADING; a cancel
				// leaves the status as the caller set it (LOADING).
				if ((fileTask.isCancelled() || (fileTask.hasFailed() == true))) {
					// whoops, we got cancelled! bail out early!
					if (fileTask.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long localLastModified = fileTask.timestamp;
					//check the timing; do we need a refresh?
					long modifiedDifference = (remoteUpdatedTimestamp - localLastModified);
					
					// Example: now is 10,000 ms and the file was modified at 4,000 ms, a
					// difference of 6,000. With maxAge 5,000 the file is stale; with maxAge 0 it
					// loads.
					if (
							//only check the age if a maximum age was given
							(maxAge > 0) && (
							//a file from the future counts as stale
							(modifiedDifference < 0) || 
							//how big are the gaps of time? check up against the simple "age" criteria
							(modifiedDifference > maxAge))) {
						//specifically mark this as stale...
						setStatus(PlaylistStatus.STALE);						
					} else {

						//recent enough; read the playlist from the file
						result = fileTask.getPlaylist(this);
						
						// FRESH is set only after getPlaylist returns; if reading throws, the
						// catch sets ERROR_LOADING instead.
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException must stay ahead of IOException, its superclass, or the
				// catch order will not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {

				ex.printStackTrace();
				// This sets the status only; onHandleIntent reports the null result.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Saves the provided playlist. Handles errors, on failure, broadcasts 
	 * which file we were trying to save to.
	 * @param thePlaylist
	 * @param destination
	 */
	private void savePlaylist(Playlist thePlaylist, String destination) {
		// A null playlist, or a null or empty destination, skips the write and falls through to
		// ERROR_SAVING.
		if (thePlaylist != null) {
			if ((destination != null) && (!"".equals(destination))) {

				//tell everyone we're saving stuff
				setStatus(PlaylistStatus.SAVING);
				
				// Reuses fileTask, so a cancel or onDestroy sees this writer; onDestroy leaves it
				// alone while the status is SAVING.
				fileTask = new Playlist.PlaylistLoader(thePlaylist);
				
				if (fileTask != null) {
					try {
						fileTask.save(Audio602843_PlaylistManager.this, destination);
						
						setStatus(PlaylistStatus.SAVED);
						
						broadcastPlaylistSaved(destination);

						// Returning here keeps a successful save from reaching the error path
						// below.
						return;
					} catch (IOException ex) {
						// Falls through to ERROR_SAVING below.
						ex.printStackTrace();
						//whoops!
					}
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);

		// destination may be null here, in which case no filename extra is sent.
		broadcastError(destination, null);
	}
	
	/**
	 * This when a file's been saved
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		
		// The action sent by the request
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	// Adds the category DEFAULT to the Intent
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add the data to the Intent
		localIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(localIntent);		
	}
	
	private void broadcastError(String filename, String playlistId) {
		
		// Receivers get the current status name, so callers set the error status before calling
		// this.
		Intent localIntent = new Intent();
		
		// The action sent by the request
		localIntent.setAction(BROADCAST_ERROR);
    	// Adds the category DEFAULT to the Intent
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add the data to the Intent
		localIntent.putExtra(EXTRA_STATUS, status.name());
		// Each extra is added only when it is non-null, so receivers must allow for either one
		// being absent.
		if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(localIntent);		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Locate the Local Broadcast Manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Kill any running tasks
		
		if (status != PlaylistStatus.SAVING) {
			// While saving, the loader is not marked cancelled, so a save in progress is left to
			// finish.
			if (fileTask != null) {
				if (fileTask.isRunning() || (fileTask.isPending() == true)) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		// The expander is cancelled whatever the status.
		if ((expandTask != null) && (expandTask.isRunning() || (expandTask.isPending() == true))) expandTask.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		//if we're getting a cancellation...
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time. Queued behind a running load or expand, it would arrive only after
			// that work ends.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (fileTask != null) fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expandTask != null) expandTask.cancel();
				
				stopSelf();
			}
		}
		// The cancel intent is still queued through super; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles loading, expanding and saving requests
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				//tell everyone we're loading stuff
				setStatus(PlaylistStatus.LOADING);
				
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age defaults to one day: 1000 * 60 * 60 * 24 =
				// 86,400,000 ms. createLoadIntent always sends 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

				if ((file == null) || ("".equals(file))) {
					//tell everyone we can't load the resource
					setStatus(PlaylistStatus.ERROR_LOADING);
					// file may be null here, in which case no filename extra is sent.
					broadcastError(file, null);
				} else {
					//handle loading the playlist
					Playlist playlist = loadPlaylist(file, maxAge);
					
					//if we were cancelled, don't do anything else...
					if ((cancelled) || 
							((fileTask != null) && fileTask.isCancelled()) || 
							((expandTask != null) && (expandTask.isCancelled() == true))) {

						//tell everyone loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Cancellation replaces whatever status loadPlaylist set, even if a
						// playlist was read. expandTask may be left over from an earlier expand in
						// this instance.
						broadcastError(file, null);

						return;
					}
					
					// lastPlaylist changes only on a successful load that was not cancelled.
					if (playlist != null) {
						
						if (playlist != null) {
							Intent localIntent = new Intent();
							
							// The action sent by the request
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					    	// Adds the category DEFAULT to the Intent
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Add the data to the Intent
							lastPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, file);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						//tell everyone we can't load the playlist
						Intent localIntent = new Intent();
						
						// The action sent by the request
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    	// Adds the category DEFAULT to the Intent
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Add the data to the Intent
						localIntent.putExtra(EXTRA_STATUS, status.name());
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						localIntent.putExtra(EXTRA_FILENAME, file);

						
						broadcastManager.sendBroadcast(localIntent);
					}
					
				}
			} else if (ACTION_EXPAND.equals(action)) {
				//tell everyone we're expanding stuff
				setStatus(PlaylistStatus.EXPANDING);

				// A snapshot of the static field, so later assignments to lastPlaylist do not
				// change the source of this expansion.
				final Playlist srcPlaylist = lastPlaylist;
				
				if (srcPlaylist != null) {
					// All four ids must name string-array resources. A missing extra gives 0, and
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist.
					int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String destFile = intent.getStringExtra(EXTRA_FILENAME);
					// An empty destFile disables saving. A null one leaves the choice to the flag,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpansion = (("".equals(destFile)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// do the expansion...

					Playlist mx = null;
					
					//should we keep going or should we just bail...
					if (( cancelled )) {
						// someone gave up
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, srcPlaylist.id);
						return;
					
					} else {

						if (srcPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// initialize the expander...
								expandTask = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
								if (expandTask != null) {
										
									// Load the file/title/etc. resources
									String[] files = resources.getStringArray(fileRes);
									String[] titles = resources.getStringArray(titleRes);
									String[] descriptions = resources.getStringArray(descriptionRes);
									String[] trackTypes = resources.getStringArray(trackTypeRes);
									
									// Grab other auxiliary data from the original Playlist
									expandTask.title = srcPlaylist.title;
									expandTask.author = srcPlaylist.author;
									expandTask.description = srcPlaylist.description;
									expandTask.artwork = srcPlaylist.artwork;
									
									//do the expansion
									mx = expandTask.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
						
					//if we were cancelled, bail now...
					if (expandTask != null && expandTask.isCancelled()) {
						// Checked after build too, so a cancel during expand discards mx even
						// when it was built.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, srcPlaylist.id);
							
						// we've been cancelled; bail out.
						return;
					}
					
					//tell everyone how things went...
					if (mx != null) {
						//tell everyone we've finished expanding stuff
						setStatus(PlaylistStatus.EXPANDED);
						
						// Passed mx, the expanded playlist.
						AudioService.onPlaylistExpanded(mx);
						
						//tell everyone we've got a new playlist
						if (mx != null) {
							Intent localIntent = new Intent();
							
							// The action sent by the request
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	// Adds the category DEFAULT to the Intent
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Add the data to the Intent
							lastPlaylist = mx;
							// lastPlaylist now holds the expanded playlist, so a later SAVE writes
							// mx rather than the source.
							localIntent.putExtra(EXTRA_PLAYLIST_ID, mx.id);

							broadcastManager.sendBroadcast(localIntent);
						}

						//handle saving if we need to
						if (saveAfterExpansion == true) {
							// Runs after EXPANDED was set, so the status ends as SAVED or
							// ERROR_SAVING.
							savePlaylist(mx, destFile);
						}
						
						
					} else {
						//tell everyone we can't expand the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, srcPlaylist.id);

					}
				} else {
					//nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// No playlist has been loaded, so the error carries neither a filename nor an
					// id.
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				//tell everyone we're saving stuff
				setStatus(PlaylistStatus.SAVING);
				
				// savePlaylist sets SAVING again; a null lastPlaylist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
}
