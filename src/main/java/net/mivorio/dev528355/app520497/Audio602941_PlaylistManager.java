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
* Playlist manager background service. Handles loading, saving and expansion of playlists.
*/
public class Audio602941_PlaylistManager
	extends IntentService
{
	/**
	 * Static so other components can read the playlist through getCurrentPlaylist without binding
	 * to the service. Here it is replaced only after a successful load or expansion, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never reset in this class. Once set, every later LOAD or
	 * EXPAND handled by this instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcaster;

	public Audio602941_PlaylistManager() {
		super("Audio602941_PlaylistManager");
	}

	/**
	 * Get current playlist.
	 * @return  Current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set current playlist.
	 * @param playlist  Playlist to set as current.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Create an intent to load a playlist.
	 * @param ctx   Context.
	 * @param filename  Filename of playlist to load.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		// Create new intent and set action/filename extra
		Intent intent = new Intent(Action.LOAD, null, ctx, Audio602941_PlaylistManager.class);
		// A missing or empty filename makes onHandleIntent report ERROR_LOADING without reading
		// any file.
		intent.putExtra(Extra.FILENAME, filename);
		// Set 0 as max age so that playlist is never considered to be too old
		intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Every Action and Broadcast string is built from this prefix, so senders and receivers must
	 * agree on it. Extra keys use their own literal.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev528355.app520497.Audio602941.PlaylistManager.";
	}

	static class Action {
		static final String LOAD = getActionPrefix() + "action.LOAD";
		static final String SAVE = getActionPrefix() + "action.SAVE";
		static final String EXPAND = getActionPrefix() + "action.EXPAND";
		static final String CANCEL = getActionPrefix() + "action.CANCEL";
	}

	static class Broadcast {
		static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
		static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
		static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
		static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
		static final String ERROR = getActionPrefix() + "broadcast.ERROR";
	}

	static class Extra {
		static final String FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
		static final String TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
		static final String STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
		static final String PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
		static final String MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish. Running loads and expansions are cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel any running load or expansion.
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (Action.LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(Extra.FILENAME);
			// Always expire playlists after 24 hours, except when specifically set by
			// Audio602941_PlaylistManager.createLoadIntent.
			long maxAge = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Don't broadcast loaded playlist if cancelled
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// Managed to load the playlist. Broadcast this fact.
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(Broadcast.PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast is sent, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						i.putExtra(Extra.FILENAME, filename);
						i.putExtra(Extra.PLAYLIST_ID, playlist.id);
						localBroadcaster.sendBroadcast(i);
					}
				} else {
					// This branch runs when no playlist came back. STATUS then carries STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent i = new Intent();
					i.setAction(Broadcast.PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(Extra.STATUS, status.name());
					i.putExtra(Extra.FILENAME, filename);
					localBroadcaster.sendBroadcast(i);
				}
			}
		} else if (Action.EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			Playlist inputPlaylist = getCurrentPlaylist();
			if (inputPlaylist != null) {
				String playlistId = inputPlaylist.id;
				// All four resource ids must be supplied. A missing extra yields 0, which is not a
				// valid resource id.
				int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
				int tracksTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(Extra.FILENAME);
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
				// This flag is checked only once here. A cancel that arrives during expand is
				// caught through expander.isCancelled below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					return;
				} else if (inputPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field so onStartCommand and onDestroy can cancel it from
						// the main thread.
						expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(tracksTypesResId);
							// The id and name go to the constructor. The remaining metadata is
							// copied from the input playlist.
							expander.author = inputPlaylist.author;
							expander.artwork = inputPlaylist.artwork;
							expander.album = inputPlaylist.album;
							expander.genre = inputPlaylist.genre;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Don't broadcast expanded playlist if cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which also becomes
					// currentPlaylist below.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Managed to expand the playlist. Broadcast this fact.
					if (expandedPlaylist != null) {
						Intent i = new Intent();
						i.setAction(Broadcast.PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						i.putExtra(Extra.PLAYLIST_ID, expandedPlaylist.id);
						localBroadcaster.sendBroadcast(i);
					}
					// The save runs after the broadcast, so the final status is SAVED or
					// ERROR_SAVING rather than EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (Action.SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(Extra.FILENAME);
			// Saves whatever playlist is current when this intent is handled. If there is none,
			// ERROR_SAVING is reported.
			savePlaylist(getCurrentPlaylist(), filename);
		} else if (Action.CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (Action.CANCEL.equals(intent.getAction())) {
				// This runs on the main thread before the intent is queued, so it can stop work
				// that is already in progress. The CANCEL intent still reaches onHandleIntent,
				// where it does nothing.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start id stops the service regardless of other queued start
				// requests.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Writes status to app preferences using the specified key.
	 */
	private void putStatusPref(String key, PlaylistStatus status) {
		// Status is kept in preferences so getStatus can read it with only a context. commit
		// writes synchronously on the calling thread.
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev528355.app520497.Audio602941.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns the status of the playlist manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("net.mivorio.dev528355.app520497.Audio602941.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored name is no longer a PlaylistStatus constant. Renaming
			// constants therefore breaks reading stored values.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Gets if a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets if a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets if a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the playlist manager status.
	 * @param status   New status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref("STATUS", status);
	}

	/**
	 * Broadcasts error status.
	 */
	private void broadcastError(String filename, String expandedId) {
		Intent i = new Intent();
		i.setAction(Broadcast.ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is read when the intent is built, so callers must call setStatus first.
		i.putExtra(Extra.STATUS, status.name());
		if (filename != null) {
			i.putExtra(Extra.FILENAME, filename);
		}
		if (expandedId != null) {
			i.putExtra(Extra.PLAYLIST_ID, expandedId);
		}
		localBroadcaster.sendBroadcast(i);
	}

	/**
	 * Writes passed Playlist to specified filename.
	 * @param playlist   Playlist.
	 * @param filename   Filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader lets a cancel reach this save. onDestroy skips cancelling it
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException error) {
				error.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Loads specified playlist from file.
	 * @param filename   Filename.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading. Example with the default limit: a timestamp 10
				// hours old gives 36,000,000 <= 86,400,000 and counts as fresh, while 25 hours is
				// stale. A future timestamp gives a negative age and is stale.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// Only process playlist if loading was not cancelled and did not fail.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = currentTime - loader.timestamp;
					// Don't process playlist if any playlist expiry has been passed in and it has expired
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException error) {
				// This catch must stay ahead of IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException error) {
				error.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Broadcasts playlist saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(Broadcast.PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Extra.FILENAME, filename);
		localBroadcaster.sendBroadcast(i);
	}
}
