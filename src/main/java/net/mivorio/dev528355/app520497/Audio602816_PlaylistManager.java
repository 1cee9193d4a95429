/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome as a local broadcast and recording a status in shared preferences that
 * other components poll through the static helpers. A load reads a file through
 * Playlist.PlaylistLoader and rejects it if older than the max age. A successful load or expand
 * becomes the static lastPlaylist, which later EXPAND and SAVE intents work on. An expand rebuilds
 * that playlist from four string-array resources and can save the result afterwards. CANCEL is
 * acted on in onStartCommand on the main thread, setting volatile flags and loader/expander state
 * that the worker checks after each step.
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

public class Audio602816_PlaylistManager extends IntentService {
    // Action prefix
    private final static String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio602816.PlaylistManager.";

    // Extra prefix
    private final static String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager.";

    // Actions
    private final static String ACTION_LOAD      = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND    = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE      = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL    = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    private final static String BROADCAST_PLAYLIST_LOADED      = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED    = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED       = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Error broadcasts carry EXTRA_STATUS with the status name, plus the filename or playlist id
     * when the caller has one.
     */
    private final static String BROADCAST_ERROR                = ACTION_PREFIX + "broadcast.ERROR";

    // Extras
    private final static String EXTRA_STATUS                  = EXTRA_PREFIX + "extra.STATUS";
    private final static String EXTRA_FILENAME                = EXTRA_PREFIX + "extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * An empty-string filename turns saving off; a missing filename leaves it on, and savePlaylist
     * then ends in ERROR_SAVING.
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Preferences
    private final static String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio602816.PlaylistManager";
    /**
     * The status is stored as the enum name, so readStatus rebuilds it with valueOf.
     */
    private final static String PREF_KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Set to true by a CANCEL intent on the main thread and read on the worker thread; nothing
     * sets it back to false, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Touched by the worker thread and by onStartCommand and onDestroy, which flip its state to
     * CANCELLED; savePlaylist also stores its saving loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status written, used as EXTRA_STATUS in the broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single intent and service instance within the process; LOAD and
     * EXPAND replace it, EXPAND and SAVE read it.
     */
    private static Playlist lastPlaylist;

    /**
     * Returns null when the loader is cancelled or fails, when the file is stale, missing or
     * unreadable. The status records which of these happened, except that a cancel without an
     * exception leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAge of zero or less turns the check off, and a negative age (a
                    // timestamp ahead of now) counts as stale. Example: maxAge 86400000 with a
                    // file stamped 90000000 ms before now gives age 90000000 > 86400000, so STALE.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist only on a fresh load, before
                        // onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(pl);
                    } //endif age
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } //endif loader state
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } //endif loader

        return pl;
    }

    /**
     * Updates the field and the preference together, so static readers in other components see the
     * same state the broadcasts report.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREF_KEY_STATUS, status);
    }

    /**
     * Returns UNKNOWN when nothing has been written yet; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                String name = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(name);
            } //endif contains
        } //endif prefs

        return result;
    }

    /**
     * Reads the persisted value, so any component with a context can call it whether or not a
     * service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit writes synchronously on the calling thread, so the status is stored before any
     * broadcast that follows setStatus.
     */
    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Lets other components set the playlist that the next EXPAND or SAVE intent works on.
     */
    static void setLastPlaylist(Playlist p) {
        lastPlaylist = p;
    }
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING plus an
     * error broadcast; only a completed save sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist pl, String filename) {
        boolean saved = false;
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader to use its save method; onDestroy leaves this
            // loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * A max age of 0 turns the staleness check off, unlike the one-day default onHandleIntent uses
     * when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio602816_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status field, so callers set the failing status before calling this.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which runs before any intent reaches onHandleIntent, so the broadcasts
        // always have a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left to finish; otherwise a pending or running load is
        // marked CANCELLED so the loader can stop.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is 1000 * 60 * 60 * 24 = 86400000 ms, one
                // day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                Playlist pl;
                if ((filename != null) && !"".equals(filename)) {
                    pl = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading and wins over the result, so a
                    // playlist that did load is still reported as CANCELLED_LOADING.
                    if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            if (pl != null) {
                                Intent outIntent = new Intent();
                                outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // lastPlaylist is set before the broadcast, so receivers calling
                                // getLastPlaylist see the new playlist.
                                lastPlaylist = pl;
                                outIntent.putExtra(EXTRA_FILENAME, filename);
                                outIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(outIntent);
                            } //endif pl
                        } else {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why the load failed: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            outIntent.putExtra(EXTRA_STATUS, status.name());
                            outIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(outIntent);
                        }
                    }
                } else {
                    // A null or empty filename never reaches the loader and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } //endif
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist left by the last load, expand or setLastPlaylist; if there
                // is none the error broadcast carries no id.
                Playlist pl = lastPlaylist;
                if (pl != null) {
                    String playlistId = pl.id;
                    Playlist expandedPlaylist = null;
                    // Each id must name a string-array resource; an absent extra gives 0, which is
                    // not a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips the expansion and returns at
                    // once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else {
                        if (pl != null) {
                            Resources r = getResources();
                            if (r != null) {
                                expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                                if (expander != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);
                                    // The id and name come through the constructor and these four
                                    // fields are copied from the source, so the expanded playlist
                                    // keeps them while the tracks come from the resource arrays.
                                    expander.settings = pl.settings;
                                    expander.metadata = pl.metadata;
                                    expander.options = pl.options;
                                    expander.extras = pl.extras;

                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked before the result, so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and lastPlaylist is replaced
                        // so a following SAVE writes the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(outIntent);
                        } //endif pl
                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // first and then SAVED or an error.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } //endif
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever lastPlaylist holds at the time the intent is handled.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while the worker may be busy, so cancelling
            // here reaches a load or expand that is already running instead of waiting in the
            // queue behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels a loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio602816_PlaylistManager() {
        super("Audio602816_PlaylistManager");
    }

    /**
     * Every action and broadcast name starts with this prefix, so callers can rebuild the
     * broadcast names from it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Names the screen calls these helpers by.
    static String getPrefix() { return getActionPrefix(); }
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
    /**
     * True while the persisted status is LOADING or EXPANDING.
     */
    static boolean isRunning(ContextWrapper context) { return isLoadingOrExpanding(context); }
    /**
     * True for EXPANDING as well as SAVING, since it delegates to isSavingOrExpanding.
     */
    static boolean isSaving(ContextWrapper context) { return isSavingOrExpanding(context); }
}
