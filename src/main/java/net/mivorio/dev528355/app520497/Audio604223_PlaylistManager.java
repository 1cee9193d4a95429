/*
 * Loads, expands and saves a playlist as a background IntentService that handles one request at a
 * time on its worker thread. Each phase is recorded as a PlaylistStatus, both in a volatile field
 * and in shared preferences, so other components can poll progress through the static readStatus
 * helpers. Outcomes are sent as local broadcasts (loaded, not loaded, expanded, saved or error)
 * carrying the filename, the playlist id or the status name. The last loaded or expanded playlist
 * lives in a static field that EXPAND and SAVE read, so those actions need an earlier successful
 * LOAD or a call to setLoadedPlaylist. CANCEL is handled in onStartCommand, which flags the
 * running loader or expander, and onHandleIntent checks those flags after the work returns.
 */
package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio604223_PlaylistManager extends IntentService {

    /**
     * Base shared by the action names and the broadcast names; getActionPrefix hands it out.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio604223.PlaylistManager.";

	static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread; setStatus keeps it equal to the value stored in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand on CANCEL, and read by the worker; a new service instance starts
     * with it false.
     */
    private volatile boolean cancelled;
    
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Reused for both loading and saving, since savePlaylist replaces it with a loader wrapping
     * the playlist to write.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives each service instance and is shared with the screen and with
     * later EXPAND and SAVE requests.
     */
    private static Playlist loadedPlaylist;

    private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio604223.PlaylistManager";
    /**
     * Preference key whose value is the name() of a PlaylistStatus constant.
     */
    private static final String PREFS_STATUS = "STATUS";
    
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    
	public static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";	
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * This and the next three extras are resource ids of string arrays that EXPAND passes to the
	 * expander as parallel lists; each defaults to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public Audio604223_PlaylistManager() {
		super("Audio604223_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, so a load started through this intent accepts a saved playlist of any
	 * age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio604223_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null on cancellation, failure, staleness or a missing file, and FRESH plus the
	 * playlist only when the saved timestamp is recent enough; every path except cancellation
	 * leaves a status that onHandleIntent can broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// This local shadows the field and only reflects the loader's own state; the field
				// is checked later in onHandleIntent.
				boolean cancelled = loader.isCancelled() || loader.hasFailed();
				// If cancelled, no status is set here and the result stays null; onHandleIntent
				// detects the cancellation and reports it. A stopped loader sets ERROR_LOADING.
				if (cancelled) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long dateTimeMilliSecs = loader.timestamp;
					long ageMilliSecs = now - dateTimeMilliSecs;
					// With a max age of 86,400,000 ms, a file stamped 90,000,000 ms ago gives an
					// age above the limit and becomes STALE; a timestamp in the future gives a
					// negative age and is also treated as stale.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// The playlist is built only after the age check passes, and AudioService is
					// told before onHandleIntent broadcasts it.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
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
     * Reads the status from preferences, so it works from any component without a reference to the
     * running service; a stored name that is not an enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String statusName = PlaylistStatus.UNKNOWN.name();
            if (prefs.contains(PREFS_STATUS)) statusName = prefs.getString(PREFS_STATUS, statusName);
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;    	
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status field, so callers set the failing status before calling this.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    	broadcastManager.sendBroadcast(intent);
    }

	/**
	 * commit writes synchronously, so a readStatus made right after setStatus returns sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString(key, status.name());
            	editor.commit();
            }
        }
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
	/**
	 * These three helpers all go through readStatus, so they reflect the last status persisted,
	 * even after the service has stopped.
	 */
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
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before onHandleIntent, or any of the broadcast helpers, can
		// run.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saver, so it is left alone; the expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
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
				// 1440 × 60 × 1000 = 86,400,000 ms, one day, and the int product fits before being
				// widened to long.
				long defaultMaxAgeMilliSecs = 1440 * 60 * 1000;
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMilliSecs);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation takes priority over the result, so a playlist returned just
					// before CANCEL arrived is still reported as CANCELLED_LOADING.
					boolean cancelled = this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
	                        final Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        setLoadedPlaylist(playlist);
	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING; the status name tells
                        // receivers which of these applied.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = getLoadedPlaylist();
				String playlistID = null;
				Playlist expandedPlaylist = null;
				// Expansion works only on the static playlist, so without a prior load it fails at
				// once with no playlist id in the broadcast.
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				} else {
					playlistID = loadedPlaylist.id;
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, and savePlaylist then reports
					// ERROR_SAVING, since it rejects null.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// The flag is checked before any resources are read, so a cancel that arrived
					// earlier skips the expansion entirely.
					boolean cancelled = this.cancelled;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						if (loadedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander takes the loaded playlist's id and name, and the
								// metadata is copied over so the expanded playlist keeps it.
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
								if (expander != null) {
									String[] filenames = resources.getStringArray(filesResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descriptions = resources.getStringArray(descriptionsResID);
									String[] trackTypes = resources.getStringArray(trackTypesResID);
									expander.description = loadedPlaylist.description;
									expander.copyright = loadedPlaylist.copyright;
									expander.author = loadedPlaylist.author;
									expander.website = loadedPlaylist.website;
									expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked again after expand returns, because CANCEL may arrive while the
					// expansion is in progress.
					cancelled = (expander != null && expander.isCancelled());
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						// The expanded playlist replaces the static one before the broadcast, so
						// receivers reading getLoadedPlaylist see the new tracks, and any save
						// happens only after receivers have been told.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
	                        final Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        setLoadedPlaylist(expandedPlaylist);
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        broadcastManager.sendBroadcast(broadcastIntent);
						}
                        if (saveAfterExpanding) {
                        	savePlaylist(expandedPlaylist, filename);
                        }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is held statically; if none is held, savePlaylist ends
				// in ERROR_SAVING.
				Playlist loadedPlaylist = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing left to do here: cancelling happens in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread, so the work in progress sees the flag straight away
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which repeats the cancellation unless
				// a save is in progress.
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Fails with ERROR_SAVING when the playlist is null, the filename is null or empty, or the
	 * write throws; on success it sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy recognise a save through the SAVING status
			// and leave the write alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					error = false;
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
	}

	// Names the screen calls these helpers by.
	static void setPlaylist(Playlist playlist) { setLoadedPlaylist(playlist); }
	/**
	 * Alias for getActionPrefix.
	 */
	static String getPrefix() { return getActionPrefix(); }
	/**
	 * Alias for readStatus, reading the persisted status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) { return readStatus(contextWrapper); }
}
