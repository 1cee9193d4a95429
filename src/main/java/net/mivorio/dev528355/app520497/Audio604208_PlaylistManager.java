/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one request at a
 * time, and reports each outcome by local broadcast. onHandleIntent picks a path by action: LOAD
 * reads a file through a PlaylistLoader and checks its age, EXPAND builds a larger playlist from
 * four string-array resources with a PlaylistExpander, and SAVE writes the static currentPlaylist
 * out. The static currentPlaylist is shared across requests and with callers through the static
 * accessors, and a successful load or expand replaces it. Each status change is also written to
 * private shared preferences, so the static query helpers can check progress without a service
 * instance. CANCEL is acted on in onStartCommand on the main thread, so it can flag a job that is
 * already running.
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

public class Audio604208_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; set by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread; starts as UNKNOWN per
     * instance even when a different status is already persisted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never set back to false here, so any later LOAD or EXPAND
     * handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The latest loader and expander are kept so the main thread can cancel them; savePlaylist
     * also stores its saving loader in this same field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio604208_PlaylistManager() {
        super("Audio604208_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whose test needs
     * maxAgeMilliSecs > 0; a LOAD intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Audio604208_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader field holds the saving loader, so a save under way is
        // not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so CANCEL flags the current job at once instead of
        // waiting behind it; the intent still goes to super and reaches onHandleIntent, which
        // ignores it.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // An absent extra means one day (86,400,000 ms).
                long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, MS_PER_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, since a cancelled load returns
                    // null; a cancelled expander from an earlier EXPAND in this instance also
                    // makes this branch win.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(STATUS, status.name());
                        broadcast.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before sending so a receiver calling getCurrentPlaylist sees
                        // the new playlist.
                        Audio604208_PlaylistManager.currentPlaylist = playlist;

                        broadcast.putExtra(FILENAME, filename);
                        broadcast.putExtra(PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared playlist; with none set, the request ends as
                // ERROR_EXPANDING with no filename or id.
                Playlist oldPlaylist = Audio604208_PlaylistManager.currentPlaylist;
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    Resources res = getResources();
                    // Each extra names a string-array resource; the four arrays are read and
                    // passed to expand together.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read, so a CANCEL sent earlier skips the
                    // work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null && res != null) {
                        // The new expander takes the old playlist's id and name, and the lines
                        // below copy its title, author, description and artwork, so the expanded
                        // playlist keeps the same id.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.title = oldPlaylist.title;
                            expander.author = oldPlaylist.author;
                            expander.description = oldPlaylist.description;
                            expander.artwork = oldPlaylist.artwork;

                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation is tested before the null result so a cancelled expansion is
                    // reported as cancelled, not as an error.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the expanded playlist before currentPlaylist
                        // is replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before sending, as on LOAD, so receivers read the expanded
                            // playlist.
                            Audio604208_PlaylistManager.currentPlaylist = newPlaylist;

                            broadcast.putExtra(PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs in the same request, so status moves EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist or empty filename
                // ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio604208_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            } else if (CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only for a fresh, successful load; stale, cancelled, failed or missing
     * files give null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so the age is measured from when the request
                // began.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives
                    // age 90,000,000, which is too old, so STALE; a timestamp after now gives a
                    // negative age and is also STALE.
                    final long ageInLoadTimes = currentTimeMillis - loader.timestamp;
                    if (maxAgeMilliSecs > 0L && (ageInLoadTimes < 0L || ageInLoadTimes > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the new playlist here, before onHandleIntent
                        // replaces currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; a missing file is reported
                // as NOT_FOUND, not as an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Stores the saving loader in the loader field, which onDestroy leaves alone while status is
     * SAVING; a null playlist, a null or empty filename, or an IOException falls through to
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error report below, which only the failure paths reach.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Both copies change together: the field feeds broadcasts and onDestroy, the persisted copy
     * feeds the static query helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                // commit writes synchronously, so the stored status is current when the next
                // broadcast goes out.
                spe.commit();
            }
        }
    }

    /**
     * The current status goes into every error broadcast so receivers can tell cancellation,
     * missing input and failure apart; filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio604208_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Gives UNKNOWN when nothing was stored; the stored string must be a PlaylistStatus name, as
     * persistStatus writes, or valueOf throws.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * These checks read only the persisted status, so they work from any component holding a
     * context, with or without a running service.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStoredStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStoredStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStoredStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Action and broadcast names are built from this prefix; extra keys use their own separate
     * prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev528355.app520497.Audio604208.PlaylistManager.";
    }

    private static final String ACTION_PREFIX = getActionPrefix() + "action.";
    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.extra.";

    private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio604208.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String STATUS = EXTRA_PREFIX + "STATUS";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String SAVE = ACTION_PREFIX + "SAVE";
    private static final String LOAD = ACTION_PREFIX + "LOAD";
    private static final String CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

    /**
     * The trailing long factor makes the final multiplication long: 86,400 × 1000 = 86,400,000 ms.
     */
    private static final long MS_PER_DAY = 24 * 60 * 60 * 1000l;

    // Names the screen calls these helpers by.
    static Intent getLoadIntent(Context context, String filename) { return createLoadIntent(context, filename); }
    /**
     * Returns the same prefix as getActionPrefix, as getLoadIntent above returns the same intent
     * as createLoadIntent.
     */
    static String getPrefix() { return getActionPrefix(); }
}
