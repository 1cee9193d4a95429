/*
 * Runs a playlist's load, expand and save work on an IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to
 * the volatile status field and to private SharedPreferences, so the static helpers can query
 * progress from any ContextWrapper without binding to the service. The last playlist that was
 * loaded or expanded is kept in a static field: expanding reads it, saving writes it to a file,
 * and a successful load or expansion replaces it. A CANCEL intent is caught in onStartCommand on
 * the main thread, where it flags the running loader and expander; onHandleIntent checks those
 * flags once the work returns.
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

public class Audio602961_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names start with this prefix, and getActionPrefix exposes it for
     * receivers. The extra keys below use a different prefix, so matching on this one picks up
     * actions and broadcasts only.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio602961.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio602961.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance for as long as the process lives. The worker
     * thread writes it after a load or expansion, and other code reaches it through the static
     * accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the persisted status for this instance. The worker thread writes it and onDestroy
     * reads it on the main thread, so it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread. Nothing here resets
     * it, so once set it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Each operation replaces these fields on the worker thread, and onStartCommand or onDestroy
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Audio602961_PlaylistManager()
    {
        super(Audio602961_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age. A LOAD intent without
     * this extra falls back to the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent ret = new Intent(ACTION_LOAD, null, context, Audio602961_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }

    /**
     * Updates the field first, then the preference. Because commit writes synchronously,
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        writeStatusPref(PREF_STATUS, status);
    }

    /**
     * Returns UNKNOWN when the preferences are unavailable or the key was never written. A stored
     * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences audioPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (audioPrefs != null)
        {
            if (audioPrefs.contains(PREF_STATUS))
            {
                String statusName = audioPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * Uses commit, not apply, so the write completes on the calling thread before setStatus
     * returns.
     */
    private void writeStatusPref(String prefName, PlaylistStatus status)
    {
        SharedPreferences audioPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (audioPrefs != null)
        {
            SharedPreferences.Editor audioPrefsEditor = audioPrefs.edit();
            if (audioPrefsEditor != null)
            {
                audioPrefsEditor.putString(prefName, status.name());
                audioPrefsEditor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status, so a receiver can tell which operation failed (for example
     * ERROR_SAVING against CANCELLED_LOADING). The filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING without touching the
     * loader field.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the shared loader with one that wraps this playlist. While status is SAVING,
        // onDestroy leaves this loader alone, so a save is not cut short on teardown.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
            try
            {
                loader.save(Audio602961_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns a playlist only when the load finished uncancelled, did not fail, and passed the age
     * test. Those are the only cases that set FRESH and notify AudioService; every other outcome
     * returns null with status left as the reason. Example: with a max age of 86,400,000 ms and a
     * file saved 90,000,000 ms before now, the age exceeds the limit, so the status is STALE and
     * the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Captured before load, so the time the load takes is not counted toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load that throws nothing leaves status unchanged and returns null;
                // a failed one sets ERROR_LOADING.
                if (!loader.isCancelled())
                {
                    if (!loader.hasFailed())
                    {
                        long age = now - loader.timestamp;
                        // a max age of zero or less accepts the saved playlist at any age
                        if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
                        {
                            ret = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(ret);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These queries read the persisted status rather than a live instance, so they report the last
     * status any instance wrote. That status can outlast the service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this manager, so none of them may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress, the loader is left running. The expander is cancelled in
        // every state.
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours (24 × 3,600,000 = 86,400,000 ms) when the extra is absent.
                // createLoadIntent always supplies 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000);
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation takes priority over a result. Even if loadPlaylist returned a
                // playlist and AudioService was notified, a cancel turns the outcome into
                // CANCELLED_LOADING and the current playlist is not replaced. This test checks the
                // service flag and whichever loader and expander the fields hold at this point.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast is sent, so a receiver
                        // that calls getCurrentPlaylist gets the new one.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries NOT_FOUND, STALE or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion needs a current playlist from an earlier load or expansion; without
                // one, it ends in ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlistToExpand.id;
                    Resources resources = null;
                    // Each missing extra reads as 0, which is not a valid resource id;
                    // getStringArray rejects it with Resources.NotFoundException. The caller must
                    // therefore supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING after the expansion has
                    // already succeeded.
                    boolean saveAfterExpansion = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before expansion starts returns here, before any
                    // expander is created.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else
                    {
                        if ((playlistToExpand != null) && ((resources = getResources()) != null))
                        {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null)
                            {
                                String[] expandTrackFiles = resources.getStringArray(filesResId);
                                String[] expandTrackTitles = resources.getStringArray(titlesResId);
                                String[] expandTrackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] expandTrackTypes = resources.getStringArray(trackTypesResId);
                                // These fields are copied so the expanded playlist keeps the
                                // source playlist's metadata.
                                expander.title = playlistToExpand.title;
                                expander.description = playlistToExpand.description;
                                expander.subtitle = playlistToExpand.subtitle;
                                expander.artwork = playlistToExpand.artwork;
                                expandedPlaylist = expander.expand(expandTrackFiles,
                                        expandTrackTitles,
                                        expandTrackDescriptions,
                                        expandTrackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion wins over any playlist that build returned.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            // The order of steps is: set status, notify AudioService, replace the
                            // current playlist, broadcast, then optionally save. The optional save
                            // moves the status on to SAVING and then to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null)
                            {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            if (saveAfterExpansion)
                            {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING when there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so it can reach work already running on
     * the worker thread. Unlike onDestroy, it cancels the loader even during a save. The CANCEL
     * intent is still passed to super, which queues it, and onHandleIntent then does nothing with
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
