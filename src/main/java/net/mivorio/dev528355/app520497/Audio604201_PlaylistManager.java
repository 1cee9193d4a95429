/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keyed by intent action, and reports each outcome through in-process local broadcasts. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so other
 * components can poll progress through readStatus and the isLoading, isExpanding and isSaving
 * helpers. A successful load or expansion stores its result in the static currentPlaylist, which
 * later EXPAND and SAVE requests act on, so a load must succeed before either has input. Cancel
 * requests bypass the queue in onStartCommand and mark the active loader or expander cancelled.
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

/**
 * Actions arrive as intents; extras carry the filename, the maximum age, four string-array
 * resource ids and the save-after-expanding flag.
 */
public class Audio604201_PlaylistManager extends IntentService {

    private static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio604201.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio604201.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio604201.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio604201.PlaylistManager.action.SAVE";

	private static final String BROADCAST_PREFIX = "net.mivorio.dev528355.app520497.Audio604201.PlaylistManager.broadcast";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	private static final String STATUS_PREFS = "net.mivorio.dev528355.app520497.Audio604201.PlaylistManager";

    private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Once set it stays true for the life of this service instance, so any request still queued in
	 * the same instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance and is visible to the static accessors used
	 * by other classes in the package.
	 */
	private static Playlist currentPlaylist;

	public Audio604201_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audio604201_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist with the given filename, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604201_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero maximum age disables the staleness check in loadPlaylist, so the file is accepted
        // however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

	/**
	 * Returns the prefix shared by the actions and broadcasts of this service.
	 */
	public static String getActionPrefix() {
        return ACTION_LOAD.substring(0, "net.mivorio.dev528355.app520497.Audio604201.PlaylistManager.".length());
	}

    /**
     * Returns the playlist only when loading finished, was not cancelled and passed the age check;
     * every other path returns null. A cancelled loader that did not fail leaves the status
     * unchanged, and onHandleIntent detects the cancellation itself.
     */
    private Playlist loadPlaylist(String filename, long millisecs) {
        Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count towards the
                // age.
                long now = System.currentTimeMillis();
				loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: millisecs 1000 and timestamp 1500 ms before now gives age 1500, so
                    // STALE and null; a timestamp in the future gives a negative age and is also
                    // stale.
                    if (millisecs > 0l && (age < 0l || age > millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the LOADED broadcast is sent by
						// onHandleIntent.
						AudioService.onPlaylistLoaded(result);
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
        return result;
    }

	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// The stored string must be the name of a PlaylistStatus constant, as setStatus
				// writes it.
				result = PlaylistStatus.valueOf(statusStr);
			}
		}
		return result;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * The broadcast carries the current status field, so callers must call setStatus before this
	 * method; filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
     * Saves the status in the String preference with the given name.
     *
     * @param prefName the name of the preference.
     * @param status the new status.
     */
    private void saveStatusPref(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString(prefName, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				prefsEd.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the given playlist in a loader, replacing any earlier one, so onDestroy can
			// see the save through the loader field.
			this.loader = new Playlist.PlaylistLoader(pl);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from reaching the error reporting below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}


	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
		// A restarted IntentService can receive a null intent.
		if (intent == null)
			return;
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// This default is used only when the extra is absent; createLoadIntent always supplies
			// zero.
			long millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
			Playlist pl = null;
			// An empty or absent filename is rejected before any file access.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
            } else {
				pl = loadPlaylist(filename, millisecs);
				// Cancellation is checked first, so a cancel that lands after a successful load
				// still yields CANCELLED_LOADING and an error broadcast instead of LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
                } else if (pl != null) {
					if (pl != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers that call getCurrentPlaylist
						// see the new playlist.
						setCurrentPlaylist(pl);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
                } else {
					// Reached when loadPlaylist returned null without cancellation; the status
					// extra then tells receivers whether the file was stale, missing or
					// unreadable.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(broadcastIntent);
				}
            }
        } else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist pl = getCurrentPlaylist();
			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, null);
				return;
			}
			String playlistId = pl.id;
			// All four ids default to zero when their extras are absent, and each is passed
			// directly to getStringArray.
			int ints_res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_res = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptions_res = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int types_res = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean flag_saving_expanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// An empty filename disables saving; a null filename leaves the flag as sent, and
			// savePlaylist then reports ERROR_SAVING.
			if ("".equals(filename))
				flag_saving_expanded = false;
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, pl.id);
				return;
            } else if (pl != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander starts from the current playlist's id and name and copies its
					// artist, artwork, album and year, so the expanded playlist keeps that
					// metadata.
					this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);
					if (this.expander != null) {
						String[] files = res.getStringArray(ints_res);
						String[] titles = res.getStringArray(titles_res);
						String[] descriptions = res.getStringArray(descriptions_res);
						String[] types = res.getStringArray(types_res);
						this.expander.artist = pl.artist;
						this.expander.artwork = pl.artwork;
						this.expander.album = pl.album;
						this.expander.year = pl.year;
						expandedPlaylist = this.expander.expand(files, titles, descriptions, types).build();
					}
				}
			}

			// A cancel received while expand was running wins over any result it produced.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, playlistId);
            } else if (expandedPlaylist != null) {
				// Status, AudioService notice and broadcast all come before the optional save, so
				// receivers see EXPANDED and then SAVING and SAVED.
				setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					this.broadcaster.sendBroadcast(broadcastIntent);
				}
                if (flag_saving_expanded)
                    savePlaylist(expandedPlaylist, filename);
            } else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, playlistId);
			}
        } else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again only when the playlist and filename are valid;
			// otherwise it moves straight to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist pl = getCurrentPlaylist();
			savePlaylist(pl, filename);
        } else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any intent reaches onHandleIntent, which needs the
		// broadcaster.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// Handled here rather than in onHandleIntent, so that a cancel request
	// takes effect while another intent is still being handled.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The cancel intent is still passed to the superclass below, so it also reaches
			// onHandleIntent, which does nothing with it.
			this.cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles shutdown clean-up. This override stops the background task
	 * of the service.
	 */
	@Override
	public void onDestroy() {
		// A loader used for saving is left alone so a save in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio604201_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio604201_PlaylistManager.readStatus(context);
		// Counts EXPANDING as loading, so callers see a busy state through the whole
		// load-and-expand sequence.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio604201_PlaylistManager.readStatus(context);
		// Also true while EXPANDING, since an expand request may end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
