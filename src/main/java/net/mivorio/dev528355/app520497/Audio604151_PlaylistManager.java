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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio604151_PlaylistManager extends IntentService {

	/**
	 * Prefix for unique actions
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio604151.PlaylistManager.";

	/**
	 * Action to load playlist
	 *
	 * Required extras
	 *  -- {@link #EXTRA_FILENAME} name of file to load playlist from
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action to expand the playlist created during the load action
	 *
	 * Required extras
	 *  -- {@link #EXTRA_FILES_RES_ID} - Resource id of the custom string array containing the names of the audio files
	 *  -- {@link #EXTRA_TITLES_RES_ID} - Resource id of the custom string array containing track titles
	 *  -- {@link #EXTRA_DESCRIPTIONS_RES_ID} - Resource id of the custom string array containing track descriptions
	 *  -- {@link #EXTRA_TRACK_TYPES_RES_ID} - Resource id of the custom string array containing the track types
	 *
	 * Optional extras
	 *  -- {@link #EXTRA_FILENAME} name of file to save expanded playlist to
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Action to save existing playlist
	 *
	 * Required extras
	 * -- {@link #EXTRA_FILENAME} name of file to save playlist to
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Action to cancel in progress load/expand
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast when playlist saved
	 * -- {@link #EXTRA_FILENAME} name of file playlist has been saved to
	 */
	private static final String BROADCAST_PLAYLIST_SAVED	= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast when playlist loaded
	 * -- {@link #EXTRA_FILENAME} name of file that playlist was loaded from
	 * -- {@link #EXTRA_PLAYLIST_ID} id of the playlist that has been loaded
	 */
	private static final String BROADCAST_PLAYLIST_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast when playlist expanded
	 * -- {@link #EXTRA_PLAYLIST_ID} id of the playlist that has been expanded
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast if unable to load playlist
	 * -- {@link #EXTRA_FILENAME} name attempted to load playlist from
	 * -- {@link #EXTRA_STATUS} name of {@link net.mivorio.dev528355.app520497.PlaylistStatus} indicating why load failed
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast when load, expansion or save cancelled or error encountered
	 * -- {@link #EXTRA_FILENAME} name attempted to load or save playlist
	 * -- {@link #EXTRA_PLAYLIST_ID} id of playlist attempted to expand
	 */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";  

	/**
	 * Extra for unique filename
	 *
	 * Name of the playlist file
	 */
	private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";

	/**
	 * Extra for max playlist age
	 *
	 * Number of milliseconds past which the saved playlist is considered stale.
	 * A value of zero disables the check. Default is 24 hours.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra for id of string array containing the names of the audio files
	 */
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra for id of string array containing the title of each audio track
	 */
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra for id of string array containing the description of each audio track
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra for id of string array containing the track type of each audio file
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra for id of playlist that loaded or failed to load
	 */
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra for a boolean flag indicating that a newly created playlist
	 * will be saved after expanding.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extra for the status of a playlist after an error
	 */
	private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";

	/*
	 * LocalBroadcastManager for broadcasting playlist loaded/saved
	 */
	private LocalBroadcastManager broadcastManager;

	/*
	 *  Returns an intent that loads the given playlist file and can be passed to startService()
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		// Explicit component intent, so it is delivered only to this service and not to other
		// apps.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604151_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		// Zero turns off the staleness check, so a load started from here never ends as STALE,
		// however old the saved file is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		// Always load
		return intent;
	}

	/**
	 * Provides this service's action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    /**
     * Static, so it is shared by every instance in the process and outlives the service. It is set
     * only after a successful load or expand, or through setSharedPlaylist.
     */
    private static Playlist sharedPlaylist = null;

	/*
	 * Indicates the current status of the playlist and any save/load activity
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio604151_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio604151_PlaylistManager");
	}

	/*
	 * Loads a playlist saved in a file
	 */
	private Playlist loadPlaylist(String file, long maxAge) {
		Playlist playlist = null;

        // Stored in the field rather than a local so that a cancel arriving through onStartCommand
        // reaches the loader that is running now.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			try {
                // The time is taken before the load starts. For example, with maxAge 86400000 and
                // a file stamped 90000000 ms before this moment, the age exceeds maxAge and the
                // playlist is STALE.
                long time = System.currentTimeMillis();
                loader.load(this, file);
				// A cancelled load returns null here without changing status, and the caller works
				// out the outcome; a failed one sets ERROR_LOADING.
				boolean cancelled = loader.isCancelled() || loader.hasFailed();
                if (!cancelled) {
                    long age = time - loader.timestamp;
                    // A maxAge of zero or less skips the check. A negative age, meaning a
                    // timestamp later than now, also counts as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			} 
			// Only reached after one of the exceptions above.
			setStatus(status);
		}
		return playlist;
	}

	/*
	 * Indicates current state of loading or expanding a playlist.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name is the action prefix without its trailing dot. It must match
		// the name used in saveStatus.
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/*
	 * Indicates whether a load or expansion is currently in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts both as loading and as saving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Indicates whether a save or expansion is currently in progress.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Indicates whether an expansion is currently in progress.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/*
	 * Broadcast that save of the playlist is complete
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		// With this category set, a receiver's IntentFilter must list CATEGORY_DEFAULT or it won't
		// match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/*
	 *  Broadcast that a load, expansion or save was cancelled or failed
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it is when called, so setStatus has to run before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Obtain the local broadcast manager
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here because onHandleIntent runs intents one at a time. A queued
			// cancel would only be seen after the running load or expand had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping triggers onDestroy, which cancels whatever loader or expander is still
				// active.
				stopSelf();
			} 
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Cancel a running loader or expander when the service is destroyed.
	 * Don't interrupt a save!
	 */
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish so the playlist file is not cut short.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * Update status and share with everybody who's interested
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted so activities can read it through getStatus without binding to the service.
		saveStatus("STATUS", status);
	}

	/*
	 * Save simple data item for common use by service and activity
	 */
	private void saveStatus(String key, PlaylistStatus val) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() -1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, val.name());
				// commit writes synchronously, so the status is stored before the next step reads
				// it or broadcasts it.
				edit.commit();
			}
		}
	}

	/*
	 * Retrieve the loaded playlist for this process
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/*
	 * Save the loaded playlist for sharing with any service that is
	 * running in the same process
	 */
	static void setSharedPlaylist(Playlist newPlaylist) {
		sharedPlaylist = newPlaylist;
	}
	
	/*
	 * Save the currently loaded playlist
	 */
	private void savePlaylist(Playlist playlist, String saveAsFile) {
		// A null playlist, or a null or empty file name, ends as ERROR_SAVING.
		if (playlist != null && saveAsFile != null && !"".equals(saveAsFile)) {	
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so the guard in onDestroy sees this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, saveAsFile);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(saveAsFile); 
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when a precondition fails or the save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveAsFile, null);
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Resources resources = null;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default maxAge is 24 hours: 24 * 60 * 60 * 1000 =
				// 86400000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);		
				if (file != null && !"".equals(file)) {
					Playlist playlist = loadPlaylist(file, maxAge);
					// A cancel may be recorded on the service flag, the loader or the expander, so
					// all three are checked.
					boolean cancelled = this.cancelled  
						|| (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled());
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					} else if (playlist != null) {
						if (playlist != null) {
                            Intent returnIntent = new Intent();
                            returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The in-memory playlist is replaced only when loading succeeds.
                            sharedPlaylist = playlist;  // Store in memory
                            returnIntent.putExtra(EXTRA_FILENAME, file);
                            returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(returnIntent);
						}
					} else {
                        Intent returnIntent = new Intent();
                        returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        returnIntent.putExtra(EXTRA_STATUS, status.name());
                        returnIntent.putExtra(EXTRA_FILENAME, file);
                        broadcastManager.sendBroadcast(returnIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from the last successful load. Without one it
				// fails at once.
				Playlist ddpPlaylist = sharedPlaylist;
				if (ddpPlaylist != null) {
					String playlistId = ddpPlaylist.id;
					Playlist playlist = null;
					// All four resource ids are required; each defaults to 0 when the extra is
					// missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAsFile = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(saveAsFile)) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this intent ran skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, ddpPlaylist.id);
						return;
					} else if (ddpPlaylist != null && (resources = getResources()) != null) {	
						expander = new Playlist.PlaylistExpander(ddpPlaylist.id, ddpPlaylist.name);
						if  (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(trackTitlesResId);
							String[] descriptions = resources.getStringArray(trackDescriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.title = ddpPlaylist.title;
							expander.author = ddpPlaylist.author;
                            expander.description = ddpPlaylist.description;
                            expander.imageUrl = ddpPlaylist.imageUrl;
							playlist = expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
					// Shadows the field. Only the expander's own cancelled state decides this
					// branch.
					boolean cancelled = expander != null && expander.isCancelled();
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Update service
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
                            Intent returnIntent = new Intent();
                            returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one for every reader in
                            // this process.
                            sharedPlaylist = playlist;  // Store in memory
                            returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(returnIntent);
	                        if (saveAfterExpanding) {
	                        	// Runs after the EXPANDED broadcast, so status moves on to SAVING
	                        	// and then SAVED or ERROR_SAVING.
	                        	savePlaylist(playlist, saveAsFile);
	                        }		
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}					
				} else {
					// No loaded playlist, so there is no playlist id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {		
				// savePlaylist sets SAVING again if its own checks pass.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
    }

}
