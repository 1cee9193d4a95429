/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Each status change is kept in a field and also written to
 * SharedPreferences, so other components can query it through readStatus and the is* helpers
 * without a service instance. onHandleIntent dispatches on the action: LOAD goes through
 * loadPlaylist, EXPAND builds a new playlist from four string-array resources, and SAVE writes the
 * shared static playlist to a file. CANCEL is handled in onStartCommand, which runs on the main
 * thread and can reach the loader or expander of a job already running.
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

public class Audio602980_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared by all instances; set by a successful LOAD or EXPAND or by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private   static Playlist currentPlaylist      = null;

    /**
     * Volatile because the worker thread writes it while onDestroy and the error broadcasts read
     * it; setStatus keeps the persisted copy in step.
     */
    private   volatile PlaylistStatus          status            = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never reset in this class, so on this instance
     * every later LOAD reports CANCELLED_LOADING and every later EXPAND reports
     * CANCELLED_EXPANDING.
     */
    private   volatile boolean                 cancelled         = false;

    /**
     * Holds the loader of the most recent load or save so that CANCEL and onDestroy can mark it
     * cancelled from the main thread.
     */
    private   volatile Playlist.PlaylistLoader      loader            = null;
    private   volatile Playlist.PlaylistExpander    expander          = null;

    // Local broadcasts to the rest of the app
    private   LocalBroadcastManager broadcastManager = null;


    /**
     * Actions accepted by onHandleIntent; callers put one of these on the Intent that starts the
     * service.
     */
    static final String LOAD                              = "net.mivorio.dev528355.app520497.Audio602980.PlaylistManager.action.LOAD";
    static final String EXPAND                            = "net.mivorio.dev528355.app520497.Audio602980.PlaylistManager.action.EXPAND";
    static final String SAVE                              = "net.mivorio.dev528355.app520497.Audio602980.PlaylistManager.action.SAVE";
    static final String CANCEL                            = "net.mivorio.dev528355.app520497.Audio602980.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PREFIX                  = "net.mivorio.dev528355.app520497.Audio602980.PlaylistManager.broadcast.";

    /**
     * Receivers register for these actions through LocalBroadcastManager; every broadcast here
     * also adds CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED         = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED       = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED          = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR                   = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_NOT_LOADED     = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    static final String EXTRA_FILENAME                    = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS           = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS                      = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID                 = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID                = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID               = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID         = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID          = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING        = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences file in which setStatus stores the status name under PREF_KEY_STATUS.
     */
    static final String PREFS_NAME                        = "net.mivorio.dev528355.app520497.Audio602980.PlaylistManager";
    static final String PREF_KEY_STATUS                   = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, the maximum age a LOAD intent gets when it carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    static final long   ONE_DAY                           = 1000 * 60 * 60 * 24;


    public Audio602980_PlaylistManager()
    {
        super("Audio602980_PlaylistManager");
    }


    /**
     * Returns the leading part shared by the action strings and BROADCAST_PREFIX; the extra keys
     * use a different prefix.
     */
    public static String getActionPrefix()
    {
        return "net.mivorio.dev528355.app520497.Audio602980.PlaylistManager.";
    }


    /**
     * A max age of 0 makes loadPlaylist skip its staleness test, so a playlist loaded through this
     * intent is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String xmlFilename)
    {
        Intent intent = new Intent(LOAD, null, context, Audio602980_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, xmlFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    // Load a new playlist
    private Playlist loadPlaylist(String xmlFilename, long maxAgeMillisecs)
    {
        // Returns a playlist only when loading succeeds and passes the age test; every other path
        // returns null after setting STALE, ERROR_LOADING or NOT_FOUND. A cancelled loader that
        // has not failed sets no status here, leaving LOADING for onHandleIntent to replace.
        Playlist playlist = null;

        // Create a loader
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Do the actual loading
                long now = System.currentTimeMillis();

                loader.load(this, xmlFilename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: maxAge 86,400,000 and an age of 90,000,000 gives STALE; a negative
                    // age, with the timestamp after now, is also STALE; maxAge 0 accepts any age.
                    long age = now - loader.timestamp;

                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only this path builds the playlist and tells AudioService before
                        // onHandleIntent broadcasts the load.
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reads the persisted status, so any component with a ContextWrapper can ask while the service
     * runs; returns UNKNOWN when no status was ever stored. saveStatus stores enum names, which
     * valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains(PREF_KEY_STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }


    private void sendSavedBroadcast(String xmlFilename)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, xmlFilename);

        // Actually do the broadcast
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Carries the current status so receivers can tell the cause; the filename and playlist id are
     * added only when they are non-null.
     */
    private void sendErrorBroadcast(String xmlFilename, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (null != xmlFilename)
        {
            intent.putExtra(EXTRA_FILENAME, xmlFilename);
        }

        if (null != playlistId)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Actually do the broadcast
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * commit writes synchronously, so the new status is on disk before the worker thread moves to
     * its next step.
     */
    private void saveStatus(String statusKey, PlaylistStatus status)
    {
        // Load user preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(statusKey, status.name());

                editor.commit();
            }
        }
    }


    /**
     * Installs the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
     * with an error broadcast, as does an IOException from the loader.
     */
    private void savePlaylist(Playlist playlist, String xmlFilename)
    {
        if (playlist != null && xmlFilename != null && !"".equals(xmlFilename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Create a loader based on the current playlist
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, xmlFilename);

                    setStatus(PlaylistStatus.SAVED);

                    sendSavedBroadcast(xmlFilename);
                    // Returning here skips the error reporting below, which runs only on failure.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            }
        }

        // Only get here if there was an error
        setStatus(PlaylistStatus.ERROR_SAVING);

        sendErrorBroadcast(xmlFilename, null);
    }


    /**
     * Updates the in-memory field read by onDestroy and sendErrorBroadcast, and the persisted copy
     * read by readStatus.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        saveStatus(PREF_KEY_STATUS, newStatus);
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expand may end
     * with a save.
     */
    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate()
    {
        // broadcastManager must be set here because every handler path sends through it.
        super.onCreate();

        // Create an instance of the BroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // While saving, the loader is writing the file, so it is left to run; otherwise a pending
        // or running loader is marked cancelled.
        if (!(status == PlaylistStatus.SAVING))
        {
            // Any current loads need to be cancelled or they'll keep running
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // A pending or running expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * IntentService runs this on its worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (LOAD.equals(action))
            {
                // LOADING is stored before the filename check so isLoading reports true for the
                // whole handling of this intent.
                setStatus(PlaylistStatus.LOADING);

                final String  xmlFilename = intent.getStringExtra(EXTRA_FILENAME);
                // ONE_DAY applies only when the extra is absent; createLoadIntent always supplies
                // 0.
                final long    maxAge      = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                Playlist playlist  = null;

                if ( (xmlFilename == null) || "".equals(xmlFilename) )
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(xmlFilename, null);
                }
                else
                {
                    // Active loading
                    playlist = loadPlaylist(xmlFilename, maxAge);

                    // Checked after loadPlaylist returns because a CANCEL may arrive in
                    // onStartCommand while loading is under way.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(xmlFilename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent br = new Intent();

                            br.setAction(BROADCAST_PLAYLIST_LOADED);
                            br.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static playlist is set before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;

                            br.putExtra(EXTRA_FILENAME, xmlFilename);
                            br.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Actually do the broadcast
                            broadcastManager.sendBroadcast(br);
                        }
                    }
                    else
                    {
                        // Create a new event to broadcast to the application
                        Intent br = new Intent();

                        // Sent when loadPlaylist returned null without a cancellation, such as a
                        // stale, missing or unreadable file.
                        br.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        br.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylist
                        // left.
                        br.putExtra(EXTRA_STATUS, status.name());
                        br.putExtra(EXTRA_FILENAME, xmlFilename);

                        // Actually do the broadcast
                        broadcastManager.sendBroadcast(br);
                    }
                }
            }
            else if (EXPAND.equals(action))
            {
                // EXPANDING makes both isLoading and isSaving true until a later status replaces
                // it.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;

                // Get parameters from the Intent
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String xmlFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Empty filenames turn saving off, but a null filename does not; with the flag
                // set, savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(xmlFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Expansion needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist.
                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    sendErrorBroadcast(null, null);
                }
                else
                {
                    String playlistId = currentPlaylist.id;

                    // A CANCEL received earlier on this instance ends the intent here, before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    else
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            // The actual expansion
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (expander != null)
                            {
                                // The four arrays come from the resource ids in the intent; the
                                // expander keeps the current playlist's id and name.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copy the playlist's properties to the expander
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.link = currentPlaylist.link;

                                // expand takes all four arrays and build produces the new playlist
                                // that replaces the current one on success.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel from onStartCommand during expand takes precedence over any result
                    // the expander returned.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendErrorBroadcast(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // Successful expansion so let everyone know
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            // Create a new event to broadcast to the application
                            Intent br = new Intent();

                            br.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            br.addCategory(Intent.CATEGORY_DEFAULT);

                            // Update the current playlist
                            Audio602980_PlaylistManager.currentPlaylist = expandedPlaylist;

                            // Only the id is sent; receivers obtain the playlist itself through
                            // getCurrentPlaylist.
                            br.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            // Actually do the broadcast
                            broadcastManager.sendBroadcast(br);
                        }

                        // Saving comes after the broadcast, so the stored status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            // Pass the new, expanded playlist to save
                            savePlaylist(expandedPlaylist, xmlFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        sendErrorBroadcast(null, playlistId);
                    }
                }
            }
            else if (SAVE.equals(action))
            {
                // SAVE writes the static current playlist; a null playlist ends in ERROR_SAVING
                // inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                final String xmlFilename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, xmlFilename);
            }
            else if (CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while an earlier intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Only using onStartCommand to hook into the cancel intent
        if (intent != null)
        {
            final String action = intent.getAction();

            if (CANCEL.equals(action))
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

                // Stopping leads to onDestroy, which cancels any loader or expander still pending
                // or running.
                stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
