/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from the current one plus string-array resources, and SAVE writes the current
 * playlist to a file. CANCEL is handled in onStartCommand on the main thread, so it can flag the
 * running loader or expander before the queue reaches it. Each outcome goes to a status that is
 * kept in a field and also written to SharedPreferences, so the static readers such as isLoading
 * work without a service instance. Results go out as local broadcasts. EXPAND and SAVE read the
 * static currentPlaylist, so a successful LOAD or setCurrentPlaylist must come before them.
 */
package net.mivorio.dev528355.app520497;

import android.content.ContextWrapper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio602953_PlaylistManager extends android.app.IntentService {

	/**
	 * Used for the action and broadcast names; the EXTRA_ keys use a different prefix without the
	 * Audio602953 part, so receivers must use these constants rather than build the strings.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio602953.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";

	private static final String PREFS_KEY = "net.mivorio.dev528355.app520497.Audio602953.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives each service instance and can be reached through the static accessors;
	 * it is the source for EXPAND and SAVE, and it is replaced only after a load or expand
	 * succeeds.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These four are written on the worker thread and read in onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio602953_PlaylistManager() {
		super("Audio602953_PlaylistManager");
	}

	static android.content.Intent createLoadIntent(android.content.Context context, String playlistFile) {
		android.content.Intent intent = new android.content.Intent(ACTION_LOAD, null, context, Audio602953_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies it only when
		// maxAgeMillis > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(android.content.Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			// The intent is still passed to super below, so it is also queued, but onHandleIntent
			// has no branch for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	public void onDestroy() {
		// While SAVING, the loader holds a write in progress, so it is left running when the
		// service is destroyed; the expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(android.content.Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms,
				// one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				Playlist newPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);
				// A loader cancelled during load makes loadPlaylist return null without changing
				// the status, so this check must come before the null check to report
				// CANCELLED_LOADING rather than NOT_LOADED.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				// The status extra gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
				if (newPlaylist == null) {
					android.content.Intent broadcastIntent = new android.content.Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				if (newPlaylist != null) {
					android.content.Intent broadcastIntent = new android.content.Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist; // Making it current before the broadcast is sent
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// Each id is 0 when its extra is missing; Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String newPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the "" test, so saving is still attempted;
					// savePlaylist then rejects it and broadcasts ERROR_SAVING after EXPANDED.
					boolean saveAfterExpanding = (!"".equals(newPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						android.content.res.Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.artworkUrl = sourcePlaylist.artworkUrl;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.category = sourcePlaylist.category;
								// The four arrays are passed as parallel lists, and the metadata
								// copied above carries the source playlist's description, artwork,
								// author and category into the new one.
								newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked even when build() returned a playlist, because CANCEL or onDestroy
					// can cancel the expander during expand.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							android.content.Intent broadcastIntent = new android.content.Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist; // Making it current before the broadcast is sent
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so listeners see the status
						// move from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, newPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					return;
				}
				// Reached only when currentPlaylist was null, so the error has neither a filename
				// nor a playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a missing filename is caught in savePlaylist, which
				// broadcasts ERROR_SAVING.
				Playlist newPlaylist = currentPlaylist;
				String newPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(newPlaylist, newPlaylistFilename);
			}
		}
	}

	/**
	 * Returns the playlist or null, and on null leaves the reason in status: ERROR_LOADING, STALE
	 * or NOT_FOUND, or LOADING unchanged when the loader was cancelled. The new loader is stored
	 * in playlistFile before loading so CANCEL and onDestroy can reach it.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before load, so a slow read does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, playlistFilename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long age = now - playlistFile.timestamp;
				// With the default max age of 86,400,000 and a timestamp 90,000,000 ms before now,
				// age exceeds it and the result is STALE; a timestamp later than now gives a
				// negative age and is stale too.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist newPlaylist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before this returns, so it has the playlist before
				// currentPlaylist is replaced and LOADED is broadcast.
				AudioService.onPlaylistLoaded(newPlaylist);
				return newPlaylist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces playlistFile, so a later CANCEL or onDestroy acts on this saving loader, not on
		// the last loading one.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		android.content.Intent broadcastIntent = new android.content.Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status extra is read from the current field, so callers set the status first; the
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		android.content.Intent broadcastIntent = new android.content.Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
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
	 * Static and read from preferences, so it works from any context; it returns UNKNOWN when
	 * nothing has been stored yet, and Enum.valueOf throws IllegalArgumentException for a stored
	 * name not in PlaylistStatus.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, android.content.Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			readStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}

	private void saveStatus(String statusPrefName, PlaylistStatus statusValue) {
		android.content.SharedPreferences prefs = getSharedPreferences(PREFS_KEY, android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusPrefName, statusValue.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that usually follows.
				editor.commit();
			}
		}
	}

	/**
	 * Both the field and the stored value are updated, so the broadcast extras and readStatus
	 * agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading too; a final state such as FRESH or SAVED stays stored until the
	 * next setStatus, so these return false after work ends.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * LOADING does not count as busy here, only SAVING and EXPANDING.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	// Names the screen calls these helpers by.
	static Playlist getPlaylist() { return getCurrentPlaylist(); }
	static void setPlaylist(Playlist newPlaylist) { setCurrentPlaylist(newPlaylist); }
	static String getPrefix() { return getActionPrefix(); }
	static PlaylistStatus getStatus(android.content.ContextWrapper context) { return readStatus(context); }
	static boolean isActive(ContextWrapper context) { return isLoading(context); }
}
