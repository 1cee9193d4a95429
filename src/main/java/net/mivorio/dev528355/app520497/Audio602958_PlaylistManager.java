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
 * An IntentService subclass for handling asynchronous playlist loading, expanding
 * and saving requests in a background thread.
 */
public class Audio602958_PlaylistManager extends IntentService {

	// Identifiers for local intent-based actions and extras
	private static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio602958.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio602958.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio602958.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio602958.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Identifiers for broadcast actions and extras
	private static final String BROADCAST_LOAD = "net.mivorio.dev528355.app520497.Audio602958.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOAD = "net.mivorio.dev528355.app520497.Audio602958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPAND = "net.mivorio.dev528355.app520497.Audio602958.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVE = "net.mivorio.dev528355.app520497.Audio602958.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev528355.app520497.Audio602958.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";

	/**
	 * Volatile because the worker thread writes it and onDestroy() reads it on the main thread.
	 * Every change goes through setStatus() so the persisted copy matches.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request in onStartCommand(). Nothing here resets it, so it stays set
	 * for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives each service instance and is shared with
	 * getCurrentPlaylist() and setCurrentPlaylist(). It is replaced only after a successful load
	 * or expansion.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	// Shared preferences identifiers
	private static final String PREFS = "net.mivorio.dev528355.app520497.Audio602958.PlaylistManager";	// shared preferences name
	private static final String STATUS_PREF = "STATUS";	// status preference key

	/**
	 * Creates a PlaylistManager object.
	 */
	public Audio602958_PlaylistManager() {
		// Names the single worker thread that runs onHandleIntent() requests one at a time.
		super("Audio602958_PlaylistManager");
	}

	/**
	 * The playlist manager prefaces its action and broadcast names with this prefix to ensure that
	 * they are unique within an Application.
	 * @return The prefix in use for this Application
	 */
	public static String getPrefix() {
		// Matches the action and broadcast names only; the EXTRA_ keys use a different prefix.
		return "net.mivorio.dev528355.app520497.Audio602958.PlaylistManager.";
	}

	/**
	 * Utility method for building a playlist load Intent.
	 * @param context A Context to use when building the Intent
	 * @param filename The filename of the playlist to load
	 * @return The Intent, ready to start the service for loading the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio602958_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 turns off the age check. Without this extra, onHandleIntent() falls back
		// to 86400000 ms (24 h).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// no maximum age
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created a broadcast manager, we'll need it to broadcast completion of requests
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any ongoing loader operation, unless it is saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Cancel any ongoing expansion operation
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			//	All of the actual work is done here by the thread supporting this service
			final String action = intent.getAction();

			// Handle the different actions this service can perform
			if (ACTION_LOAD.equals(action)) {
				// Load a playlist from a file
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: with the 24 h default, a file timestamped 25 h ago has an age of
				// 90000000 ms and is rejected as STALE.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the null result, so a cancelled load sends
					// BROADCAST_ERROR rather than BROADCAST_NOT_LOAD.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						// Load cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Load error - notify the app that it failed
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_NOT_LOAD);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set by loadPlaylist() to STALE, NOT_FOUND or ERROR_LOADING, including
						// when the reader reported failure without throwing.
						loadIntent.putExtra(EXTRA_STATUS, status.name());
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadIntent);
					}
					else {
						if (playlist != null) {
							// Notify the app that the playlist is loaded and tell it the ID
							Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_LOAD);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;	// remember the new playlist
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							loadIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							broadcastManager.sendBroadcast(loadIntent);
						}
					}
				} else {
					// No filename to load from
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the current playlist with the tracks held in the resource arrays
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once so that a concurrent setCurrentPlaylist() cannot swap the input
				// partway through expansion.
				final Playlist inPlaylist = currentPlaylist;

				Playlist expandedPlaylist = null;
				if (inPlaylist != null) {
					final String inPlaylistId = inPlaylist.id;
					// A missing extra gives 0, and getStringArray() throws
					// Resources.NotFoundException for an ID it cannot find. All four resource
					// extras must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename is excluded here. A null filename still enables
					// saving, and savePlaylist() then reports ERROR_SAVING.
					final boolean saveAfterExpanding
							= !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						// Cancelled - get out now before wasting any more resources
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.id);
						return;
					} else if (inPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							// The builder keeps the input's id and title. The lines below copy its
							// remaining metadata, so the expanded playlist differs only in its
							// tracks.
							expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
							if (expander != null) {
								final String[] resFiles = r.getStringArray(filesResId);
								final String[] resTitles = r.getStringArray(titlesResId);
								final String[] resDescriptions = r.getStringArray(descriptionsResId);
								final String[] resTrackTypes = r.getStringArray(trackTypesResId);
								expander.description = inPlaylist.description;
								expander.filename = inPlaylist.filename;
								expander.author = inPlaylist.author;
								expander.artwork = inPlaylist.artwork;
								expandedPlaylist = expander.expand(
										resFiles,
										resTitles,
										resDescriptions,
										resTrackTypes).build();
							}
						}
					}
					//
					// All the heavy lifting's done, just communicate the result
					if ((expander != null) && expander.isCancelled()) {
						// Expansion cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist object. currentPlaylist
						// switches to the expanded one just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							// Notify the app that the playlist is expanded and tell it the ID
							Intent expandIntent = new Intent();
							expandIntent.setAction(BROADCAST_EXPAND);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;	// remember the new playlist
							expandIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							broadcastManager.sendBroadcast(expandIntent);
						}

						//
						// Auto-save the playlist, if requested
						if (saveAfterExpanding) {
							// Runs on the same worker thread after the expand broadcast, so
							// receivers always get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the
							// save error.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Expansion error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inPlaylistId);
					}

				} else {
					// There is no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save an already loaded playlist out to a file
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this request is handled. With none
				// loaded, the result is ERROR_SAVING.
				final Playlist inPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(inPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here, the onStartCommand() handles cancellation so at this point we just need to
				// be sure we don't do anything else
			}
		}
	}

	/**
	 * Saves the passed playlist to a file whose path and name are passed as a parameter.
	 * @param playlist The playlist to save
	 * @param filename The name of the file to save to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Cleared only after the write and the saved broadcast both finish without an IOException.
		boolean error = true;

		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field; onDestroy() leaves it running because the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// Copy the specified playlist out to the specified file
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					error = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (error) {
			// Playlist couldn't be saved
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	private void broadcastSaved(String filename) {
		Intent expandIntent = new Intent();
		expandIntent.setAction(BROADCAST_SAVE);
		expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
		expandIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(expandIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent expandIntent = new Intent();
		expandIntent.setAction(BROADCAST_ERROR);
		expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
		expandIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) expandIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(expandIntent);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Persisted so the static is...() queries can read the status from any component without a
		// service instance.
		saveStatusPref(STATUS_PREF, status);
	}
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

		// Read the requested preference value from the shared preferences file
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREF)) {
				// valueOf() throws IllegalArgumentException if the stored text is not a current
				// PlaylistStatus name.
				currentStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return currentStatus;
	}
	private void saveStatusPref(String key, PlaylistStatus newStatus) {
		// Write the preference value to the shared preferences file
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit() writes synchronously, so a reader sees the new status as soon as
				// setStatus() returns. Its boolean result is ignored.
				editor.commit();
			}
		}
	}

	/**
	 * Accesses the current version of the playlist. This will be null until a playlist is loaded.
	 * @return The current playlist, or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Allows the Playlist Manager to assume that the passed-in playlist has been loaded.
	 * @param playlist A fully loaded playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Factors the load policy out of the <code>onHandleIntent()</code> method.
	 * @param filename The filename of the playlist
	 * @param maxAgeMillisecs The maximum age of the playlist, or 0 for no limit
	 * @return Null if nothing was loaded, the loaded Playlist object otherwise
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();	// record load time to work out the playlist's age
				loader.load(this, filename);
				// A cancelled or failed read returns null; a failed read sets ERROR_LOADING.
				if ((loader.isCancelled() || loader.hasFailed())) {
					// Playlist loading was cancelled or failed, ignore it
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					long ageMillisecs = now - loader.timestamp;
					// A limit of 0 or less disables the check. A timestamp in the future (negative
					// age) counts as stale whenever a limit is set.
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
						// Playlist is older than allowed
						setStatus(PlaylistStatus.STALE);
					} else {
						// Playlist is complete and ready to go
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Must precede the IOException catch because FileNotFoundException is its
				// subclass; in the other order this catch would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent() may be busy. A CANCEL queued behind the
		// current job would arrive too late, so it is acted on here.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any ongoing loading operation
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Cancel any ongoing expansion operation
				if (expander != null) {
					expander.cancel();
				}

				// stopSelf() leads to onDestroy(), which cancels the loader and expander once
				// more.
				stopSelf();
			}
		}
		// Still passes the intent on, so the CANCEL request also reaches onHandleIntent(), where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These checks read the persisted status, so a value left by a process that died mid-task
	 * stays until the next setStatus().
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
	}
}
