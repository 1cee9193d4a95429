package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev528355.app520497.Playlist.PlaylistExpander;
import net.mivorio.dev528355.app520497.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * Service responsible for loading, expanding and saving Playlists. Reports progress and outcomes via local broadcasts.
 * Keeps track of playlist currently being loaded and/or played.
 * </p>
 */
public class Audio604224_PlaylistManager extends IntentService {
	// Intents
	private static final String packageAndroid = "net.mivorio.dev528355.app520497";
	/**
	 * Actions, broadcasts and the preferences file are scoped by this component-specific prefix.
	 * Extras below use the shorter package prefix, so their keys do not include it.
	 */
	private static final String packageSpecific = packageAndroid + ".Audio604224";
	// Actions, broadcasts and preferences
	private static final String ns = packageSpecific + ".PlaylistManager";
	// Extras
	private static final String extraNs = packageAndroid + ".PlaylistManager";
	private static final String intentActionLoad = ns + ".action.LOAD";
	private static final String intentActionSave = ns + ".action.SAVE";
	private static final String intentActionExpand = ns + ".action.EXPAND";
	private static final String intentActionCancel = ns + ".action.CANCEL";
	private static final String broadcastPlaylistLoaded = ns + ".broadcast.PLAYLIST_LOADED";
	private static final String broadcastPlaylistNotLoaded = ns + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String broadcastError = ns + ".broadcast.ERROR";
	private static final String broadcastPlaylistExpanded = ns + ".broadcast.PLAYLIST_EXPANDED";
	private static final String broadcastPlaylistSaved = ns + ".broadcast.PLAYLIST_SAVED";
	private static final String extraStatus = extraNs + ".extra.STATUS";
	private static final String extraPlaylistId = extraNs + ".extra.PLAYLIST_ID";
	private static final String extraFilename = extraNs + ".extra.FILENAME";
	private static final String extraMaxAgeMs = extraNs + ".extra.MAX_AGE_MILLISECS";
	private static final String extraFilesResId = extraNs + ".extra.FILES_RES_ID";
	private static final String extraTitlesResId = extraNs + ".extra.TITLES_RES_ID";
	private static final String extraDescriptionsResId = extraNs + ".extra.DESCRIPTIONS_RES_ID";
	private static final String extraTrackTypesResId = extraNs + ".extra.TRACK_TYPES_RES_ID";
	private static final String extraSaveAfterExpanding = extraNs + ".extra.SAVE_AFTER_EXPANDING";

	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Operation states
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	// Track status of current operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Track playlist currently being loaded or played
	private static Playlist currentPlaylist;

	/**
	 * The intent must be delivered with startService; it is handled on the IntentService worker
	 * thread.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(intentActionLoad, null, context, Audio604224_PlaylistManager.class);
		intent.putExtra(extraFilename, filename);
		// A max age of 0 disables the age check
		intent.putExtra(extraMaxAgeMs, 0L);
		return intent;
	}

	/** @return Prefix to apply to preference names */
	public static String getPrefsName() {
		// Same as the preferences file name plus a trailing dot.
		return packageSpecific + ".PlaylistManager.";
	}

	public Audio604224_PlaylistManager() {
		super("Audio604224_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader field also holds the saving loader, so it is left alone while saving and an
	 * in-progress save can finish. Expansions are always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel running loads and expansions when the service exits
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handle commands sent via intents.
	 *
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time on the worker thread, so a cancel sent here would wait
		// behind the running operation.
		if (intent != null) {
			final String action = intent.getAction();
			if (intentActionLoad.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(extraFilename);
				// Defaults to one day
				long maxAge = intent.getLongExtra(extraMaxAgeMs, 86400000L);
				Playlist loadedPlaylist = null;
				// A missing or empty filename is reported as ERROR_LOADING without creating a
				// loader.
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, because a cancelled load can
					// still return null and must not be reported as "not loaded".
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (loadedPlaylist != null) {
						sendPlaylistLoaded(loadedPlaylist, filename);
						return;
					}
					// Receivers read the status extra to tell, for example, STALE from NOT_FOUND.
					sendPlaylistNotLoaded(filename);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (intentActionSave.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(extraFilename);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (intentActionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = getCurrentPlaylist();
				String playlistId = null;
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				int filesResId = intent.getIntExtra(extraFilesResId, 0);
				int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
				int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
				int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
				String filePath = intent.getStringExtra(extraFilename);

				// An empty path turns off saving. A null path passes this test, but savePlaylist
				// rejects it.
				boolean saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra(extraSaveAfterExpanding, false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in a volatile field so onStartCommand and onDestroy can cancel it
						// from another thread.
						expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copy parameters from loaded playlist
							expander.artist = loadedPlaylist.artist;
							expander.year = loadedPlaylist.year;
							expander.album = loadedPlaylist.album;
							expander.artwork = loadedPlaylist.artwork;

							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked before the result so that a cancelled expansion is reported as cancelled
				// rather than as an error.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					// Status is persisted before the broadcast, so receivers calling readStatus
					// see EXPANDED. A later save then moves it on to SAVING and SAVED.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					sendPlaylistExpanded(expandedPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filePath);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (intentActionCancel.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread as soon as the intent arrives, so cancellation reaches a
	 * running operation. The cancel intent is still queued by super and ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intentActionCancel.equals(intent.getAction())) {
			cancelled = true;
			// Signal any loader thread to cancel itself
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			// Signal any expansion thread to cancel itself
			if (expander != null) {
				expander.cancel();
			}
			// Stops the service after the flags are set. onDestroy then repeats the cancellation
			// for anything still pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load playlist
	 * @param loadFilename File to load
	 * @param maxAgeMs Maximum file age; 0 or less disables the check
	 * @return The loaded {@link Playlist} or <code>null</code> if an error was encountered
	 */
	private Playlist loadPlaylist(String loadFilename, long maxAgeMs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening, so the time spent opening does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, loadFilename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Get the file's age
					long age = now - loader.timestamp;
					// With the check on, a modification time in the future (negative age) also
					// counts as stale. Example: a max of 86400000 with a file modified 25 h ago
					// gives age 90000000, which is STALE, and the file is not read.
					if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Read the file into a Playlist object
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Notify service for playback
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Save playlist to file
	 * @param playlistToSave Playlist to save
	 * @param filename File path relative to Android "files" directory
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// Check parameters
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Create PlaylistLoader to handle save
			loader = new PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				// Save to file
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for bad parameters and for failed saves alike.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set current status and store it in private preferences
	 * @param status New status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so other components calling readStatus see the new value at
		// once. The worker thread blocks until the write finishes.
		persistStatus("STATUS", status);
	}

	/**
	 * Store status in application preferences
	 * @param key Preference key
	 * @param value Status to store
	 */
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(ns, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Read last saved status from preferences
	 * @param context Context used to open the preferences
	 * @return Last saved status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(ns, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// The stored value is an enum name. Renaming a PlaylistStatus constant makes valueOf
			// throw on older stored values.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @param context Context used to open the preferences
	 * @return TRUE if a playlist load or expand operation is running
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context Context used to open the preferences
	 * @return TRUE if a playlist save or expand operation is running
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context Context used to open the preferences
	 * @return TRUE if an playlist expand operation is running
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return The last loaded or expanded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Store a loaded playlist in memory
	 * @param playlist Playlist object to store for playback etc.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Broadcast a playlist loaded intent
	 * @param playlist The loaded playlist
	 * @param filename Name of file used to load playlist
	 */
	private void sendPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(broadcastPlaylistLoaded);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(extraFilename, filename);
		intent.putExtra(extraPlaylistId, playlist.id);
		// The current playlist is set before broadcasting, so receivers calling getCurrentPlaylist
		// get this one.
		currentPlaylist = playlist;

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast a playlist expanded intent
	 * @param playlist The expanded playlist
	 */
	private void sendPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(broadcastPlaylistExpanded);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(extraPlaylistId, playlist.id);
		// The current playlist is updated before the broadcast so receivers see the expanded
		// playlist.
		currentPlaylist = playlist;

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @param filename Name of file the playlist was saved to
	 */
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(broadcastPlaylistSaved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(extraFilename, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @param filename Name of file used to load playlist
	 */
	private void sendPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(broadcastPlaylistNotLoaded);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(extraStatus, status.name());
		intent.putExtra(extraFilename, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast an error with the current status
	 * @param filename File involved, may be null
	 * @param playlistId Playlist involved, may be null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(broadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which operation failed or was cancelled. Filename and
		// playlist id are added only when known.
		intent.putExtra(extraStatus, status.name());
		if (filename != null) {
			intent.putExtra(extraFilename, filename);
		}
		if (playlistId != null) {
			intent.putExtra(extraPlaylistId, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// Names the screen calls these helpers by.
	static Playlist getPlaylist() { return getCurrentPlaylist(); }
	static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
	static String getPrefix() { return getPrefsName(); }
	static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
	static boolean hasPlaylist(ContextWrapper context) { return getCurrentPlaylist() != null; }
	static boolean isSaved(ContextWrapper context) { return isSavingOrExpanding(context); }
}
