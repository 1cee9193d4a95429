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

import net.mivorio.dev528355.app520497.Playlist.PlaylistExpander;
import net.mivorio.dev528355.app520497.Playlist.PlaylistLoader;
import net.mivorio.dev528355.app520497.Playlist.PlaylistLoader.LoaderState;

/**
 * Intents are handled one at a time on a worker thread, while cancel requests arrive on the main
 * thread in onStartCommand. That is why the task references, the cancel flag and the status are
 * volatile.
 */
public class Audio602887_PlaylistManager extends IntentService {

    /**
     * Get the action string prefix associated with this class
     * @return Action string prefix
     */
    public static String getActionPrefix() {
        // Action and broadcast names all start with this prefix, but the EXTRA_ keys use a
        // different one, so build extras only from the EXTRA_ constants.
        return PACKAGE_NAME + ".PlaylistManager.";
    }

    /**
     * Action constants
     */
	private static final String PACKAGE_NAME = "net.mivorio.dev528355.app520497.Audio602887";
	private static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RESID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";

    /**
	 * Reference to the current playlist loader (also used for saving)
	 */
    private volatile PlaylistLoader loadTask;

    /**
     * Reference to the current playlist expander
     */
    private volatile PlaylistExpander expandTask;

	/**
	 * Reference to broadcast manager (for sending local broadcast messages)
	 */
	private LocalBroadcastManager broadcastManager;

    /**
     * Shared variable to store loaded playlist in
     */
	private static Playlist sharedPlaylist;

    /**
     * Flag to indicate a cancel request has been received
     */
    private volatile boolean cancelled;

    /**
     * Status of the last playlist management operation handled
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
	 * Constructors
	 */
    public Audio602887_PlaylistManager() {
        super("Audio602887_PlaylistManager");
    }

	/**
	 * Create intent to load a playlist and broadcast the return status when done
	 * @param context Context to create the intent for
	 * @param filename Filename of the playlist
	 * @return Load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio602887_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check. Without this extra, onHandleIntent falls back to 86400000 ms
        // (24 × 60 × 60 × 1000, one day).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Load a playlist
     * @param filename Filename of playlist
     * @param maxPlaylistAgeMillisecs Maximum age of playlist in milliseconds to accept (0 = no maximum enforced)
     * @return Loaded playlist, or null if not loaded
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
		Playlist playlist = null;

		// The field is set before load() so a cancel from the main thread can reach this loader
		// while it runs.
		loadTask = new PlaylistLoader();
        if (loadTask != null) {
            try {
                // Load the playlist
                long currentTime = System.currentTimeMillis();
                loadTask.load(this, filename);
                // On cancel or failure this returns null; a failure sets ERROR_LOADING. The
                // caller decides between cancelled and not loaded.
                boolean failed = loadTask.isCancelled() || loadTask.hasFailed();
                if (!failed) {
                    // The age is measured from the time taken before loading. For example, with
                    // max 60000 a creation time 1000 ms ahead gives age -1000 and counts as STALE,
                    // the same as an age over 60000.
                    long playlistAge = currentTime - loadTask.timestamp;
                    if (maxPlaylistAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAgeMillisecs)) {
                        // Playlist too old (or in future)
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Load playlist
                        playlist = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before handleLoadedPlaylist replaces
                        // sharedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loadTask.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // This must stay ahead of the IOException catch because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
	}

    /**
     * Read last status from shared preferences
     * @param contextWrapper Context to read the preferences from
     * @return Last stored status (UNKNOWN if none)
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This must use the same preferences name and "STATUS" key that setStatus writes through
        // saveStatus.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a current constant
            // name, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Broadcast local message saying playlist saved
     * @param filename Full filename of playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent response = new Intent();
        response.setAction(BROADCAST_PLAYLIST_SAVED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * Broadcast local error message with the current status
     * @param filename Filename of the playlist (may be null)
     * @param playlistId Id of the playlist (may be null)
     */
    private void broadcastError(String filename, String playlistId) {
        Intent response = new Intent();
        response.setAction(BROADCAST_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            response.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(response);
    }

    /**
     * Save last status in shared preferences
     * @param key Preference key
     * @param status Status to store
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus in other components sees the new
                // status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Save given playlist to the given filename
     * @param playlist Playlist to save
     * @param filename Filename to save it in (null or blank reports an error)
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // loadTask is reused for saving. onDestroy checks the SAVING status so it does not
            // cancel a save.
            this.loadTask = new PlaylistLoader(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Save new status locally
     * @param status New status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every status change is persisted so the static isLoading, isSaving and isExpanding can
        // answer from any context.
        saveStatus("STATUS", status);
    }

    /**
	 * Get current playlist
	 * @return Current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

    /**
     * Determine if playlist expanding
     * @param contextWrapper Context to read the status from
     * @return True if expanding
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine if playlist loading/expanding
     * @param contextWrapper Context to read the status from
     * @return True if loading or expanding
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine if playlist saving/expanding
     * @param contextWrapper Context to read the status from
     * @return True if saving or expanding
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Set/replace current playlist
     * @param playlist Playlist to set (can be null)
     */
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

    @Override
    public void onCreate() {
        super.onCreate();

		// Get reference to broadcast manager (used to send local messages back to calling activity)
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the file write can finish.
        if (status != PlaylistStatus.SAVING) {
            // Cancel loading
            if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
                loadTask.state = LoaderState.CANCELLED;
            }
        }

        // Cancel expanding
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    /**
	 * Handle posted intents
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, playlists older than one day are rejected as STALE.
                final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
                    // cancelled is never cleared in this instance. Any load handled after a cancel
                    // request is reported as CANCELLED_LOADING.
                    if (cancelled || ((loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Broadcast if playlist loaded
                        if (loadedPlaylist != null) {
                            handleLoadedPlaylist(loadedPlaylist, filename);
                        } else {
                            Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            response.putExtra(EXTRA_STATUS, status.name());
                            response.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(response);
                        }
                    }
				}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This takes a snapshot, so a concurrent setCurrentPlaylist does not change the
                // playlist being expanded.
                Playlist savedPlaylist = sharedPlaylist;
                if (savedPlaylist != null) {
                    String playerId = savedPlaylist.id;
                    // A missing extra gives resource id 0, and getStringArray(0) throws
                    // Resources.NotFoundException. Callers must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. If saving was requested, savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylist.id);
                        return;
                    } else if (savedPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            expandTask = new PlaylistExpander(savedPlaylist.id, savedPlaylist.name);
                            if (expandTask != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descrResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expandTask.properties = savedPlaylist.properties;
                                expandTask.attributes = savedPlaylist.attributes;
                                expandTask.metadata = savedPlaylist.metadata;
                                expandTask.settings = savedPlaylist.settings;
                                expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel takes precedence over any result the expander returned.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playerId);
                    } else if (expandedPlaylist != null) {
                        // Store expanded playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist, and is called
                        // before sharedPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Broadcast if playlist expanded
                        if (expandedPlaylist != null) {
                            Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expandedPlaylist;
                            response.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(response);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playerId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
				// A null shared playlist gives ERROR_SAVING in savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
			}
			// Cancel requests are handled in onStartCommand
		}
	}

    /**
     * Do actions required for loaded playlist
     * @param loadedPlaylist Playlist that was loaded
     * @param filename Filename loaded
     */
    private void handleLoadedPlaylist(Playlist loadedPlaylist, String filename) {
        if (loadedPlaylist != null) {
            // Broadcast if playlist loaded
            Intent response = new Intent();
            response.setAction(BROADCAST_PLAYLIST_LOADED);
            response.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = loadedPlaylist;
            response.putExtra(EXTRA_FILENAME, filename);
            response.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(response);
        }
    }

    /**
     * onStartCommand
     * Override default handling to respond to cancellation requests
     * @param intent Intent received
     * @param flags Start flags
     * @param startId Start id
     * @return Result of the default handling
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so it can flag a load or expansion already running in
        // onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Flag that the task has been cancelled
            cancelled = true;
            // Cancel loading
            if (loadTask != null) {
                loadTask.state = LoaderState.CANCELLED;
            }
            // Cancel expanding
            if (expandTask != null) {
                expandTask.cancel();
            }

            // Stop service
            stopSelf();
        }
        // The cancel intent is still queued. onHandleIntent matches no action for it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
