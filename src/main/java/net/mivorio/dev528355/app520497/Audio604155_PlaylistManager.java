/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker thread.
 * It reports progress through a status that is both held in memory and persisted to shared
 * preferences, and through local broadcasts. onHandleIntent dispatches by action: LOAD reads a
 * file through Playlist.PlaylistLoader, EXPAND builds a new playlist from string-array resources
 * with Playlist.PlaylistExpander, and SAVE writes the current playlist. Results pass between
 * requests through the static loadedPlaylist, so broadcasts carry only a filename or playlist id.
 * CANCEL is intercepted in onStartCommand and sets flags that the worker checks between steps.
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

public class Audio604155_PlaylistManager extends IntentService
{
    /**
     * Name of the shared-preferences file that holds the persisted status; getPrefix returns it
     * with a trailing dot.
     */
    private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio604155.PlaylistManager";
    private static final String INTENT_ACTION_BASE = "net.mivorio.dev528355.app520497.Audio604155.PlaylistManager.action.";
    /**
     * Each broadcast action is this base plus one suffix: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
     */
    private static final String BROADCAST_BASE = "net.mivorio.dev528355.app520497.Audio604155.PlaylistManager.broadcast.";

    public static final String ACTION_CANCEL = INTENT_ACTION_BASE + "CANCEL";
    public static final String ACTION_EXPAND = INTENT_ACTION_BASE + "EXPAND";
    public static final String ACTION_LOAD = INTENT_ACTION_BASE + "LOAD";
    public static final String ACTION_SAVE = INTENT_ACTION_BASE + "SAVE";
    static final String EXTRA_BASE = "net.mivorio.dev528355.app520497.PlaylistManager.extra.";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME"; // name of PL file to read/write
    /**
     * If this extra is absent, LOAD uses one day. Zero or a negative value turns off the age check
     * in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() in the ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String KEY_STATUS = "STATUS";  // used to save/restore status
    private static final String NAME = Audio604155_PlaylistManager.class.getSimpleName();
    /**
     * Assigned in onCreate, and every broadcast method dereferences it, so broadcasts only work
     * after onCreate.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread; volatile makes
     * that write visible. Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * A new expander is created for each EXPAND request; onStartCommand and onDestroy cancel it
     * from the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field, so setStatus must run
     * before either one.
     */
    private volatile PlaylistStatus status; // current status, also persisted
    /**
     * Because the field is static, it outlives a service instance. Receivers of the loaded and
     * expanded broadcasts obtain the object through getLoadedPlaylist, and EXPAND and SAVE read it
     * as their input.
     */
    private static Playlist loadedPlaylist; // a trick so that loaded Playlist doesn't get broadcast

    /**
     * The name passed to super names the worker thread. The UNKNOWN status is set only in memory
     * and is not written to preferences.
     */
    public Audio604155_PlaylistManager()
    {
        super(NAME);
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes the maxAgeMillisecs > 0 test in loadPlaylist false, so a file loaded
     * without failure is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio604155_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // force reload
        return intent;
    }

    public static String getPrefix()
    {
        return PREFS_NAME + ".";
    }

    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and the
     * age check passed. Otherwise it returns null, with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled loader that did not fail leaves the status at LOADING, and
     * onHandleIntent turns that into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        PlaylistStatus errorStatus = null;
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // The clock is read before load runs, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    final long ageMillisecs = now - playlistLoader.timestamp;
                    // Example: with a max age of 86400000 and a timestamp 90000000 ms before now,
                    // the age exceeds the limit, so the status becomes STALE and null is returned.
                    // A negative age, meaning a timestamp after now, is also treated as STALE.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        errorStatus = null;
                    }
                    else
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        errorStatus = null;
                        setStatus(PlaylistStatus.FRESH);
                        {
                        	// AudioService receives the playlist here; the PLAYLIST_LOADED
                        	// broadcast is sent later, in onHandleIntent.
                        	AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch (final FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to map to NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (errorStatus != null)
            {
                setStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so any component with a Context can check it. It
     * returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException for a stored
     * name that PlaylistStatus lacks.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS))
        {
            final String result = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(result);
        }
        return status;
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_BASE + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * When filename or playlistID is null, that extra is left out of the broadcast.
     */
    private void broadcastError(final String filename, final String playlistID)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_BASE + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call that follows sees the new value.
     */
    private void saveStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sets the playlist that a later EXPAND or SAVE request will use.
     */
    static void setLoadedPlaylist(final Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * errorStatus starts as ERROR_SAVING, so a null playlist or a null or empty filename skips
     * straight to the error branch without ever setting SAVING. On success, the status becomes
     * SAVED and PLAYLIST_SAVED is broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					errorStatus = null;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					errorStatus = PlaylistStatus.ERROR_SAVING;
				}
			}
		}

        if (errorStatus != null)
        {
            setStatus(errorStatus);
            broadcastError(filename, null);
        }
    }

    /**
     * All status changes after construction go through here, so the in-memory field and the
     * persisted value stay equal.
     */
    private void setStatus(final PlaylistStatus status)
    {
    	this.status = status;
    	saveStatus(KEY_STATUS, status);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an EXPAND request
     * can end in savePlaylist.
     */
    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus pl_status = readStatus(contextWrapper);
        return pl_status == PlaylistStatus.LOADING || pl_status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus pl_status = readStatus(contextWrapper);
        return pl_status == PlaylistStatus.SAVING || pl_status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
    	// Stop loading only if not saving
        if (status != PlaylistStatus.SAVING)
        {
	        // The loader is marked cancelled only while it is pending or running, and only when
	        // the status is not SAVING, so a save in progress is left to finish.
	        if (playlistLoader != null)
	        {
	        	if (playlistLoader.isPending() || playlistLoader.isRunning())
	            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
        }

        if (playlistExpander != null)
        {
        	// An expander that is pending or running is cancelled whatever the status is.
        	if (playlistExpander.isPending() || playlistExpander.isRunning())
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // IntentService delivers intents here one at a time on its worker thread; a null intent is
        // ignored.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before any file access, so isLoading reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                // Try specified file name
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Only reload playlist file if older than specified max age (if specified).
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

                Playlist playlist = null;
                PlaylistStatus errorStatus = null;

                // A null or empty filename skips loading. It produces ERROR_LOADING and an ERROR
                // broadcast, with no filename extra when the filename is null.
                if (filename == null || "".equals(filename))
                {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }

                // Errors are checked first. A loaded result is then reported only if nothing was
                // cancelled: not the flag, not the loader, and not an expander left over from an
                // earlier EXPAND in this instance. Otherwise the status becomes CANCELLED_LOADING.
                if (errorStatus != null)
                {
                    setStatus(errorStatus);
                    broadcastError(filename, null);
                }
                else if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_BASE + "PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before sending, so a receiver that calls
                            // getLoadedPlaylist gets this playlist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // Reached when loadPlaylist returned null without a cancellation. Example:
                        // a stale file leaves the status at STALE, so this broadcast carries
                        // EXTRA_STATUS "STALE"; NOT_FOUND and ERROR_LOADING also end up here
                        // rather than in the ERROR broadcast.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_BASE + "PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Works on loadedPlaylist, which must have been set by an earlier LOAD or by
                // setLoadedPlaylist. If it is null, the request ends with ERROR_EXPANDING and an
                // ERROR broadcast without extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null)
                {
                    Playlist expandedPlaylist = null;
                    final String playlist_ID = playlistToExpand.id;
                    // These four resource ids default to 0 when the extras are absent.
                    final int arrTitle = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int arrDescription = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int arrFile = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int arrType = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty-string test, so the flag can be true;
                    // savePlaylist then rejects the null and sets ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag is checked before any resources are read, and the method
                    // returns early.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null)
                    {
                        // Expand playlist
                        final Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // The new expander takes its id and name from the source playlist, and
                            // the lines below copy the title, annotation, creator and image.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (playlistExpander != null)
                            {
                                // The arrays are passed to expand in the order files, titles,
                                // descriptions, types, and build produces the new playlist.
                                final String[] arrFiles = resources.getStringArray(arrFile);
                                final String[] arrTitles = resources.getStringArray(arrTitle);
                                final String[] arrDescriptions = resources.getStringArray(arrDescription);
                                final String[] arrTypes = resources.getStringArray(arrType);
                                playlistExpander.title = playlistToExpand.title;
                                playlistExpander.annotation = playlistToExpand.annotation;
                                playlistExpander.creator = playlistToExpand.creator;
                                playlistExpander.image = playlistToExpand.image;
                                expandedPlaylist = playlistExpander.expand(arrFiles, arrTitles, arrDescriptions, arrTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_ID);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives expandedPlaylist, not the playlist as it was before expansion.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        {
	                        if (expandedPlaylist != null)
	                        {
	                            final Intent broadcast = new Intent();
	                            broadcast.setAction(BROADCAST_BASE + "PLAYLIST_EXPANDED");
	                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                            // loadedPlaylist is replaced with the expanded version, so a later
	                            // SAVE writes that version.
	                            loadedPlaylist = expandedPlaylist;
	                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                            broadcaster.sendBroadcast(broadcast);
	                        }
                        }

                        if (saveAfterExpanding)
                        {
                        	// Runs after the PLAYLIST_EXPANDED broadcast, moving the status from
                        	// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        	savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_ID);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again on valid input, or replaces it with ERROR_SAVING
                // on invalid input.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Runs on the main thread before super queues the intent, so CANCEL takes effect while a
        // worker request is still running. The intent is still passed to super, which queues it to
        // reach the empty CANCEL branch in onHandleIntent.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
    	        if (playlistLoader != null)
    	        {
    	            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	        }
    	        if (playlistExpander != null)
    	        {
    	            playlistExpander.cancel();
    	        }
                // Stopping the service leads to onDestroy, which checks the loader and expander
                // again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
