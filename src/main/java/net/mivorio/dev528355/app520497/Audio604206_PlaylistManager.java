/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. Each of these jobs records its progress as a
 * PlaylistStatus, both in a volatile field and in private SharedPreferences under the key STATUS,
 * so the static helpers can ask from any component what the service is doing. A loaded or expanded
 * Playlist is kept in a static field that later save and expand jobs read, so those jobs need a
 * prior load or a setCurrentPlaylist call. Cancel requests arrive on the main thread in
 * onStartCommand and reach the running job through the shared cancelled flag and the loader and
 * expander fields.
 */
package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev528355.app520497.Playlist.PlaylistExpander;
import net.mivorio.dev528355.app520497.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio604206_PlaylistManager extends IntentService {

    /**
     * Shared by all service instances and the static accessors. It is replaced on a successful
     * load or expand, read by save and expand jobs, and null until one of those runs or
     * setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Written by the worker thread and read by onDestroy on the main thread, so it is volatile. It
     * is UNKNOWN until the first job sets it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand on the main thread and checked by the worker both before and after a
     * job's main step.
     */
    private volatile boolean cancelled;
    /**
     * Hold the job in progress so the main thread can mark it cancelled while the worker is still
     * using it.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Passes a maximum age of 0, which turns off the staleness check in loadPlaylist, so the file
     * is used however old it is. An intent without this extra gets a one-day limit instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio604206_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audio604206_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audio604206_PlaylistManager");
    }


    /**
     * Actions this service accepts: CANCEL is acted on in onStartCommand, and the others in
     * onHandleIntent.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.action.CANCEL";

    /**
     * Local broadcasts, all sent with CATEGORY_DEFAULT. LOADED carries the filename and playlist
     * id, NOT_LOADED the status and filename, SAVED the filename, EXPANDED the playlist id, and
     * ERROR the status plus whichever of filename and id is non-null.
     */
    private static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.broadcast.ERROR";

    /**
     * The four resource id extras and SAVE_AFTER_EXPANDING are read only by the expand job, and
     * MAX_AGE_MILLISECS only by load.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager" + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager" + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager" + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager" + ".extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager" + ".extra.STATUS";
    /**
     * Used both as the SharedPreferences file name and as the base of getPrefix.
     */
    private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio604206.PlaylistManager";

    public static String getPrefix() { return PREFS_NAME + "."; }

    //-------------------- Broadcast Helper Methods

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra comes from the current field, so setStatus must run first for the broadcast
     * to report the failure behind it.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    //-------------------- Preference Helper Methods

    private void saveStatus(String key, PlaylistStatus value) {
        // commit writes synchronously on the worker thread, so the stored status is on disk before
        // the job's broadcast goes out.
        SharedPreferences prefs = getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }


    /**
     * Static so other components can query the job state with only a context. When nothing is
     * stored it returns UNKNOWN. valueOf throws IllegalArgumentException if the stored text is not
     * a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    //-------------------- Helper Methods

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
        // Returns the playlist only when the load succeeded and the file is fresh enough.
        // Otherwise it returns null and leaves the reason in status for the caller's NOT_LOADED
        // broadcast.
        Playlist playlist = null;

        // Stored in the field before loading starts so onStartCommand or onDestroy can mark this
        // loader cancelled while load runs.
        loader = new PlaylistLoader();
        if(loader != null)
            try {
                // Taken before load, so the age is measured from when the request started, not
                // from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A limit of 0 or less skips the check. With a limit of 86,400,000 and a
                    // timestamp 90,000,000 ms before now, the age exceeds the limit, giving STALE
                    // and a null return. A timestamp later than now gives a negative age and is
                    // also STALE.
                    if (maxAgeMillisecs > 0
                        && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled loader sets no status here, so LOADING stays until the caller
                    // records the cancellation.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException because it is a subclass, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a cancel arriving now targets this save loader.
            // onDestroy leaves it alone while status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps success out of the error path below, which only an
                // IOException or rejected arguments reach.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, then the stored copy, so field readers and readStatus callers agree
     * once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    //-------------------- Public Access Methods

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio604206_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These read the stored status rather than the field, so they work without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    //-------------------- Service Lifecycle Methods

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here and not in the constructor, because the service has no Context attached
        // until onCreate. Every broadcast helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A pending or running loader is marked cancelled by
        // setting its state directly, and the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null)
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = net.mivorio.dev528355.app520497.Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
        }
        if (expander != null)
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Recorded before the filename check, so isLoadingOrExpanding reports true even for a
            // request that fails at once.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means a one-day limit of 86,400,000 ms, while buildLoadIntent always
            // sends 0.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation takes priority over any result, since onStartCommand can cancel
                // while loadPlaylist runs. This branch does not return, so it ends in the error
                // broadcast below carrying CANCELLED_LOADING.
                if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled()))
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // This carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else {
                // Covers a null or empty filename; the error broadcast below then carries
                // ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // Reached only after cancellation or a missing filename, because the loaded and
            // not-loaded cases return above.
            broadcastError(filename, null);
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the static playlist holds at this moment; if nothing has set it, the
            // result is ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;
            if (playlist != null) {

                String playlistId = playlist.id;
                Resources resources = null;
                // Missing ids default to 0. getStringArray throws Resources.NotFoundException for
                // an id that does not exist, and nothing here catches it, so all four extras must
                // be set.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;

                // A null filename passes this check, so save can be true and savePlaylist then
                // reports ERROR_SAVING. An empty filename never saves.
                if (!"".equals(filename))
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded;
                // A cancel received before expansion starts ends the job early with
                // CANCELLED_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    resources = getResources();
                    if(resources != null) {
                        // Kept in the field before expanding so onStartCommand and onDestroy can
                        // cancel it mid-run.
                        expander = new PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Fields the constructor does not take are set directly before expand
                            // runs.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.artwork = playlist.artwork;

                            expanded = expander.expand(
                                fileNames, titles, descriptions, trackTypes)
                                .build();
                        } else
                            expanded = null;
                    } else
                        expanded = null;
                } else
                    expanded = null;

                // Checked before the result, so a playlist built after a cancel is reported as
                // cancelled and never published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told first, then the static playlist is replaced and
                    // receivers are notified, and only after that is the file written.
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expanded;
                        intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                        broadcastManager.sendBroadcast(intentBroadcast);
                    }

                    // A failed save here sets ERROR_SAVING and sends its own error broadcast, but
                    // the expanded playlist stays current.
                    if (save) {
                        savePlaylist(expanded, filename);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is no id for the error broadcast.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            /* Cancellation is handled in onStartCommand. */
        }
    }

    /*
        Runs on every start request, so a cancel request reaches a job
        that onHandleIntent is still working on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = net.mivorio.dev528355.app520497.Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf asks the service to stop, after which onDestroy runs its own
                // cancellation checks.
                stopSelf();
            }
        }

        // The cancel intent still goes to IntentService, which queues it for onHandleIntent, where
        // it has no effect.
        return super.onStartCommand(intent, flags, startId);
    }

    // Names the screen calls these helpers by.
    static Playlist getPlaylist() { return getCurrentPlaylist(); }
    static void setPlaylist(Playlist currentPlaylist) { setCurrentPlaylist(currentPlaylist); }
    static Intent createLoadIntent(Context context, String filename) { return buildLoadIntent(context, filename); }
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
    /**
     * The context argument is ignored; only the static playlist is checked.
     */
    static boolean hasPlaylist(ContextWrapper context) { return getCurrentPlaylist() != null; }
    /**
     * True while the stored status is SAVING or EXPANDING; once a save finishes the status is
     * SAVED and this returns false.
     */
    static boolean isSaved(ContextWrapper context) { return isSavingOrExpanding(context); }
}
