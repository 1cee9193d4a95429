/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, and reports each
 * outcome through local broadcasts and a status string kept in private SharedPreferences.
 * onHandleIntent picks the work by intent action. Load reads a file through
 * Playlist.PlaylistLoader and rejects it when it is too old. Expand builds a new playlist from
 * string-array resources plus fields of the static currentPlaylist, and save writes
 * currentPlaylist to a file. Cancellation arrives in onStartCommand on the main thread and flags
 * the service and its active loader or expander; onHandleIntent checks those flags after the work
 * returns.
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

public class Audio604219_PlaylistManager extends IntentService {

    /**
     * The trailing dot matters: readStatus and writeStatusPref both strip it to name the
     * preferences file, so both must derive the name the same way or readers will see a different
     * file.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio604219.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    /**
     * The extra keys use a different prefix from ACTION_PREFIX, so senders must use these
     * constants rather than build keys from getActionPrefix().
     */
    static final String EXTRA_STATUS = 
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS"; 
    static final String EXTRA_FILENAME = 
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";        
    static final String EXTRA_PLAYLIST_ID = 
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";    
    static final String EXTRA_FILES_RES_ID = 
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";    
    static final String EXTRA_TITLES_RES_ID = 
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = 
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = 
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = 
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; broadcasts copy its current value, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only by a CANCEL intent in onStartCommand, and nothing in this class clears it, so later
     * LOAD or EXPAND work handled by the same instance also reports as cancelled.
     */
    private volatile boolean cancelled = false;
    
    /**
     * Replaced by each load or save so that onDestroy and onStartCommand can flag whichever loader
     * is currently active.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it is shared across service instances: a successful load or expand sets it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Audio604219_PlaylistManager() {
        super("Audio604219_PlaylistManager");
    }
    
    /**
     * The max age of 0 turns off the freshness check, because loadPlaylist marks a file STALE only
     * when maxAge > 0; without this extra, onHandleIntent would fall back to 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604219_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Returns null for a stale, cancelled, failed or missing file. The time is taken before
     * loading, so a slow read does not age the file. Example: with maxAge 86,400,000 (24 hours)
     * and a file timestamp 25 hours old, diff is 90,000,000, which exceeds maxAge, so the status
     * becomes STALE. A negative diff, meaning a timestamp in the future, is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // load only if the playlist file is new enough...
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader that has not failed sets no status here; the status stays
                // LOADING until onHandleIntent sees the cancellation.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long diff = now - loader.timestamp;
                    if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the result before the loaded broadcast is
                        // sent and before onHandleIntent assigns currentPlaylist.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet. Values are written only through
     * status.name(), so valueOf matches the stored string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status sent is the field's value at call time, which is why every caller calls setStatus
     * first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit() writes synchronously, so once setStatus returns, static readers such as isLoading
     * in another component see the new value.
     */
    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }
    
    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. Success returns early to skip that error path, and an IOException falls through
     * to it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        if (readStatus(context) == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expansion may
     * end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context); 
        if (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context); 
        if (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * The loader is cancelled by setting its state directly, while the expander uses cancel(). A
     * loader that is saving is left alone so the file write can finish.
     */
    @Override 
    public void onDestroy() {
        // Don't cancel the loader while it is saving.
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
                // LOADING is stored before the filename is checked, so a bad request briefly
                // reports loading and then ends in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; intents from
                // createLoadIntent carry 0, which disables the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        24*60*60*1000); // default is 24 hours
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // abandon if the service, the loader or the expander was cancelled
                if (cancelled  || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedBroadcast = new Intent();
                        loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set the current static playlist reference here.
                        currentPlaylist = playlist;
                        loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                        loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedBroadcast);
                    }
                } else {
                    // Reached when loading produced no playlist without being cancelled; the
                    // status extra tells receivers why, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                    notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedBroadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPL = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                // check if we have a current playlist 
                if (currentPL != null) {
                    playlistId = currentPL.id;
                    // Each array resource ID defaults to 0, and getStringArray on an ID that does
                    // not exist throws Resources.NotFoundException, so senders must supply all
                    // four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check, because !"".equals(null) is true; if
                    // saving is then requested, savePlaylist rejects the null name with
                    // ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPL.id);
                        return;
                    } else if (currentPL != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the current playlist's id and name and copies
                            // its description, image URL, author and genre; the four arrays are
                            // passed in files, titles, descriptions, track-types order.
                            expander = new Playlist.PlaylistExpander(currentPL.id, currentPL.name);
                            if (expander != null) {    
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = currentPL.description;
                                expander.imageUrl = currentPL.imageUrl;
                                expander.author = currentPL.author;
                                expander.genre = currentPL.genre;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand() returns, because onStartCommand or onDestroy may call
                    // expander.cancel() while it runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, and does so before
                            // currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent expandedBroadcast = new Intent();
                                expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set the current static playlist reference here.
                                currentPlaylist = playlist;
                                expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(expandedBroadcast);
                            }
                            // The save runs after the expanded broadcast, so receivers first see
                            // EXPANDED and then the status changes to SAVING and SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if nothing has been loaded
                // or expanded, it is null and savePlaylist reports ERROR_SAVING.
                Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
    
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) { 
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
