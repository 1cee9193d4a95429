/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * with a local broadcast. Callers send intents with one of the action strings, and onHandleIntent
 * handles them one at a time. The current PlaylistStatus is kept in a volatile field and also
 * written to SharedPreferences, so other components can query it through readStatus. Cancel
 * intents act on the main thread in onStartCommand: they set a flag and mark the current loader or
 * expander cancelled, and the worker checks for this after its call returns. The result of a load
 * or expand goes into a static field, which an expand then uses as its base and a save writes out.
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

public class Audio602989_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread during an expand and read on the main thread by onStartCommand
     * and onDestroy, which is why it is volatile; that is how a cancel reaches an expansion in
     * progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced by each loadPlaylist and savePlaylist call, so a cancel reaches only the most
     * recent loader.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Set by a cancel intent and never cleared in this class, so any later load or expand handled
     * by this instance reports a cancelled status; saves do not check it.
     */
    private volatile boolean cancelled;

    /**
     * Last value passed to setStatus; the error and not-loaded broadcasts send its name as the
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Every action and broadcast name starts with this prefix; SHARED_PREFS_NAME is this prefix
     * without its trailing dot.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio602989.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * them.
     */
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by all instances and by package callers through the static getter and setter; it is
     * set after a successful load or expand.
     */
    private static Playlist loadedPlaylist;

    public Audio602989_PlaylistManager() {
        super("Audio602989_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any ContextWrapper whether or not the service
     * is running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx).equals(PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper ctx) {
        final PlaylistStatus s = readStatus(ctx);

        return s.equals(PlaylistStatus.LOADING) ||
                s.equals(PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts, since an expand with the save flag set ends by calling savePlaylist.
     */
    static boolean isSaving(ContextWrapper ctx) {
        final PlaylistStatus s = readStatus(ctx);

        return s.equals(PlaylistStatus.SAVING) ||
                s.equals(PlaylistStatus.EXPANDING);
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the stale check in loadPlaylist, which requires a threshold above
     * zero, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(final Context ctx, final String playlistFname) {
        final Intent i = new Intent(ACTION_LOAD, null, ctx, Audio602989_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFname);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * One error action serves every failure; receivers tell failures apart by the STATUS extra.
     * The filename and id are added only when they are known.
     */
    private void broadcastError(final String fname, final String id) {
        final Intent i = new Intent();
        i.setAction(ACTION_PREFIX + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fname != null) {
            i.putExtra(EXTRA_FILENAME, fname);
        }
        if (id != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcaster.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(final String fname) {
        final Intent i = new Intent();
        i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fname);

        broadcaster.sendBroadcast(i);
    }

    private static final String SHARED_PREFS_NAME =
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String STATUS = "STATUS";

    /**
     * commit writes synchronously, so the value is stored before the worker moves on to the next
     * step.
     */
    private void putStatus(String name, final PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(name, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS)) {
                status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus(STATUS, status);
    }

    /**
     * Returns null when the load is stale, not found, fails with an IOException, or the loader
     * reports cancelled or failed. When cancelled the status stays as the caller set it; when
     * failed it becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String playlistFname, final long staleThreshold) {
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The age is measured from the start of the load, so the time spent loading does
                // not count toward it.
                final long loadStartMillis = System.currentTimeMillis();

                store.load(this, playlistFname);

                if (!store.isCancelled() && !store.hasFailed()) {
                    final long loadedAgeMillis = loadStartMillis - store.timestamp;

                    // With a one-day threshold of 86,400,000 ms and a timestamp two days old, the
                    // age is 172,800,000, which is above the threshold, so the result is STALE. A
                    // timestamp in the future gives a negative age, which is also STALE.
                    if (staleThreshold > 0 &&
                            (loadedAgeMillis < 0 || loadedAgeMillis > staleThreshold)) {

                        // Loaded playlist is too old
                        setStatus(PlaylistStatus.STALE);

                        return null;
                    } else {
                        final Playlist loadedPlaylist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist here; the caller then sets the
                        // static field and sends the broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);

                        return loadedPlaylist;
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    private void savePlaylist(final Playlist playlist, final String fname) {
        // ACTION_SAVE passes the static playlist, so when nothing has been loaded the result is
        // ERROR_SAVING.
        if (playlist == null || fname == null || "".equals(fname)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fname, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the loader alone, so a save in progress is
        // not marked cancelled.
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistLoader(playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this, fname);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fname);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fname, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, because every broadcast helper sends through it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
        // takes effect at once and does not wait in the queue. The intent is still passed to super
        // and queued, where onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                // onHandleIntent checks store.isCancelled() after the load returns.
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander that
            // is still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename check, so an empty name goes from LOADING to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFname = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is 1000*60*60*24 = 86,400,000 ms, one day;
                // createLoadIntent always sets 0.
                final long staleThreshold =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

                if (playlistFname == null || "".equals(playlistFname)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFname, null);
                    return;
                }

                final Playlist loadedPlaylist = loadPlaylist(playlistFname, staleThreshold);

                // This check runs even when the load succeeded: a cancelled result is dropped and
                // the static playlist stays unchanged.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFname, null);
                    return;
                }

                if (loadedPlaylist != null) {

                    if (loadedPlaylist != null) {
                        final Intent i = new Intent();
                        i.setAction(PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast, so a receiver that calls
                        // getLoadedPlaylist gets the new playlist.
                        setLoadedPlaylist(loadedPlaylist);
                        i.putExtra(EXTRA_FILENAME, playlistFname);
                        i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    final Intent i = new Intent();
                    i.setAction(PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, playlistFname);

                    broadcaster.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static playlist is the base; if nothing has been loaded, the branch below
                // reports ERROR_EXPANDING with no id.
                final Playlist basePlaylist = loadedPlaylist;

                if (basePlaylist != null) {

                    final String playlistId = basePlaylist.id;
                    // A missing extra gives id 0, for which Resources.getStringArray throws
                    // NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFname = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is excluded; a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(playlistFname) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            // Kept in a field so that a cancel can stop expand.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);

                            if (expander != null) {
                                // The four arrays are passed to expand in this order; title,
                                // artist, description and artwork are copied from the base
                                // playlist.
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.title = basePlaylist.title;
                                expander.artist = basePlaylist.artist;
                                expander.description = basePlaylist.description;
                                expander.artwork = basePlaylist.artwork;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand is detected only after build returns.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // Order: status EXPANDED, notify AudioService, replace the static
                        // playlist, broadcast, then an optional save that changes the status to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction(PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(expandedPlaylist);
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(i);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFname);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if there is no playlist or
                // filename.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when no save is under way; the expander below is cancelled
        // in every case when it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
