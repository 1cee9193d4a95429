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
 * An IntentService for loading, expanding and saving playlists on a non-GUI thread.
 */
public class Audio602956_PlaylistManager extends IntentService {

	private static final String PLAYLIST_MANAGER_PREFIX = "net.mivorio.dev528355.app520497.Audio602956.PlaylistManager.";

	private static final String ACTION_PLAYLIST_MANAGER_PREFIX = PLAYLIST_MANAGER_PREFIX + "action.";

	private static final String ACTION_LOAD = ACTION_PLAYLIST_MANAGER_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PLAYLIST_MANAGER_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PLAYLIST_MANAGER_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PLAYLIST_MANAGER_PREFIX + "CANCEL";

	private static final String BROADCAST_PLAYLIST_MANAGER_PREFIX = PLAYLIST_MANAGER_PREFIX + "broadcast.";

	// Action for an intent broadcast when a playlist is saved.
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_SAVED";

	// Action for an intent broadcast when a playlist is loaded.
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_LOADED";

	// Action for an intent broadcast when a playlist isn't loaded.
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_NOT_LOADED";

	// Action for an intent broadcast when a playlist is expanded.
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_EXPANDED";

	// Action for an intent broadcast when there's an error doing something with a playlist.
	private static final String BROADCAST_ERROR = BROADCAST_PLAYLIST_MANAGER_PREFIX + "ERROR";

	/**
	 * Extras use their own prefix, without the "Audio602956." part, so names from
	 * getActionPrefix() do not cover them.
	 */
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.extra.";

	// Extra for sending a short filename (no directory) of a playlist with an intent.
	private static final String EXTRA_FILENAME = EXTRA_PLAYLIST_MANAGER_PREFIX + "FILENAME";

	// Extra for the playlist ID.
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_ID";

	// Extra for sending a status with an intent.
	private static final String EXTRA_STATUS = EXTRA_PLAYLIST_MANAGER_PREFIX + "STATUS";

	// Extra for sending the age threshold with an intent when loading a playlist.
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PLAYLIST_MANAGER_PREFIX + "MAX_AGE_MILLISECS";

	// Extra for sending information on whether to save a playlist right after expanding it,
	// when the ACTION_EXPAND action is sent to this IntentService.
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PLAYLIST_MANAGER_PREFIX + "SAVE_AFTER_EXPANDING";

	// Extra for sending the resource ID of the String array of file IDs with an intent
	// when expanding a playlist with the ACTION_EXPAND action.
	private static final String EXTRA_FILES_RES_ID = EXTRA_PLAYLIST_MANAGER_PREFIX + "FILES_RES_ID";

	// Extra for sending the resource ID of the String array of title IDs with an intent
	// when expanding a playlist with the ACTION_EXPAND action.
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PLAYLIST_MANAGER_PREFIX + "TITLES_RES_ID";

	// Extra for sending the resource ID of the String array of description IDs with an intent
	// when expanding a playlist with the ACTION_EXPAND action.
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PLAYLIST_MANAGER_PREFIX + "DESCRIPTIONS_RES_ID";

	// Extra for sending the resource ID of the String array of track type IDs with an intent
	// when expanding a playlist with the ACTION_EXPAND action.
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PLAYLIST_MANAGER_PREFIX + "TRACK_TYPES_RES_ID";

	// The default maximum age for a playlist, one day expressed as milliseconds.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Status is persisted here so the static helpers can read it from any ContextWrapper, even
	 * when no service instance is running.
	 */
	private static final String SETTINGS_FILE_NAME = "net.mivorio.dev528355.app520497.Audio602956.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	// The current status of the playlist manager.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The PlaylistLoader used by the most recent load or save.
	private volatile Playlist.PlaylistLoader loader;

	// The PlaylistExpander used by the most recent expand action.
	private volatile Playlist.PlaylistExpander expander;

	// A static object of the current playlist.
	private static Playlist currentPlaylist;

	// Set to true once the service has been asked to cancel.
	private volatile boolean cancelled;

	// The LocalBroadcastManager for broadcasting specific actions.
	private LocalBroadcastManager broadcaster;

	/**
	 * Creates an instance of the ACTION_LOAD Intent.
	 *
	 * @param filename       the short name of the requested file without the directory prefix.
	 * @return the Intent for this particular file.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// Define the Intent object for the ACTION_LOAD action.
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio602956_PlaylistManager.class);

		// Place a filename inside the Intent object as an extra.
		loadIntent.putExtra(EXTRA_FILENAME, filename);

		// Place the maximum age in the Intent object as an extra.
		// Setting it to zero disables the maximum age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		// Max age 0 disables the staleness check; the one-day default applies only when this extra
		// is missing.
		return loadIntent;
	}

	/**
	 * Returns the prefix of the names used by the playlist manager.
	 *
	 * @return the prefix of the names used by the playlist manager.
	 */
	public static String getActionPrefix() {
		// Actions and broadcasts start with this prefix; extras do not.
		return PLAYLIST_MANAGER_PREFIX;
	}

	/**
	 * Loads a playlist from a file. Makes no UI-related calls.
	 * Not guaranteed not to block.
	 *
	 * @param filename the name of the file to open.
	 * @param maxAgeMillis the maximum age the loaded playlist can be.  If this is 0 or less, then the age is irrelevant.
	 * @return an instance of the playlist, or null if anything went wrong.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// Returning initial null assumes an error has occurred.
		Playlist returnedPlaylist = null;

		// First, create a PlaylistLoader object that can load a playlist from the file.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {

				// Store the current timestamp so the age of the playlist can be quantified.
				final long timestamp = System.currentTimeMillis();

				// Open the playlist file. If the file is unavailable or nonexistent,
				// this throws a FileNotFoundException.
				loader.load(this, filename);

				// A cancelled or failed open returns null; a failed one sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {

					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					returnedPlaylist = null;

				} else {

					// Example: a file stamped 40,000 read at 100,000 has age 60,000 ms, which is
					// fresh against the one-day limit of 86,400,000 ms. A negative age, from a
					// file stamped in the future, counts as stale.
					final long age = timestamp - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {

						// A stale playlist has been found.  Do nothing with it.
						setStatus(PlaylistStatus.STALE);
						returnedPlaylist = null;

					} else {

						// Read the playlist.
						returnedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Status is FRESH before AudioService is told, so a status read during
						// that call already sees FRESH.
						AudioService.onPlaylistLoaded(returnedPlaylist);

					}

				}

			} catch (FileNotFoundException e) {

				// Assume the file doesn't exist in the selected directory.
				setStatus(PlaylistStatus.NOT_FOUND);
				returnedPlaylist = null;

			} catch (IOException e) {

				// Assume there's a different kind of problem opening the file.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				returnedPlaylist = null;

			}

		}

		return returnedPlaylist;

	}

	/**
	 * Gets the status of the playlist manager.
	 *
	 * @return the status of the playlist manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		SharedPreferences settings = wrapper.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
		return (settings != null && settings.contains(STATUS_KEY)) ? PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
	}

	/**
	 * Broadcasts when a playlist has been successfully saved.
	 *
	 * @param filename the short name of the playlist file, without the directory.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts when an error has occurred.
	 *
	 * @param filename the short name of the playlist file, without the directory.
	 * @param playlistId the playlist ID.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the in-memory status, so setStatus must run before this broadcast to report the
		// right cause.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Saves a string to a settings file.
	 *
	 * @param key the key, or label of the item, containing the information.
	 * @param value the item's information, as a string.
	 */
	private void saveValue(String key, String value) {

		SharedPreferences settings = getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value);
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}

	}

	/**
	 * Sets the current playlist.
	 *
	 * @param playlist the playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist as a file.
	 *
	 * @param playlist the playlist to save to a file.
	 * @param filename the short name of the file to save, without the directory.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING without
		// trying a save.
		if (playlist != null && filename != null && !("".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {

				try {

					// Only IOException is caught; any other exception escapes to onHandleIntent.
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);

					return;

				} catch (IOException e) {

					e.printStackTrace();

				}

			}

		}

		// Reached when the playlist couldn't be saved.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcastError leaves out a null filename instead of putting a null extra.
		broadcastError(filename, null);

	}

	/**
	 * Sets the status of the playlist manager.
	 *
	 * @param status the status of the playlist manager.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds onDestroy and the broadcasts, and the stored copy feeds the static is...
		// checks. Both must change together.
		this.status = status;
		saveValue(STATUS_KEY, status.name());
	}

	/**
	 * Gets the current playlist, or null if there is none.
	 *
	 * @return the current playlist, or null if there is none.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gets whether the playlist is expanding.
	 *
	 * @param wrapper the context or activity, etc.
	 * @return true if the playlist is expanding; otherwise false.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets whether a playlist is being loaded or expanded.
	 *
	 * @param wrapper the context or activity, etc.
	 * @return true if a playlist is loading or expanding; otherwise false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {

		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

	}

	/**
	 * Gets whether a playlist is being saved or expanded.
	 *
	 * @param wrapper the context or activity, etc.
	 * @return true if a playlist is saving or expanding; otherwise false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {

		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

	}

	/**
	 * Creates the service, naming its worker thread after the class.
	 */
	public Audio602956_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio602956_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Gets the LocalBroadcastManager once the service is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses broadcaster, so intents can only be handled after onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a load that is in progress, unless a playlist is being saved,
	 * and cancels an expansion that is in progress.
	 */
	@Override
	public void onDestroy() {

		// A save in progress is not cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {

			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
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

	/**
	 * This method is invoked on the worker thread with a
	 * request to process.  Only one Intent is processed at a time,
	 * but the processing happens on a worker thread that runs
	 * independently from other application logic.  So, if this code
	 * takes a long time, it will hold up other requests to the same
	 * IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent the action to process.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// LOADING is set first so isLoadingOrExpanding reports true for the whole load,
				// including the filename check.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day applies only if the extra is missing; createLoadIntent always sends 0,
				// which turns the limit off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// loader and expander keep the last instance used by any action, so a cancel
					// flag still on either one marks this load as cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {

								// Broadcast that a playlist has been loaded.
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast so receivers can
								// read it with getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);

							}

						} else {

							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);

						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// A local snapshot keeps a concurrent setCurrentPlaylist from changing the
				// playlist partway through the expansion.
				final Playlist currentPlaylist = Audio602956_PlaylistManager.currentPlaylist;

				if (currentPlaylist != null) {

					final boolean saveAfterExpanding;

					Playlist playlist = null;
					final String playlistId = currentPlaylist.id;
					// A missing resource extra leaves 0, and getStringArray(0) then throws
					// Resources.NotFoundException, which is not caught.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Only an empty filename turns off saving; a null filename with the flag set
					// reaches savePlaylist and ends in ERROR_SAVING.
					if ("".equals(filename)) {

						saveAfterExpanding = false;

					} else {

						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					}

					// cancelled is set on the main thread by onStartCommand, so it can already be
					// true before this request starts.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;

					} else if (currentPlaylist != null) {

						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.artist = currentPlaylist.artist;
								expander.album = currentPlaylist.album;
								expander.imageUrl = currentPlaylist.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// If no expander was built for this request, this checks the one left from an
					// earlier expand.
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else {

						if (playlist != null) {

							setStatus(PlaylistStatus.EXPANDED);

							// AudioService gets the expanded playlist, which replaces the static
							// field below.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Audio602956_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}

							// Saving runs after EXPANDED is set and broadcast, so the final status
							// is SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}

						} else {

							// Reached when the playlist couldn't be built.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);

						}

					}

				} else {

					// There is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				// Saves the static playlist; if it is null, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand.

			}

		}

	}

	/**
	 * If this intent is the ACTION_CANCEL intent, cancels any loading or expanding
	 * and stops the service.
	 *
	 * @param intent  the intent sent to the service.
	 * @param flags   additional data about the start request.
	 * @param startId a unique integer representing this start request.
	 * @return the value returned by the superclass.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect at once instead of waiting behind the current request.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Once the service stops, queued requests that have not started are dropped and
				// onDestroy cancels the work too. cancelled is never reset, but a new instance
				// starts false.
				stopSelf();
			}
		}
		// The cancel intent is still queued here, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	// Names the screen calls these helpers by.
	static String getPrefix() { return getActionPrefix(); }
}
