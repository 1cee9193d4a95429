/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts and a status stored in shared preferences.
 * Callers start the service with an ACTION_ intent and its extras. onHandleIntent then sends the
 * request to loadPlaylist, savePlaylist or the inline expansion, and the status is updated before
 * the matching broadcast. The playlist last loaded or expanded is kept in a static field that SAVE
 * and EXPAND read, so those requests need a playlist set earlier by a LOAD, an EXPAND or
 * setLoadedPlaylist. ACTION_CANCEL is handled on the main thread in onStartCommand, and the worker
 * checks for it after each long step.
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

public class Audio604183_PlaylistManager extends IntentService {
    private static final String PACKAGE = "net.mivorio.dev528355.app520497";
    private static final String PLAYLIST_MANAGER_BASENAME = "Audio604183.PlaylistManager";
    public static String getActionPrefix() {
        return PACKAGE + "." + PLAYLIST_MANAGER_BASENAME + ".";
    }
    /**
     * Evaluated once at class initialisation, giving
     * "net.mivorio.dev528355.app520497.Audio604183.PlaylistManager.". Every ACTION_ and BROADCAST_
     * name starts with it, while the EXTRA_ keys use the shorter ".PlaylistManager.extra." form.
     */
    public static final String ACTION_PREFIX = getActionPrefix();
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Same string as ACTION_PREFIX without its trailing dot. getStatus and saveStatusPref must
     * open the same file to share the stored status.
     */
    private static final String PREFS_NAME = PACKAGE + "." + PLAYLIST_MANAGER_BASENAME;
    private static final String PREFS_STATUS_KEY = "STATUS";
    /**
     * 86,400,000 ms, which is one day, and the product stays within int range. It applies only
     * when a LOAD intent omits EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Static so callers can read it after a broadcast without a service instance. SAVE and EXPAND
     * take their input from here, and the loaded and expanded broadcasts replace it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written on the worker thread through setStatus and read in onDestroy on the main thread,
     * hence volatile. Code outside the service reads the persisted copy through getStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for saves as well as loads, because savePlaylist reuses this field.
     * onStartCommand and onDestroy mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set by ACTION_CANCEL and never cleared, so later LOAD and EXPAND requests handled by this
     * instance end as cancelled once they reach their checks.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Works from any component because it reads the persisted status; with no stored value it
     * returns UNKNOWN. In this file the stored string always comes from status.name(), so valueOf
     * receives a constant's name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            String statusStr = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusStr);
        }
        return playlistStatus;
    }

    /**
     * EXPANDING counts here and in isSaving, because an expansion can be followed by a save within
     * the same request.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * A max age of 0 turns off the staleness check, since loadPlaylist compares ages only when the
     * limit is above zero; the file is used whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio604183_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always load
   	    return intent;
    }

    public Audio604183_PlaylistManager() {
        super("Audio604183_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, unlike onHandleIntent, so a cancel takes effect while a request is
     * still running on the worker. The CANCEL intent still goes to super and is queued, but
     * onHandleIntent matches no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	public void onDestroy() {
    	// Cancel a running file task, unless it is currently saving
    	if (status != PlaylistStatus.SAVING) {
        	if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
        		loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
    	}
    	if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
    		expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                	intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty name fails at once with ERROR_LOADING; broadcastError leaves out
                // a null filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the read and overrides whatever status loadPlaylist set, so a
                // cancelled load never broadcasts a playlist even when the file was read.
                if (cancelled || (loadTask != null && loadTask.isCancelled())
                    || (expandTask != null && expandTask.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result means loadPlaylist has already stored the reason, such as STALE,
                // NOT_FOUND or ERROR_LOADING, and broadcastPlaylistNotLoaded sends it as
                // EXTRA_STATUS.
                if (loaded != null) {
                	broadcastPlaylistLoaded(loaded, filename);
                } else {
                	broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds. A null playlist or filename makes
                // savePlaylist report ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expansion so the cancellation and error broadcasts below can
                // name the playlist.
                String playlistId = playlist.id;
                // Each of the four ids must name a string-array resource; the default 0 is not a
                // valid resource id.
                final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding =
                	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // An empty filename turns saving off without an error. A null filename leaves
                // saving on, and savePlaylist then reports ERROR_SAVING.
                if ("".equals(filename)) {
                	saveAfterExpanding = false;
                }

                // Expand
                Playlist expanded = null;
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                	Resources resources = this.getResources();
                	if (resources != null) {
    	            	// The expander receives the playlist's id, name, artist, genre, album and
    	            	// year, and builds a new playlist from the four resource arrays.
    	            	expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
    	            	if (expandTask != null) {
    						String[] files = resources.getStringArray(filesResId);
    						String[] titles = resources.getStringArray(titlesResId);
    						String[] descriptions = resources.getStringArray(descriptionsResId);
    						String[] trackTypes = resources.getStringArray(trackTypesResId);
    						expandTask.artist = playlist.artist;
    						expandTask.genre = playlist.genre;
    		            	expandTask.album = playlist.album;
    						expandTask.year = playlist.year;
    						expanded =
    			                    expandTask.expand(files, titles, descriptions, trackTypes)
    			                    .build();
    	            	}
                	}
                }
                // The expander can be cancelled during expand by onStartCommand or onDestroy. A
                // cancelled expansion is neither broadcast as expanded nor saved.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // On success the status becomes EXPANDED before AudioService is told and before
                // the broadcast replaces loadedPlaylist. The optional save then moves the status
                // through SAVING to SAVED or ERROR_SAVING.
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(expanded);
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        }
	}

	/**
	 * Reads through a fresh loader, rejects the result when it is older than maxAgeMillisecs, and
	 * only then builds the playlist. It returns null on every failure, with NOT_FOUND, STALE or
	 * ERROR_LOADING set; a cancelled read sets nothing and leaves the status to the caller's
	 * check.
	 */
	private Playlist loadPlaylist(
        String fileBasename, long maxAgeMillisecs) {
        Playlist loaded = null;
		loadTask = new Playlist.PlaylistLoader();
        if (loadTask == null) {
            return loaded;
        }
        try {
            // Taken before the read, so time spent loading does not count toward the age.
            long start = System.currentTimeMillis();
            loadTask.load(this, fileBasename);
            // A cancelled or failed header read returns null. A failed read sets ERROR_LOADING.
            if (loadTask.isCancelled() || loadTask.hasFailed()) {
                if (loadTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            	return loaded;
            }
            // Example: a start of 1,000,000 and a timestamp of 900,000 give an age of 100,000,
            // which is fresh under the one-day default and STALE under a limit of 50,000. A
            // negative age, where the timestamp is later than start, is also stale.
            long age = start - loadTask.timestamp;
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            	setStatus(PlaylistStatus.STALE);
            	return loaded;
            }
            loaded = loadTask.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loaded);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return loaded;
        } catch (IOException e) {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return loaded;
        }
		return loaded;
	}

	/**
	 * On success it sets SAVED, broadcasts the filename and returns early. A null playlist, a null
	 * or empty filename, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);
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

    private void broadcastPlaylistLoaded(Playlist loaded, String filename) {
        if (loaded != null) {
        	Intent broadcastIntent = new Intent();
        	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	// Replaced before sending, so a receiver calling getLoadedPlaylist gets the playlist
        	// named by EXTRA_PLAYLIST_ID.
        	loadedPlaylist = loaded;
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
        	broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist expanded) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Replaced before sending, as for a load, so receivers read the expanded playlist and a
    	// later SAVE writes it.
    	loadedPlaylist = expanded;
    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
    	broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent saveIntent = new Intent();
        saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saveIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason set by loadPlaylist, so receivers can tell a stale file from a
        // missing one.
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
    }

    /**
     * Both extras are optional: load and save errors pass a filename and expand errors pass a
     * playlist id, while EXTRA_STATUS always names the failure.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Keeps the field and the persisted copy in step. Callers invoke it before broadcasting, so
     * getStatus already shows the outcome when receivers run.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREFS_STATUS_KEY, status);
    }

    /**
     * Mode 0 is MODE_PRIVATE. commit writes synchronously on the worker thread, so the value is
     * stored before the next broadcast is sent.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        String statusStr = status.name();
        editor.putString(key, statusStr);
        editor.commit();
    }

    // Names the screen calls these helpers by.
    static Playlist getPlaylist() { return getLoadedPlaylist(); }
    static void setPlaylist(Playlist playlist) { setLoadedPlaylist(playlist); }
    static String getPrefix() { return getActionPrefix(); }
    /**
     * Checks only the static field; the context argument is not read.
     */
    static boolean hasPlaylist(ContextWrapper context) { return getLoadedPlaylist() != null; }
}
