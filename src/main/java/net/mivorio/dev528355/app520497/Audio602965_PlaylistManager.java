/*
 * Runs playlist loading, expansion and saving as queued background work and reports each outcome
 * to in-app receivers as local broadcasts. Requests arrive as intents that onHandleIntent handles
 * one at a time on the worker thread, while onStartCommand catches cancel requests at once on the
 * main thread and sets flags the worker checks. Each status change goes through setStatus, which
 * also writes it to shared preferences, so the static isLoading, isSaving and isExpanding queries
 * can read progress from any context. The loaded or expanded playlist is kept in a static field,
 * so an expand or save request acts on whatever the last load or expand produced, or on what
 * setCurrentPlaylist stored.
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
import net.mivorio.dev528355.app520497.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService feeds intents to onHandleIntent in order on one worker thread, so a LOAD, an
 * EXPAND and a SAVE sent together run in the order they were sent.
 */
public class Audio602965_PlaylistManager extends IntentService {

    /**
     * Shared by the request actions and the outgoing broadcast actions; the extra keys below use a
     * different string and do not start with this prefix.
     */
    private static final String ACTION_PREFIX =
            "net.mivorio.dev528355.app520497.Audio602965.PlaylistManager.";

    // Actions this class responds to
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    /**
     * Acted on in onStartCommand before the intent is queued, so when onHandleIntent later
     * receives it there is nothing left to do.
     */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions emitted by the service
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and was not cancelled, for example with status
     * STALE or NOT_FOUND, which the PARAM_STATUS extra carries.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries PARAM_STATUS, plus the filename or playlist id when the failing step had one.
     */
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    // Intent extras this class reads or sends
    public static final String PARAM_FILENAME =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    /**
     * A long in milliseconds; zero or below accepts a saved playlist of any age, and when absent
     * onHandleIntent uses 86400000, which is 24 hours.
     */
    public static final String PARAM_MAX_AGE_MILLISECS =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three extras are read with default 0 in the EXPAND branch and are looked
     * up as string array resources.
     */
    public static final String PARAM_FILES_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    public static final String PARAM_TITLES_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PARAM_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PARAM_TRACK_TYPES_RES_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when PARAM_FILENAME is the empty string.
     */
    public static final String PARAM_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PARAM_PLAYLIST_ID =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds the name of a PlaylistStatus constant, not the enum itself.
     */
    public static final String PARAM_STATUS =
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";

    // Playlist state
    private static Playlist m_currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns it and onStartCommand and onDestroy read it on
     * the main thread; the same field holds the loader for both loads and saves.
     */
    private volatile PlaylistLoader m_playlistLoader;
    private volatile PlaylistExpander m_playlistExpander;
    /**
     * In-memory copy of the last value passed to setStatus, used in broadcasts and onDestroy; the
     * static queries read the persisted copy instead.
     */
    private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request and checked after a load and before an expansion.
     */
    private volatile boolean m_cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * rely on it being set.
     */
    private LocalBroadcastManager m_broadcastManager;

    /**
     * The name given to the superclass labels the worker thread.
     */
    public Audio602965_PlaylistManager() {
        super("Audio602965_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist from 'filename' regardless of the
     * age of any existing saved playlist.
     *
     * @param context the current Context
     * @param filename the filename to create a playlist from
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service, carrying the private LOAD action.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio602965_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        // Zero switches off the age check in loadPlaylist, so any saved playlist is accepted.
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the prefix used for this service's actions and broadcasts.
     * @return the prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Tells receivers that a save finished and which file it wrote.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FILENAME, filename);
        m_broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports the current m_status, so callers must set the failure status first or the broadcast
     * carries the previous state.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_STATUS, m_status.name());
        if(filename != null) {
            intent.putExtra(PARAM_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        m_broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the preferences in step; saveStatus uses commit, which writes at once,
     * so a getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        m_status = status;
        saveStatus("STATUS", m_status);
    }

    /**
     * Reads the file and key that saveStatus writes and returns UNKNOWN when nothing is stored;
     * Enum.valueOf throws for a name that is not a PlaylistStatus constant, so only saveStatus
     * should write this key.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "net.mivorio.dev528355.app520497.Audio602965.PlaylistManager", MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = Enum.valueOf(PlaylistStatus.class,
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts here and in isSaving, so during an expansion both queries return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        m_broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier intent; the intent is still passed to the
     * superclass, which queues it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                m_cancelled = true;
                if(m_playlistLoader != null) {
                    // Marking the loader CANCELLED lets onHandleIntent see isCancelled() once
                    // loadPlaylist returns.
                    m_playlistLoader.state = LoaderState.CANCELLED;
                }
                if(m_playlistExpander != null) {
                    m_playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so destroying the service does not
        // mark a save in progress as cancelled; a running or pending load is cancelled.
        if(m_status != PlaylistStatus.SAVING && m_playlistLoader != null
                && (m_playlistLoader.isRunning() || m_playlistLoader.isPending())) {
            m_playlistLoader.state = LoaderState.CANCELLED;
        }
        if(m_playlistExpander != null
                && (m_playlistExpander.isRunning() || m_playlistExpander.isPending())) {
            m_playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and, with a positive
     * maxAge, the saved timestamp is no older than maxAge and not in the future. For example,
     * maxAge 86400000 and a timestamp two hours old give age 7200000, so status becomes FRESH; a
     * timestamp 25 hours old gives STALE and null. A cancelled load that did not fail leaves the
     * status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        m_playlistLoader = new PlaylistLoader();
        if(m_playlistLoader != null) {
            try {
                // Taken before load runs, so the age is measured from when the request started.
                final long now = System.currentTimeMillis();
                m_playlistLoader.load(this, filename);
                if(!(m_playlistLoader.isCancelled() || m_playlistLoader.hasFailed())) {
                    final long age = now - m_playlistLoader.timestamp;
                    // A negative age, meaning a timestamp later than now, fails this test and is
                    // treated as stale.
                    if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = m_playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(m_playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING with an
     * error broadcast; only a finished save sets SAVED and sends BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean done = false;
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces m_playlistLoader, so while the status is SAVING, onDestroy sees this loader
            // and does not cancel it.
            m_playlistLoader = new PlaylistLoader(playlist);
            if(m_playlistLoader != null) {
                try {
                    m_playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    done = true;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(!done) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses the same preferences file name as getStatus; the two must stay identical or the static
     * queries would always return UNKNOWN.
     */
    private void saveStatus(final String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                "net.mivorio.dev528355.app520497.Audio602965.PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Runs on the worker thread and branches on the action; each branch sets an in-progress status
     * first so the static queries report it while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // A missing extra means a one-day limit, unlike createLoadIntent, which sends 0.
                final long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS,
                        86400000L);
                if(filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checks the service flag and each worker's own state, since a CANCEL may have
                    // arrived on the main thread while loadPlaylist ran.
                    if(!m_cancelled && (m_playlistLoader == null || !m_playlistLoader.isCancelled())
                            && (m_playlistExpander == null || !m_playlistExpander.isCancelled())) {
                        if(playlist != null) {
                            if(playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast goes out, so a receiver that calls
                                // getCurrentPlaylist gets this playlist.
                                m_currentPlaylist = playlist;
                                loadedIntent.putExtra(PARAM_FILENAME, filename);
                                loadedIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                                m_broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why no playlist came back, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra(PARAM_STATUS, m_status.name());
                            notLoadedIntent.putExtra(PARAM_FILENAME, filename);
                            m_broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = m_currentPlaylist;
                if(playlist != null) {
                    // Kept so the error broadcasts below can still name the playlist that was
                    // being expanded.
                    final String originalPlaylistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    final int filesResId =
                            intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(PARAM_FILENAME);
                    // Only an empty filename forces false; a missing filename gives null, so the
                    // flag follows the extra and savePlaylist later rejects the null name with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before this point stops the expansion before any resources
                    // are read.
                    if(m_cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if(playlist != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            m_playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
                            if(m_playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // Start from the current playlist's tracks
                                m_playlistExpander.files = playlist.files;
                                m_playlistExpander.descriptions = playlist.descriptions;
                                m_playlistExpander.titles = playlist.titles;
                                m_playlistExpander.trackTypes = playlist.trackTypes;
                                // The expander starts from the current playlist's tracks, is
                                // handed the four resource arrays, and build produces the new
                                // playlist.
                                expandedPlaylist = m_playlistExpander
                                        .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If getResources returned null, expandedPlaylist stays null and this path
                    // ends in ERROR_EXPANDING.
                    if(m_playlistExpander == null || !m_playlistExpander.isCancelled()) {
                        if(expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast and before any save, so
                            // playback sees the expanded playlist first.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if(expandedPlaylist != null) {
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                m_currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
                                m_broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // Saving runs here on the same worker thread, so the status moves from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            if(saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever m_currentPlaylist holds; if nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = m_currentPlaylist;
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }

        }
    }

    /**
     * Static, so the playlist outlives a single service instance and is shared with any caller in
     * the process.
     */
    static Playlist getCurrentPlaylist() {
        return m_currentPlaylist;
    }

    /**
     * Lets other code set the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        m_currentPlaylist = playlist;
    }

}
