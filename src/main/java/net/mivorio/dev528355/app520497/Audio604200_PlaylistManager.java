/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and writes a status value to shared preferences so
 * other components can poll it through the static helpers. Loading reads a file through
 * Playlist.PlaylistLoader, checks the stored timestamp against a maximum age, and on success
 * stores the result in the static currentPlaylist. Expanding builds a new playlist from
 * currentPlaylist plus four string-array resources, replaces currentPlaylist and can then save it.
 * Saving writes currentPlaylist, so an expand or save needs an earlier load or setCurrentPlaylist
 * call. A cancel request is handled in onStartCommand on the main thread, which sets flags that
 * the worker checks.
 */
package net.mivorio.dev528355.app520497;

import static net.mivorio.dev528355.app520497.PlaylistStatus.*;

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
public class Audio604200_PlaylistManager extends IntentService {
	/**
	 * Request actions; getActionPrefix returns ACTION_BASE plus a dot, which every action here
	 * starts with.
	 */
	private static final String ACTION_BASE = "net.mivorio.dev528355.app520497.Audio604200.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

	// Broadcast Actions

    private static final String BROADCAST_ACTION_BASE = ACTION_BASE + ".broadcast";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in
     * this app process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + ".ERROR";

	/**
	 * The extra keys use a different base from the actions, since EXTRA_BASE lacks the Audio604200
	 * segment.
	 */
	private static final String EXTRA_BASE = "net.mivorio.dev528355.app520497.PlaylistManager";

	private static final String EXTRA_FILES_RES_ID =
			EXTRA_BASE + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_BASE + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME =
			EXTRA_BASE + ".extra.FILENAME";
    /**
     * A value of 0 or less accepts a stored copy of any age; when the extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_BASE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_BASE + ".extra.STATUS";

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; the worker thread writes it without
     * synchronization.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander builder = null;
    /**
     * Only ever set to true, so once a cancel arrives, any load or expand still queued on this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcaster;

	public Audio604200_PlaylistManager() {
		super("Audio604200_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file without any
	 * limit on the age of the stored copy.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604200_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero takes the maxAge <= 0 branch in loadPlaylist, so a stored copy of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}


	public static String getActionPrefix() {
		return ACTION_BASE + ".";
	}

	 /**
	  * Returns null when the stored copy is stale, missing or unreadable, or when the loader is
	  * cancelled or failed. A cancel leaves the status as the caller set it.
	  */
	 private Playlist loadPlaylist(String filename, long maxAge) {
        // Kept in the field so that onStartCommand and onDestroy can mark this load as cancelled
        // from the main thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                Playlist newPlaylist = null;
                // The time is taken before the load, so age measures the stored timestamp against
                // the start of the request; for example, a copy written 2 hours earlier with a
                // one-day limit passes, while a timestamp in the future gives a negative age and
                // is rejected unless maxAge <= 0.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // A non-positive maximum age accepts a stored copy of any age
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        newPlaylist = loader.getPlaylist(this);
                        updateStatus(FRESH);
                        // AudioService is told here, before onHandleIntent replaces
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        updateStatus(STALE);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(ERROR_LOADING);
                }
                return newPlaylist;
            } catch (FileNotFoundException e) {
                updateStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * This reads the preferences file named after ACTION_BASE, so callers can query it without a
     * running service; valueOf throws IllegalArgumentException if the stored string is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                wrapper.getSharedPreferences(ACTION_BASE, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

	/**
	 * The current status name tells receivers which operation failed and why; the filename and id
	 * are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
 		intent.putExtra(EXTRA_STATUS, status.name());
 		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
 		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

    /**
     * commit writes synchronously, so the worker thread waits until the value is stored before it
     * continues.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(ACTION_BASE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename fails at once, with no file access.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            updateStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(SAVING);
            // PlaylistLoader also does the writing; while the status is SAVING, onDestroy leaves
            // this loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                updateStatus(SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                updateStatus(ERROR_SAVING);
                broadcastError(filename, null);
                e.printStackTrace();
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted value stay in step.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These static checks use the persisted value, not the volatile field, so they work from any
     * ContextWrapper in the app.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == LOADING) || (status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == SAVING) || (status == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Attempt to gracefully cancel any loader or builder in-progress
        if (status != SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning())
                builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, and that case is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Load the playlist

            updateStatus(LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This defaults to one day when the extra is missing, whereas createLoadIntent always
            // passes 0.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if ((filename != null) && (!"".equals(filename))) {

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // A cancel can arrive during loadPlaylist, so the service flag and the flags on
                // both workers are checked after the load returns.
                if ((!cancelled)
                        && ((loader == null) || (!loader.isCancelled()))
                        && ((builder == null) || (!builder.isCancelled()))) {
    				if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only by a successful load that was not
                            // cancelled.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(playlistLoadedIntent);
    					}
    				} else {
    					Intent playlistNotLoadedIntent = new Intent();
    					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
    					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
    					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
    					broadcaster.sendBroadcast(playlistNotLoadedIntent);
    				}
                } else {
                    // A cancelled load is reported through the error broadcast, carrying
                    // CANCELLED_LOADING as its status.
                    updateStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            } else {
                // A null or empty filename is reported as a loading error.
                updateStatus(ERROR_LOADING);
                broadcastError(filename, null);
            }
            
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancel the currently running service
            // Note: The actual cancelling of the service occurs in onStartCommand
            // this is just a place-holder action.
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(EXPANDING);

            // Expand the playlist

            Playlist playlist = null;
            // This snapshot keeps the source fixed even if setCurrentPlaylist runs during the
            // expand.
            Playlist original = currentPlaylist;
            String sourceId = null;
            Resources res = null;

            if (original != null) {
                sourceId = original.id;
                // Each resource id defaults to 0 and must name a string-array resource, because
                // getStringArray throws Resources.NotFoundException otherwise and nothing here
                // catches it.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename still lets the save run, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!"".equals(saveFilename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel received before building starts ends the request here, and no expanded
                // playlist is made.
                if (cancelled) {
                    playlist = null;
                    updateStatus(CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else if (original != null) {
                    res = getResources();
                    if ((res != null)) {
                        // The expanded playlist keeps the original id and name.
                        builder = new Playlist.PlaylistExpander(original.id, original.name);
                        if (builder != null) {

                            String[] tempFiles = res.getStringArray(filesResId);
                            String[] tempTitles = res.getStringArray(titlesResId);
                            String[] tempDescriptions = res.getStringArray(descriptionsResId);
                            String[] tempTypes = res.getStringArray(trackTypesResId);

                            builder.description = original.description;
                            builder.artwork = original.artwork;
                            builder.author = original.author;
                            builder.website = original.website;
                            // The four arrays are passed in files, titles, descriptions, types
                            // order, and build produces the finished playlist.
                            playlist = builder.expand(tempFiles, tempTitles, tempDescriptions, tempTypes).build();
                        }
                    }
                }
                // A cancelled builder takes precedence over any playlist it returned.
                if ((builder != null) && (builder.isCancelled())) {
                    updateStatus(CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                } else if (playlist != null) {
                    updateStatus(EXPANDED);
                    // AudioService receives the new playlist before currentPlaylist is replaced
                    // and the expanded broadcast is sent.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(playlistExpandedIntent);
                        // The save runs synchronously on the same worker thread, so SAVED or
                        // ERROR_SAVING follows EXPANDED before the next queued intent starts.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFilename);
                        }
                    }
                } else {
                    updateStatus(ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                }
            } else {
                updateStatus(ERROR_EXPANDING);
                broadcastError(null, null);
            }
            
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again for valid input, or changes it to ERROR_SAVING.
            updateStatus(SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The save always writes the shared playlist; if nothing was loaded, expanded or set,
            // it is null and the save fails with ERROR_SAVING.
            Playlist playlistToSave = currentPlaylist;
            savePlaylist(playlistToSave, filename);
        }
	}

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {

        // Cancel is handled here on the main thread so that it takes effect at once; in
        // onHandleIntent it would wait behind the running job.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (builder != null) builder.cancel();
            // stopSelf ends the service once the current job returns.
            stopSelf();
        }

        // The cancel intent is still queued by super, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
