/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in a private preferences file, so the static helpers can read progress from
 * another component. The static currentPlaylist connects the actions: a successful load or expand
 * stores its result there, and expand and save read from it. Cancel intents are handled in
 * onStartCommand on the main thread, so they can reach a loader or expander while the worker is
 * still busy.
 */
package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio602819_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio602819.PlaylistManager.";

	/**
	 * The preferences file name is the prefix without its trailing dot, so
	 * "...Audio602819.PlaylistManager." becomes "...Audio602819.PlaylistManager".
	 */
	private static final String PREFERENCES_FILE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day. It is the maximum age used only when
	 * a load intent carries no max-age extra.
	 */
	private static final long AGE_IN_MILLISECS_OF_STALE_PLAYLIST = 24L * 60L * 60L * 1000L;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. setStatus keeps this field and the preferences copy in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Static, so it is shared by every instance and outlives a destroyed service for as long as
	 * the process lives.
	 */
	private static Playlist currentPlaylist;

	public Audio602819_PlaylistManager() {
		super("Audio602819_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio602819_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent takes intents one at a time, so a queued
		// cancel would only run after the load or expand it should stop. The intent is still
		// passed to super and queued, but onHandleIntent has no branch for it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, and only a pending or running load is cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so isLoadingOrExpanding
				// reports true as soon as work starts.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				final long maxAgeInMillisecs = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AGE_IN_MILLISECS_OF_STALE_PLAYLIST);

				if ((filename == null) || "".equals(filename)) {
					// Send an error broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

				// Cancellation can come from the flag, from this load's loader, or from an
				// expander left over from an earlier expand. Any of them turns the result into
				// CANCELLED_LOADING, even when a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) ||	(expander != null && expander.isCancelled())) {
				   	// Send a cancelled broadcast.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast is sent, so a receiver that
						// calls getCurrentPlaylist already sees it.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME,
								filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status names the reason: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster
							.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The shared playlist is read once into a local, so a concurrent
				// setCurrentPlaylist cannot change the source partway through the expand.
				Playlist source = currentPlaylist;
				String playlistId = source != null ? source.id : null;

				if (source == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}

				// A missing extra gives 0, and 0 is never a valid resource id. Callers must
				// therefore supply all four ids, each naming a string-array resource.
				final int filesResId = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent
						.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				// A null filename passes the empty-string test. If the flag is set, savePlaylist
				// then rejects the null name and reports ERROR_SAVING after the EXPANDED
				// broadcast.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent
								.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
										false);

				Playlist playlist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, source.id);
					return;
				} else {
					if (source != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// These fields are copied from the source so the expanded playlist
								// keeps the source's artist, artwork, album and genre.
								expander.artist = source.artist;
								expander.artwork = source.artwork;
								expander.album = source.album;
								expander.genre = source.genre;
								playlist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				}

				// The expander can be cancelled from onStartCommand or onDestroy while expand
				// runs, so the check comes after the build.
				if ((expander != null) && expander.isCancelled()) {
					// Send a cancelled broadcast.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the new playlist before the broadcast goes out.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// The save uses whatever playlist was last loaded, expanded or set. A null
				// playlist or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Status moves to SAVING, then to SAVED or ERROR_SAVING. The new loader is put in the shared
	 * field, and because status is SAVING, onDestroy leaves this save running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			// Send an error broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		try {
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				loader.save(this, filename);
			} else {
				return;
			}
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		} catch (IOException e) {
			// Send an error broadcast.
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Returns the playlist only when the file is fresh; otherwise it returns null and leaves
	 * status as STALE, NOT_FOUND, ERROR_LOADING or LOADING. Status stays LOADING when the loader
	 * was cancelled without failing. `now` is read before loading, so the time spent reading is
	 * not counted as file age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With a max age of 86,400,000, a file stamped 2 hours ago has an age of
					// 7,200,000 and is fresh. A timestamp in the future gives a negative age and
					// is treated as stale.
					final long fileAge = now - loader.timestamp;
					// A non-positive maximum age accepts a saved playlist of any age.
					if ((maxAgeInMillisecs <= 0L) || ((fileAge >= 0L) && (fileAge <= maxAgeInMillisecs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	 * A stored string that is not a PlaylistStatus constant name makes valueOf throw
	 * IllegalArgumentException. A missing key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE_NAME,
				Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(PREF_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * True only while a load or expand is recorded as the latest step. Any final status makes this
	 * false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING ||	playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Every status change goes to both the field and the preferences, so broadcasts and the static
	 * readers agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	/**
	 * commit writes synchronously, so the status is on disk before the broadcast that usually
	 * follows is sent.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The broadcast carries the status set just before the call. Callers therefore call setStatus
	 * first, and the filename and id extras are included only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
