/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast that carries a status name. Every state change
 * goes through setStatus, which keeps the status in a field and also commits it to private
 * SharedPreferences, so static helpers such as getStatus can read it from any context. A loaded or
 * expanded playlist becomes the static currentPlaylist, which later SAVE and EXPAND requests read,
 * so a load or setCurrentPlaylist must come first. CANCEL is handled on the main thread in
 * onStartCommand, which flags the service and cancels the running loader or expander.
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

public class Audio604209_PlaylistManager extends IntentService
{
	/**
	 * Shared by the request actions and the broadcast actions below; getActionPrefix and getPrefix
	 * return it.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio604209.PlaylistManager.";
	/**
	 * Name of the private preferences file that holds the status under the key "STATUS";
	 * storeStatus and getStatus must both use it.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio604209.PlaylistManager";
	public static final  String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	public static final  String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	public static final  String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final  String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These are sent only through LocalBroadcastManager, so only receivers registered with it in
	 * this process get them.
	 */
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extras use their own prefix, which is not ACTION_PREFIX, so senders must build extras from
     * these constants.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.";
    public static final  String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final  String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final  String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final  String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onHandleIntent creates these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by CANCEL and read on the worker thread; no code here sets it back to
     * false.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which compares only positive
     * values, so a saved playlist of any age loads.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, c, Audio604209_PlaylistManager.class);
        i.putExtra(Audio604209_PlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(Audio604209_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return i;
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    /**
     * Gives UNKNOWN when the key is absent; valueOf throws IllegalArgumentException for a string
     * that is not an enum name, and storeStatus only ever writes enum names.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (prefs != null && prefs.contains("STATUS")) {
            String statusText = prefs.getString("STATUS", status.name());
            status = PlaylistStatus.valueOf(statusText);
        }
        return status;
	}

    /**
     * These predicates read the committed status on every call, so they see the last setStatus
     * from any instance of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = Audio604209_PlaylistManager.getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = Audio604209_PlaylistManager.getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = Audio604209_PlaylistManager.getStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it has to be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL can reach work the
        // worker is busy with; the CANCEL intent is still queued by super, and onHandleIntent
        // ignores it because it matches no branch.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by writing its state directly, while the expander
                    // has its own cancel method.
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the load starts, so observers see it for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				// A null or empty filename never reaches the loader and ends as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAge);
					// A cancel from any of three sources discards the result, and
					// CANCELLED_LOADING then replaces whatever status loadPlaylist set.
					if (!cancelled && !(playlistLoader != null && playlistLoader.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {
						if (p != null) {
							postPlaylistLoaded(filename, p);
						}
						else {
							// The status sent here is whatever loadPlaylist left; for example,
							// with maxAge 86400000 and a playlist stamped 90000000 ms before the
							// load began, elapsed exceeds maxAge and receivers get "STALE".
							Intent loadFailedIntent = new Intent();
							loadFailedIntent.setAction(Audio604209_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
							loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadFailedIntent.putExtra(Audio604209_PlaylistManager.EXTRA_STATUS, status.name());
							loadFailedIntent.putExtra(Audio604209_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(loadFailedIntent);
						}
					}
					else {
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
				// Expanding works on the static current playlist, so nothing can be expanded until
				// a load, an earlier expand or setCurrentPlaylist has set it.
				Playlist p = Audio604209_PlaylistManager.currentPlaylist;
				if (p != null) {
				String playlistId = p.id;
				// Each resource id is 0 when its extra is missing.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResIs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(Audio604209_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist;
				// A cancel that arrived before this request started ends it before any resources
				// are read.
				if (cancelled) {
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				}
				else {
					if (p == null) {
					expandedPlaylist = null;
				}
				else {
					Resources resources = getResources();
					if (resources == null) {
						expandedPlaylist = null;
					}
					else {
						// A new expander is made for each request and kept in the field so that
						// CANCEL and onDestroy can reach it.
						playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
						if (playlistExpander == null) {
							expandedPlaylist = null;
						}
						else {
							String[] newFiles = resources.getStringArray(filesResId);
							String[] newTitles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResIs);
							String[] types = resources.getStringArray(typesResId);
							Playlist.PlaylistExpander expander = playlistExpander;
							// The expander starts from the current playlist's entries before the
							// new arrays are handed to expand.
							expander.files = p.files;
							expander.titles = p.titles;
							expander.descriptions = p.descriptions;
							expander.types = p.types;
							expandedPlaylist = expander.expand(newFiles, newTitles, descriptions, types).build();
						}
					}
				}
				}
				// A cancel seen after expanding takes precedence even when a playlist was built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
                    // AudioService is told first, then postPlaylistExpanded replaces
                    // currentPlaylist and broadcasts; a save that follows moves the status on to
                    // SAVED or ERROR_SAVING, so EXPANDED may not be the final stored status.
                    setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					postPlaylistExpanded(expandedPlaylist);
					if (saveAfter) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				}
				else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename is handled inside savePlaylist,
				// which reports ERROR_SAVING.
				Playlist p = Audio604209_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING because savePlaylist puts the saver in this same
		// field, so cancelling it would stop a save in progress.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

    /**
     * Sets the playlist that later SAVE and EXPAND requests act on, without loading it from a
     * file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio604209_PlaylistManager.currentPlaylist = playlist;
    }

	/**
	 * Returns null on every failure. When the loader reports done straight after load, status is
	 * left unchanged, still LOADING; when it reports failed, status becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
            // This local shadows the status field, which only setStatus writes.
            PlaylistStatus status = PlaylistStatus.UNKNOWN;
			try {
				// The time is taken before loading, so elapsed is measured from the start of the
				// request and not from when loading ends.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return p;
				}
                long elapsed = now - playlistLoader.timestamp;
				// A timestamp later than now gives a negative elapsed, and that also counts as
				// stale when maxAge is positive.
				if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge)) {
                    status = PlaylistStatus.STALE;
                    setStatus(status);
					return p;
				}
				// The playlist is built only after the age check passes, and AudioService hears of
				// it before onHandleIntent broadcasts it.
				p = playlistLoader.getPlaylist(this);
                status = PlaylistStatus.FRESH;
                setStatus(status);
                AudioService.onPlaylistLoaded(p);
			}
			catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            }
			catch (IOException e) {
				e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
		}
        return p;
	}

	private void savePlaylist(Playlist p, String filename) {
		boolean saved = false;
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, which is why onDestroy checks for SAVING before it
			// cancels the loader.
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
			}
		}
		// A null playlist, a null or empty filename and an IOException all end here as
		// ERROR_SAVING with the filename attached.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void postPlaylistLoaded(String filename, Playlist p) {
		if (p != null) {
			Intent playlistLoadedIntent = new Intent();
			playlistLoadedIntent.setAction(Audio604209_PlaylistManager.ACTION_PLAYLIST_LOADED);
			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before the broadcast, so a receiver that calls
			// getCurrentPlaylist sees the new playlist.
			Audio604209_PlaylistManager.currentPlaylist = p;
			playlistLoadedIntent.putExtra(Audio604209_PlaylistManager.EXTRA_FILENAME, filename);
			playlistLoadedIntent.putExtra(Audio604209_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(playlistLoadedIntent);
		}
	}

	private void postPlaylistExpanded(Playlist p) {
		if (p != null) {
			Intent playlistExpandedIntent = new Intent();
			playlistExpandedIntent.setAction(Audio604209_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
			playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio604209_PlaylistManager.currentPlaylist = p;
			playlistExpandedIntent.putExtra(Audio604209_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(playlistExpandedIntent);
		}
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(Audio604209_PlaylistManager.ACTION_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(Audio604209_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errIntent = new Intent();
        errIntent.setAction(ACTION_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so every caller runs setStatus before calling this; a
        // null filename or id is left out of the intent.
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errIntent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(Audio604209_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // reads the new value.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is volatile because onDestroy reads it on the main thread while the worker
        // thread writes it.
        this.status = status;
        storeStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    public Audio604209_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio604209_PlaylistManager");
    }

	// Names the screen calls these helpers by.
	static String getPrefix() { return getActionPrefix(); }
}
