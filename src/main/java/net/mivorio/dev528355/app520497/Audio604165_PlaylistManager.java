/*
 * Runs as an IntentService, so load, expand and save requests are handled one at a time off the
 * main thread, while a cancel request is caught in onStartCommand on the main thread. Each step
 * writes a PlaylistStatus both to a volatile field and to SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks can read progress without a service instance. Results
 * go out as local broadcasts. A successful load or expand replaces the static currentPlaylist.
 * Expanding reads that playlist as its source, and saving writes it out, so a load or
 * setCurrentPlaylist has to come first.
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

public class Audio604165_PlaylistManager extends IntentService {

	/**
	 * ACTION_CANCEL shares the prefix but is handled in onStartCommand; onHandleIntent has no
	 * branch for it, so it does nothing there.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio604165.PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast names extend ACTION_PREFIX and are sent through LocalBroadcastManager, so only
	 * receivers in this process get them.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Package-visible so callers can fill request intents; EXTRA_STATUS stays private and carries
	 * the status name in NOT_LOADED and ERROR broadcasts.
	 */
	static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.extra.";
	static final String EXTRA_FILE_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLE_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTION_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPE_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * The last status is stored here under PREF_STATUS, and readStatus reads it back from any
	 * ContextWrapper.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio604165.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives this service instance; replaced only by a successful load or expand,
	 * or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
	 * cancelled while onHandleIntent may still be using them on the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never reset in this class, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Audio604165_PlaylistManager() {
		super("Audio604165_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
	 * is accepted; without this extra, onHandleIntent falls back to 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio604165_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * ACTION_PREFIX also begins every broadcast action name, so it is enough to match this
	 * service's broadcasts.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when the load was cancelled, failed, is stale, was not found or hit an
	 * IOException. All but the cancel set their own status first.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		// Stored in the field before load starts, so a cancel arriving meanwhile can mark this
		// same loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from when the request began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return p;
				}
				// Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give age
				// 90000000 > 86400000, so the result is STALE; a negative age means a future
				// timestamp.
				long age = now - loader.timestamp;
				// a saved playlist older than maxAgeMillis, or dated in the future, is stale
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return p;
				}
				p = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return p;
	}

    /**
     * Returns UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        	status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Sends the current status field, so the receiver learns which step failed; filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * commit writes synchronously, so a readStatus right after this sees the new value.
	 */
	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING; an IOException
	 * during save also falls through to that error.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field, but onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds broadcast extras; the preference feeds the static status checks.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        writeStatusPref(PREF_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

	/**
	 * EXPANDING counts as loading here, and as saving in isSaving, so either check sees an
	 * expansion in progress.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, so no intent can be handled before onCreate has run.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless a save is in progress; a running
		// or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Written before the extras are checked, so observers see LOADING even for a
				// request that then fails.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAge);
				// Cancellation is checked before p, so a cancelled load reports CANCELLED_LOADING
				// through an error broadcast, not NOT_LOADED.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status set in loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) goes with the
				// broadcast, so the receiver can tell why nothing loaded.
				if (p == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					return;
				}
				if (p != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = p;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcaster.sendBroadcast(i);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				// Read once into a local, so every later step uses one source even if the static
				// changes meanwhile.
				Playlist source = currentPlaylist;
                String playlistId = source != null ? source.id : null;
                if (source != null) {
                    // Each resource id defaults to 0 when its extra is absent.
                    int fileResId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLE_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTION_RES_ID, 0);
					int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPE_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = ! "".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes id and name, then copies author, artwork,
							// description and genre from the source; the four resource arrays go
							// to expand before build.
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null) {
								String[] files = res.getStringArray(fileResId);
								String[] titles = res.getStringArray(titleResId);
								String[] descriptions = res.getStringArray(descriptionResId);
								String[] types = res.getStringArray(typeResId);
								expander.author = source.author;
								expander.artwork = source.artwork;
								expander.description = source.description;
								expander.genre = source.genre;
								p = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Checked after expand returns, so a cancel during expansion wins over its
					// result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(p);
						if (p != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							i.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcaster.sendBroadcast(i);
						}
						// Runs within the same intent after the EXPANDED broadcast, moving status
						// on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfter)
							savePlaylist(p, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
                // Reached only when there was no current playlist, so playlistId is null here.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again itself; this call covers the moment before it
				// runs.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel requests are handled here, before the intent queue is processed
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Names the screen calls these helpers by.
	static String getPrefix() { return getActionPrefix(); }
}
