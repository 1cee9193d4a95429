/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step also records a PlaylistStatus in
 * private shared preferences, so other components can poll progress through the static helpers
 * without holding the service. A load reads a named file and keeps it only if it is fresh enough.
 * An expand builds a fuller playlist from four string-array resources and can then save it, and a
 * save writes the static current playlist. Cancel requests are caught in onStartCommand on the
 * main thread and set flags that the worker checks.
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

public class Audio602881_PlaylistManager extends IntentService {

    private static final String PREFIX = "net.mivorio.dev528355.app520497.Audio602881.PlaylistManager.";

    // Preferences
    private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio602881.PlaylistManager";
    /**
     * Preference key under which setStatus writes the status name and from which readStatus reads
     * it.
     */
    private static final String PREF_STATUS = "STATUS";

    // Actions
    private static final String ACTION_LOAD = PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE = PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = PREFIX+"action.CANCEL";

    //Extras
    public static final String PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    public static final String FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum playlist age in milliseconds; zero or a negative value turns off the age check in
     * loadPlaylist.
     */
    private static final String MAX_AGE = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Broadcast receivers
    public static final String RECEIVE_LOADED = PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String RECEIVE_NOT_LOADED = PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String RECEIVE_EXPANDED = PREFIX+"broadcast.PLAYLIST_EXPANDED";
    public static final String RECEIVE_SAVED = PREFIX+"broadcast.PLAYLIST_SAVED";
    /**
     * Error broadcasts carry the STATUS extra with the status name, plus FILENAME or PLAYLIST_ID
     * when one is known.
     */
    public static final String RECEIVE_ERROR = PREFIX+"broadcast.ERROR";

    /**
     * Static, so it outlives this service instance; it is replaced by a successful load or expand
     * and by setCurrentPlaylist, and it is read by expand and save requests.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These are written on the main thread by onStartCommand and onDestroy and read on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio602881_PlaylistManager() {
        super("Audio602881_PlaylistManager");
    }

    // Intent builder for LOAD
    static Intent buildLoadIntent(Context context, String filename)
    {
        // Explicit intent aimed at this service; a MAX_AGE of 0 makes the load accept a playlist
        // of any age.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio602881_PlaylistManager.class);
        i.putExtra(FILENAME, filename);
        i.putExtra(MAX_AGE, 0L);
        return i;
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist p = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, and the playlist age is measured from this
                // moment back to loader.timestamp.
                long createdDateTime = System.currentTimeMillis();
                loader.load(this, filename);

                // Do not attempt to parse the stream if the loader was cancelled or failed.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Playlist loaded OK, but is it too old?
                    long playlistAge = createdDateTime - loader.timestamp;
                    // For example, with a limit of 86,400,000 ms and a playlist 90,000,000 ms old,
                    // the age exceeds the limit and the status becomes STALE with no playlist
                    // returned. A timestamp later than now gives a negative age and is also STALE
                    // whenever a limit is set.
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {

                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context
                .MODE_PRIVATE);
        // If nothing has been stored yet, the result stays UNKNOWN.
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(RECEIVE_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(RECEIVE_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS, status.name());
        if (filename != null) {
            i.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made just after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio602881_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist p, String filename) {
        // Nothing is written when there is no playlist or no filename; ERROR_SAVING is broadcast
        // instead.
        if (p == null || filename == null || "".equals(filename)) {
            // We shouldn't be here.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader is kept in the field while status is SAVING, which tells onDestroy
            // not to cancel it.
            loader = new PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes both to the field, which is used in broadcasts, and to preferences,
     * which are used by the static query helpers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read only the persisted status, so they work from any ContextWrapper, even
     * while no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onHandleIntent, which broadcasts, always runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel the loader while a save is in progress.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled through its own cancel method only while it is running or
        // still pending.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted first, so isBusy reports true for the whole request,
                // including the bad-filename path.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // The 24-hour default applies only when the extra is absent; buildLoadIntent
                // always sets it to 0.
                long maxMillisToAccept = intent.getLongExtra(MAX_AGE, 24*60*60*1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxMillisToAccept);
                    // Cancellation is checked after the load and wins even if a playlist came
                    // back, which covers a cancel that arrived while the load was running.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Broadcast that we didn't load
                        Intent i = new Intent();
                        // The STATUS extra explains the failure: STALE, NOT_FOUND or
                        // ERROR_LOADING, as set in loadPlaylist.
                        i.setAction(RECEIVE_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(STATUS, status.name());
                        i.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        if (playlist != null) {
                            // Broadcast loaded playlist.
                            Intent i = new Intent();
                            i.setAction(RECEIVE_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            i.putExtra(FILENAME, filename);
                            i.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {

                    String playlistId = playlist.id;

                    // Each id must name a string-array resource; the four arrays are passed to the
                    // expander in this order.
                    int files = intent.getIntExtra(FILES_RES_ID, 0);
                    int titles = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptions = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypes = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // Saving needs the flag set and a non-empty filename. A null filename still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));

                    Playlist expanded = null;
                    // A cancel seen before any work starts ends the request at once with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] fileArray = res.getStringArray(files);
                                String[] titleArray = res.getStringArray(titles);
                                String[] descriptionArray = res.getStringArray(descriptions);
                                String[] trackTypeArray = res.getStringArray(trackTypes);

                                // Album-level metadata is copied onto the expander so the built
                                // playlist keeps it.
                                expander.artist = playlist.artist;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;
                                expander.artwork = playlist.artwork;
                                expanded = expander
                                        .expand(fileArray, titleArray, descriptionArray, trackTypeArray)
                                        .build();
                            }
                        }
                    }

                    // A cancel during expansion takes precedence over any result that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before the static playlist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            // Broadcast expanded playlist.
                            Intent i = new Intent();
                            i.setAction(RECEIVE_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            i.putExtra(PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers hear EXPANDED
                        // first, then SAVED or an error.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // The static current playlist is saved; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled by onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Detect the cancel command and handle it immediately. Pass all other requests
        // on the normal way.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread as soon as the cancel arrives, while the worker may
            // still be inside a load or expand that checks these flags.
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // running.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, so it later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // Names the screen calls these helpers by.
    static Playlist getPlaylist() { return getCurrentPlaylist(); }
    static void setPlaylist(Playlist currentPlaylist) { setCurrentPlaylist(currentPlaylist); }
    static Intent createLoadIntent(Context context, String filename) { return buildLoadIntent(context, filename); }
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
    /**
     * isBusy and isSaving each also return true while the persisted status is EXPANDING.
     */
    static boolean isBusy(ContextWrapper context) { return isLoadingOrExpanding(context); }
    static boolean isSaving(ContextWrapper context) { return isSavingOrExpanding(context); }
}
