/*
 * A background service that loads, expands and saves the one shared playlist and reports each
 * outcome through local broadcasts. Requests arrive as intents and run one at a time on the
 * IntentService worker thread, except CANCEL, which onStartCommand handles at once on the calling
 * thread by flagging the volatile loader, expander and cancelled fields. LOAD fills the static
 * currentPlaylist, EXPAND builds a larger playlist from it using four string-array resources, and
 * SAVE writes it to a file. Every stage change goes through setStatus, which also saves the status
 * to shared preferences so the static is/read helpers can query it from outside the service.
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

public class Audio602846_PlaylistManager extends IntentService {
	/**
	 * Broadcast actions sent through LocalBroadcastManager, each with category DEFAULT, so
	 * receivers must be registered locally rather than system-wide.
	 */
	public static final String PLAYLIST_LOADED = "net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = "net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = "net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR = "net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.broadcast.ERROR";
	/**
	 * Request actions; LOAD, EXPAND and SAVE are queued for onHandleIntent, while CANCEL is acted
	 * on in onStartCommand.
	 */
	public static final String LOAD = "net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.action.LOAD";
	public static final String EXPAND = "net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.action.EXPAND";
	public static final String SAVE = "net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.action.SAVE";
	public static final String CANCEL = "net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.action.CANCEL";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String STATUS_PREF = "STATUS";
	/**
	 * Static so the playlist outlives this service instance and can be read through
	 * getCurrentPlaylist after the worker stops.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because these fields are written on the worker thread and read or cancelled from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public static String getPrefsPrefix() {
		return "net.mivorio.dev528355.app520497.Audio602846.PlaylistManager.";
	}

	/**
	 * Passes a max age of 0, which makes loadPlaylist skip the freshness check and accept a saved
	 * file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audio602846_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio602846_PlaylistManager() {
		super("Audio602846_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age defaults to one day: 1000 × 60 × 60 × 24 =
				// 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				Playlist playlist = null;

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after loading returns because a CANCEL can arrive on
					// the other thread while the load is in progress; it then takes priority over
					// any result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					} else {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful load, so a
							// failed or stale load leaves the previous one in place.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					}
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on whatever LOAD or setCurrentPlaylist stored earlier; with nothing
				// stored it reports ERROR_EXPANDING without a filename or id.
				Playlist basePlaylist = currentPlaylist;
				String playlistId = null;

				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = basePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					Playlist playlist = null;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both the flag and a filename other than ""; a
					// null filename still passes this test and reaches savePlaylist, which reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist == null) {
					} else {
						Resources resources = getResources();

						if (resources != null) {
							// Header fields are copied from the base playlist before expand, so
							// the built playlist keeps its id, name, title, format, size and
							// modified time while the four arrays supply the tracks.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.title = basePlaylist.title;
								expander.shoutcastDescriptionTitleFormat = basePlaylist.shoutcastDescriptionTitleFormat;
								expander.size = basePlaylist.size;
								expander.modified = basePlaylist.modified;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the built playlist, so a cancelled expansion
					// is reported as an error even if a playlist was produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is told first, then currentPlaylist is replaced and
						// PLAYLIST_EXPANDED is sent, followed by an optional save of the expanded
						// result.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the current shared playlist; if none is stored, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return null;
		}

		Playlist playlist = null;

		try {
			// The clock is read before the load so the time spent reading the file does not count
			// toward the playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);

			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			long age = now - loader.timestamp;

			// A max age of 0 or less disables the check. Otherwise a timestamp in the future
			// (negative age) or an age above the limit counts as STALE; with the one-day default,
			// a file saved 90,000,000 ms ago gives an age above 86,400,000 and is rejected.
			if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			} else {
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

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Reuses the loader field, so onDestroy's check on status SAVING is what keeps a running
		// save from being marked cancelled.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it when building EXTRA_STATUS.
		this.status = status;
		saveStatusPref(STATUS_PREF, status);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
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

	private void broadcastSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	private void saveStatusPref(String name, PlaylistStatus value) {
		// The preferences file name is the prefix without its trailing dot; readStatus builds the
		// same name, and the two must stay in step.
		SharedPreferences prefs = getSharedPreferences(getPrefsPrefix().substring(0, getPrefsPrefix().length() - 1), Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes synchronously, so a status read right after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(getPrefsPrefix().substring(0, getPrefsPrefix().length() - 1), Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_PREF)) {
			// Stored values come only from saveStatusPref as enum names, which valueOf turns back
			// into constants.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onDestroy() {
		// A loader in use for saving is left alone, so a save in progress when the service is
		// destroyed is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	// Names the screen calls these helpers by.
	static Playlist getPlaylist() { return getCurrentPlaylist(); }
	/**
	 * Aliases under the names used by the screen; each simply delegates to the matching method
	 * above.
	 */
	static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
	static String getPrefix() { return getPrefsPrefix(); }
	static PlaylistStatus getStatus(ContextWrapper wrapper) { return readStatus(wrapper); }
	/**
	 * Reports true only while loading or expanding, not while saving.
	 */
	static boolean isRunning(ContextWrapper wrapper) { return isLoadingOrExpanding(wrapper); }
	/**
	 * Also returns true during expansion, because it delegates to isSavingOrExpanding.
	 */
	static boolean isSaving(ContextWrapper wrapper) { return isSavingOrExpanding(wrapper); }
}
