/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, driven by
 * LOAD, EXPAND, SAVE and CANCEL intents handled one at a time. Each step records a PlaylistStatus
 * both in a field and in shared preferences, so any component can poll progress through the static
 * readStatus helpers, and reports outcomes through local broadcasts. The loaded or expanded
 * playlist lives in a static field, so EXPAND and SAVE need a prior successful LOAD, or a
 * setCurrentPlaylist call, to have anything to work on. CANCEL is acted on in onStartCommand,
 * ahead of the queue, by flagging the running loader or expander.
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

public class Audio602811_PlaylistManager extends IntentService {

    /**
     * With its trailing dot removed, this prefix also names the shared-preferences file that holds
     * the persisted status.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio602811.PlaylistManager.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * The value is in milliseconds; createLoadIntent puts 0 here, and a LOAD intent without it
     * gets 86400000 (one day).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // A max age of 0 loads the playlist regardless of its age
    private static final long UNCONDITIONAL = 0L;
    private static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;

    /**
     * Static so the playlist outlives a service instance; an IntentService stops itself once its
     * queue is empty, and later EXPAND or SAVE intents then run in a new instance.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand, and checked by LOAD and EXPAND after their
     * long-running step.
     */
    private volatile boolean cancelled;

    public Audio602811_PlaylistManager() {
        super("Audio602811_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so the file loads however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Audio602811_PlaylistManager.class);

        playlistIntent.putExtra(EXTRA_FILENAME, filename);
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, UNCONDITIONAL);

        return playlistIntent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the loaded playlist, or null with status set to explain why. The age is measured
     * from the time just before load against the loader's timestamp: with a max age of 60000 and a
     * timestamp 90000 ms old, 90000 > 60000 gives STALE; a timestamp in the future gives a
     * negative age, also STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        try {
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled or failed open returns null. A cancelled one leaves status unchanged,
            // normally LOADING; a failed one sets ERROR_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            final long ageMillisecs = now - playlistLoader.timestamp;
            if (maxAgeMillisecs > UNCONDITIONAL && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // AudioService hears of the playlist here; onHandleIntent then stores it in
            // currentPlaylist and broadcasts it.
            final Playlist playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException fileNotFound) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any component without a running
     * service; it is UNKNOWN when nothing is stored yet, and valueOf relies on the stored text
     * being a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences data = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (data != null && data.contains("STATUS")) {
            status = PlaylistStatus.valueOf(data.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

	private void broadcastPlaylistSaved(final String filename) {
        final Intent altIntent = new Intent();
        altIntent.setAction(BROADCAST_ACTION_SAVED);
        altIntent.addCategory(Intent.CATEGORY_DEFAULT);
        altIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(altIntent);
	}

	/**
	 * The broadcast carries the current status field, so every caller sets the status before
	 * calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent altIntent = new Intent();
		altIntent.setAction(BROADCAST_ACTION_ERROR);
		altIntent.addCategory(Intent.CATEGORY_DEFAULT);
		altIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			altIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			altIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(altIntent);
	}

    /**
     * commit() writes synchronously, so the status is stored before the next step or broadcast
     * that readers might react to.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences data = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (data != null) {
            final SharedPreferences.Editor editor = data.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, writing nothing. Otherwise the playlist is wrapped in a new loader that replaces
     * playlistLoader, and the outcome becomes either SAVED with a saved broadcast or ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; readers in other components see
     * only the persisted one.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they report the state of
     * whichever instance wrote last.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * While saving, the loader is left running so a write is not interrupted; otherwise a running
     * or pending loader is marked cancelled and an active expander is cancelled, which the worker
     * checks after its current step.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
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
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so pollers see work has begun.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMinutes = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMinutes);

            // A CANCEL that arrives during the load sets this flag; it wins over whatever
            // loadPlaylist returned.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
                return;
            }

            // onDestroy can cancel the loader or expander without setting cancelled, so their own
            // flags are checked too.
            final boolean isLoaderCancelled = playlistLoader != null && playlistLoader.isCancelled();
            final boolean isExpanderCancelled = playlistExpander != null && playlistExpander.isCancelled();
            final boolean isLoadCancelled = isLoaderCancelled || isExpanderCancelled;
            if (isLoadCancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
                return;
            }

            // The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) goes out with the
            // broadcast.
            if (playlist == null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ACTION_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcast);
                return;
            }
			// Storing the playlist here is what lets a following EXPAND or SAVE intent find it.
			if (playlist != null) {
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_ACTION_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				this.broadcastManager.sendBroadcast(broadcast);
			}
        }
        else if (ACTION_EXPAND.equals(action)) {
            // EXPAND works on the shared currentPlaylist, so it fails with ERROR_EXPANDING if
            // nothing has been loaded or set.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // All four array resource ids must be supplied; getStringArray throws
            // Resources.NotFoundException for an id naming no resource, such as the default 0.
            final int noFilesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int noTitlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int noDescriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename is null, which passes the empty-string test, so a requested save
            // then fails inside savePlaylist with ERROR_SAVING instead of being skipped.
            final boolean requestSave = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, DEFAULT_SAVE_AFTER_EXPANDING);

            final Playlist expandedPlaylist;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
                expandedPlaylist = null;
                return;
            }
            else if (playlist != null) {
                final Resources resources = getResources();
                if (resources == null) {
                    expandedPlaylist = null;
                }
                else {
                    // The expander starts from the playlist's id and name, copies its author,
                    // image, description and category, then builds a new playlist from the four
                    // arrays.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (playlistExpander != null) {
                        final String[] noFiles = resources.getStringArray(noFilesResourceId);
                        final String[] noTitles = resources.getStringArray(noTitlesResourceId);
                        final String[] noDescriptions = resources.getStringArray(noDescriptionsResourceId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        playlistExpander.author = playlist.author;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        playlistExpander.description = playlist.description;
                        playlistExpander.category = playlist.category;
                        expandedPlaylist = playlistExpander.expand(noFiles, noTitles, noDescriptions, trackTypes).build();
                    }
                    else {
                        expandedPlaylist = null;
                    }
                }
            }
            else {
                expandedPlaylist = null;
            }

            // Checked after expanding, since a CANCEL or onDestroy can cancel the expander while
            // expand runs.
            final boolean isCancelledNow = playlistExpander != null && playlistExpander.isCancelled();

            if (isCancelledNow) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
                return;
            }

            // AudioService is told before the broadcast goes out, and the expanded playlist
            // replaces currentPlaylist for later intents.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);

			if (expandedPlaylist != null) {
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_ACTION_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				this.broadcastManager.sendBroadcast(broadcast);
			}

            // The save runs only after the expanded broadcast, so listeners receive EXPANDED first
            // and then SAVED or an error.
            if (requestSave) {
                savePlaylist(expandedPlaylist, saveFilename);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and again inside savePlaylist when its inputs are valid; an
            // invalid filename turns it into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so CANCEL reaches work already running on
     * the worker thread. The intent is still passed to super and queued, where onHandleIntent
     * ignores it; stopSelf ends the service once its queue has been handled.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // All other intents are queued in an IntentService; this intent needs to jump the queue
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent,flags,startId);
    }
}
