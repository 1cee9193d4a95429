/*
 * An IntentService that loads a playlist from a named file, expands the current playlist with
 * track data from string-array resources, and saves it back, reporting each outcome through local
 * broadcasts. Work intents run one at a time on the worker thread in onHandleIntent, while a
 * cancel intent is caught in onStartCommand on the main thread and flags the active loader or
 * expander so the running job sees it. The last loaded or expanded playlist is held in a static
 * field that EXPAND and SAVE read, so it must first be set by a successful LOAD or by
 * setCurrentPlaylist. Each status change is kept in a volatile field and mirrored to private
 * SharedPreferences, so the static helpers can read it from other components.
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

public class Audio602850_PlaylistManager extends IntentService
{
    private static final String ACTION_LOAD =
            "net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS =
            "net.mivorio.dev528355.app520497.Audio602850.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * One day in milliseconds (24 * 60 * 60 * 1000), used only when a LOAD intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Action and broadcast names start with this prefix, so a receiver can match them by it; the
     * extra keys use a shorter prefix and do not match it.
     */
    public static String getActionPrefix()
    {
        return "net.mivorio.dev528355.app520497.Audio602850.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD intent; a max age of 0 makes loadPlaylist accept the file whatever
     * its age, because maxAgeMillis <= 0 skips the age test.
     */
    static Intent createLoadIntent(
            Context context,
            String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio602850_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,
                filename);
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    /**
     * Returns the status last written by saveStatus, or UNKNOWN if none has been stored yet, so it
     * works even when no service instance exists.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences
                prefs = context.getSharedPreferences(
                PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(STATUS))
            {
                status = PlaylistStatus.valueOf(
                        prefs.getString(
                                STATUS,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Static, so it outlives a single intent or service instance; a successful LOAD or EXPAND
     * replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand on the main thread reads and flags these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and not reset in this class, so it stays set for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Broadcasts read this field for EXTRA_STATUS, so it must be set before broadcastError or a
     * NOT_LOADED broadcast is sent.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel is handled here because IntentService queues intents for onHandleIntent, which would
     * see the cancel only after the running job finished; the super call still queues it, where it
     * does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if (this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * IntentService needs a no-argument constructor so the system can create it; the string names
     * the worker thread.
     */
    public Audio602850_PlaylistManager()
    {
        super("Audio602850_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set before the filename is checked, so readers see LOADING for the whole
                // attempt, including the error path.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);

                // Intents from createLoadIntent carry 0, meaning no age limit; only intents
                // without the extra get the one-day default.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename))
                {
                    this.setStatus(
                            PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename,
                            null);
                }
                else
                {
                    Playlist result = this.loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the result, so a playlist that finished
                    // loading just as a cancel arrived is discarded and currentPlaylist stays
                    // unchanged.
                    if (this.cancelled ||
                            (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename,null);
                    }
                    else if (result != null)
                    {
                        if (result != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Published before the broadcast so a receiver can fetch it with
                            // getCurrentPlaylist as soon as it is notified.
                            currentPlaylist = result;

                            broadcastIntent.putExtra(
                                    EXTRA_FILENAME,
                                    filename);
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    result.id);

                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Reached when loadPlaylist returned null without a cancel, e.g. a file
                        // older than maxAge or a missing file.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(
                                EXTRA_STATUS,
                                this.status.name());
                        broadcastIntent.putExtra(
                                EXTRA_FILENAME,
                                filename);

                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist =
                        Audio602850_PlaylistManager.currentPlaylist;

                if (playlist != null)
                {
                    final String simplePlaylistId =
                            playlist.id;

                    // Each id defaults to 0 when the extra is absent, and Resources.getStringArray
                    // throws for an id it cannot find, so the sender must supply all four.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID,
                            0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    final String filename = intent.getStringExtra(
                            EXTRA_FILENAME);

                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING instead of saving.
                    final boolean save =
                            !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    Playlist expanded = null;

                    // Tested before any resources are read, so a cancel received during an earlier
                    // job ends this one at once with the old playlist id.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null,playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = this.getResources();
                        if (res != null)
                        {
                            // Stored in the field before expanding so a cancel intent on the main
                            // thread can reach this expander while expand runs.
                            this.expander =
                                    new Playlist.PlaylistExpander(
                                            playlist.id,
                                            playlist.name);
                            if (this.expander != null)
                            {
                                String[] files =
                                        res.getStringArray(filesResId);
                                String[] titles =
                                        res.getStringArray(titlesResId);
                                String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        res.getStringArray(trackTypesResId);

                                // Metadata not passed to the constructor is copied from the source
                                // playlist so the expanded one keeps it.
                                Playlist.PlaylistExpander expander = this.expander;
                                expander.artist = playlist.artist;
                                expander.genre = playlist.genre;
                                expander.album = playlist.album;
                                expander.artworkUrl = playlist.artworkUrl;
                                expanded = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during expand wins even if expand still returned a playlist, so
                    // nothing is published or saved in that case.
                    if (this.expander != null &&
                        this.expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null,simplePlaylistId);
                    }
                    else if (expanded != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told before currentPlaylist is replaced and before
                        // receivers are notified.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced so a later SAVE intent writes the expanded version rather
                            // than the one first loaded.
                            currentPlaylist = expanded;

                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expanded.id);

                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast; savePlaylist sends its own SAVED or
                        // ERROR broadcast, so receivers may get both in turn.
                        if (save)
                        {
                            this.savePlaylist(expanded, filename);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null,simplePlaylistId);
                    }
                }
                else
                {
                    // No playlist has been loaded or set, so the error carries neither filename
                    // nor playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null,null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                this.setStatus(PlaylistStatus.SAVING);

                Playlist playlist =
                        Audio602850_PlaylistManager.currentPlaylist;

                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);

                // savePlaylist checks both arguments itself, so a null playlist or filename ends
                // in ERROR_SAVING rather than an exception.
                this.savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a new loader stored in this.loader; the SAVING status keeps
     * onDestroy from cancelling it. Every path that does not reach SAVED, a null playlist, a null
     * or empty filename or an IOException, falls through to ERROR_SAVING and an error broadcast
     * carrying the filename, which may be null.
     */
    private void savePlaylist(
            Playlist playlist,
            String filename)
    {
        if (playlist != null)
        {
            if (filename != null && !"".equals(filename))
            {
                this.setStatus(PlaylistStatus.SAVING);
                this.loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null)
                {
                    return;
                }
                try
                {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename,null);
    }

    /**
     * Returns the loaded playlist only when the load neither failed nor was cancelled and the file
     * is young enough, setting FRESH; otherwise returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING. Example: maxAge 86400000 and a timestamp 25 hours before now give fileAge
     * 90000000, which exceeds the limit, so the result is STALE.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMillis)
    {
        Playlist result = null;
        this.loader =
                new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                // Taken before loading, so the time the load itself takes does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // If the loader was cancelled without failing, no status is set here and null is
                // returned; onHandleIntent then reports the cancellation.
                if (!loader.isCancelled() && !this.loader.hasFailed())
                {
                    long fileAge =
                            (now - this.loader.timestamp);
                    // A negative fileAge, a timestamp later than now, also counts as STALE
                    // whenever a limit applies.
                    if (maxAgeMillis <= 0 ||
                            (fileAge >= 0 && fileAge <= maxAgeMillis))
                    {
                        result = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist here, before onHandleIntent checks
                        // for cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.loader.hasFailed())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                // Caught before IOException, which it extends, so a missing file is told apart
                // from other read errors.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioEx)
            {
                ioEx.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Marks any unfinished loader or expander as cancelled so work still running on the worker
     * thread can stop; the loader is left alone while SAVING so a save in progress is not cut off.
     */
    @Override
    public void onDestroy()
    {
        if (this.status != PlaylistStatus.SAVING &&
                this.loader != null &&
                (this.loader.isPending() || this.loader.isRunning()))
        {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null &&
                (this.expander.isPending() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Every status change goes through here, keeping the field and the stored preference the same
     * for readStatus in other components.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        this.saveStatus(
                STATUS,
                status);
    }

    private void saveStatus(
            String name,
            PlaylistStatus status)
    {
        SharedPreferences
                prefs = this.getSharedPreferences(
                PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(
                        name,
                        status.name());
                // commit writes synchronously, so the new status is stored before the following
                // broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Reads this.status for EXTRA_STATUS, so callers set the status first; a null filename or
     * playlist id is left out of the intent.
     */
    private void broadcastError(
            String filename,
            String simplePlaylistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                EXTRA_STATUS,
                this.status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(
                    EXTRA_FILENAME,
                    filename);
        }
        if (simplePlaylistId != null)
        {
            broadcastIntent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    simplePlaylistId);
        }

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                EXTRA_FILENAME,
                filename);

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the stored status, so it reflects the last value written, even when no instance of the
     * service is running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        final boolean isExpanding =
                (status == PlaylistStatus.EXPANDING);
        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        final boolean isExpanding =
                (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
        return isExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        final boolean isExpanding =
                (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
        return isExpanding;
    }

    // Names the screen calls these helpers by.
    static Playlist getPlaylist() { return getCurrentPlaylist(); }
    static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
    static String getPrefix() { return getActionPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
    /**
     * True for LOADING or EXPANDING only; SAVING is not counted.
     */
    static boolean isRunning(ContextWrapper context) { return isLoadingOrExpanding(context); }
    /**
     * Also true while EXPANDING, not only while SAVING.
     */
    static boolean isSaving(ContextWrapper context) { return isSavingOrExpanding(context); }
}
