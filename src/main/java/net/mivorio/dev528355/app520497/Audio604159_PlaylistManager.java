/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Progress is stored as a PlaylistStatus name in
 * private shared preferences, so the static readers can query it from other components. A loaded
 * or expanded playlist is kept in the static sharedPlaylist. ACTION_EXPAND and ACTION_SAVE work
 * from that playlist, so it must be set by a load or by setSharedPlaylist first. ACTION_CANCEL is
 * handled in onStartCommand on the main thread. It flags the volatile loader, expander and
 * cancelled fields, which the worker checks after each step.
 */
package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio604159_PlaylistManager extends IntentService {
	private static final String PACKAGE = "net.mivorio.dev528355.app520497";
	private static final String APP_PREFS = PACKAGE + ".Audio604159.PlaylistManager";
	
	/**
	 * Preference key under which setStatus stores the current PlaylistStatus name.
	 */
	private static final String KEY_STATUS = "STATUS";
	
    private static final String ACTION_PREFIX = PACKAGE + ".Audio604159.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_KEY_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_KEY_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_KEY_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_KEY_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_KEY_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_KEY_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_KEY_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so one playlist is shared by every instance and by the static helpers, and it
	 * outlives the service.
	 */
	private static Playlist sharedPlaylist;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set by setStatus; the error and not-loaded broadcasts put
     * its name in their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio604159_PlaylistManager() {
        // The name passed to the superclass names the worker thread.
        super("Audio604159_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a successfully read file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604159_PlaylistManager.class);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public static String actionPrefix() {
    	return ACTION_PREFIX;
    }

	/**
	 * Returns a playlist only when the loader neither fails nor is cancelled and the file is fresh
	 * enough; otherwise it returns null with the status set to STALE, ERROR_LOADING or NOT_FOUND.
	 * If the loader was cancelled, no status is set here and the caller handles it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with the default DAY_IN_MILLIS of 86,400,000, a file stamped
					// 3,600,000 ms before now is FRESH. A file stamped after now gives a negative
					// age and is STALE.
					if (maxAgeMillis <= 0 || ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the caller broadcasts it.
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

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The stored string must be a PlaylistStatus constant name, because valueOf throws
	 * IllegalArgumentException for anything else; UNKNOWN is returned when nothing is stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences appPrefs = context.getSharedPreferences(APP_PREFS, MODE_PRIVATE);
		if ((appPrefs != null) && appPrefs.contains(KEY_STATUS)) {
			return PlaylistStatus.valueOf(appPrefs.getString(KEY_STATUS, defaultStatus.name()));
		}
		return defaultStatus;
	}

	/**
	 * Updates both the field and the preference, so this service and the static readers agree.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences appPrefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor edit = appPrefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that usually follows.
				edit.commit();
			}
		}
	}

	/**
	 * A null playlist, a null filename or an empty filename skips the write and ends in
	 * ERROR_SAVING with an error broadcast. An IOException from save ends the same way. Only a
	 * completed save gives SAVED and a saved broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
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

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	static Playlist getSharedPlaylist() {
		return Audio604159_PlaylistManager.sharedPlaylist;
	}

	static void setSharedPlaylist(final Playlist playlist) {
		Audio604159_PlaylistManager.sharedPlaylist = playlist;
	}

	@Override
	public void onDestroy() {
		// A loader used by a save under way is left as it is; only a load's loader is marked
		// cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				// The load defaults to a one-day age limit when the extra is absent, while
				// createLoadIntent always passes 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation wins over the result: even a playlist that loaded is then not
				// broadcast as loaded.
				if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					broadcastLoaded(filename, playlist);
				} else {
					broadcastNotLoaded(filename);
				}
				return;
			}

            if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = getSharedPlaylist();
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is read here so the later error broadcasts can still name the source
				// playlist.
				String sourcePlaylistId = sourcePlaylist.id;
                final int filesId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				// A null filename also passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the source's id and name, and the lines
							// below copy its artist, artwork, album and genre.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								// The four resource ids come from the intent extras and default to
								// 0 when absent.
								final String[] locs = resources.getStringArray(filesId);
								final String[] names = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] types = resources.getStringArray(trackTypesId);
								expander.artist = sourcePlaylist.artist;
								expander.artwork = sourcePlaylist.artwork;
								expander.album = sourcePlaylist.album;
								expander.genre = sourcePlaylist.genre;
								expandedPlaylist = expander.expand(locs, names, descriptions, types).build();
							}
						}
					}
				}
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears of the expansion before the broadcast, and
					// broadcastExpanded replaces the shared playlist. An optional save follows and
					// sends its own saved or error broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastExpanded(expandedPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getSharedPlaylist(), intent.getStringExtra(EXTRA_KEY_FILENAME));
				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

    private void broadcastLoaded(final String filename, final Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is set before sending, so receivers that call getSharedPlaylist see
        // the new one.
        setSharedPlaylist(playlist);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(final Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setSharedPlaylist(expandedPlaylist);
			intent.putExtra(EXTRA_KEY_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
    }

    private void broadcastNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so receivers can
        // tell why nothing was loaded.
        intent.putExtra(EXTRA_KEY_STATUS, status.name());
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id extras are added only when non-null. The status extra is always
     * present and holds the status set just before the call.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY_STATUS, status.name());
        if (filename != null) {
	        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        }
        if (playlistId != null) {
	        intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread when the cancel intent arrives, while the worker may still
			// be inside a load or expand. The volatile fields make the flags visible to that
			// thread, and stopSelf leads to onDestroy, which cancels any loader or expander still
			// running.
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

	// Names the screen calls these helpers by.
	static Playlist getPlaylist() { return getSharedPlaylist(); }
	static void setPlaylist(final Playlist playlist) { setSharedPlaylist(playlist); }
	static Intent getLoadIntent(final Context context, final String filename) { return createLoadIntent(context, filename); }
	static String getPrefix() { return actionPrefix(); }
	static PlaylistStatus getStatus(final ContextWrapper context) { return readStatus(context); }
	/**
	 * Ignores the context and returns true whenever an in-memory shared playlist exists, whether
	 * or not it was ever saved.
	 */
	static boolean hasSavedPlaylist(final ContextWrapper context) { return getSharedPlaylist() != null; }
	/**
	 * Returns true while the stored status is SAVING or EXPANDING, by way of isSavingOrExpanding.
	 */
	static boolean isSaved(final ContextWrapper context) { return isSavingOrExpanding(context); }
}
