/*
 * Loads a playlist from a file, expands the shared playlist from string-array resources, and saves
 * a playlist, each handled as a queued request on the IntentService worker thread. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, so the static
 * helpers can report progress to callers that hold only a context. Results and failures go out as
 * local broadcasts, and a loaded or expanded playlist is kept in a static field that receivers
 * read through getSharedPlaylist. A cancel request is handled on the main thread as soon as it
 * arrives, by flagging the running loader or expander.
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

/**
 * Requests arrive as intents whose action selects load, expand, save or cancel; all but cancel run
 * one at a time in arrival order on a single worker thread.
 */
public class Audio602977_PlaylistManager extends IntentService {
    /**
     * Holds the loader for the current load or save; a save also stores its loader here, which is
     * why onDestroy checks for SAVING before cancelling it. Volatile because the main thread reads
     * it to cancel while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by the expand branch and read by the main thread to cancel an expansion.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by a cancel request and checked by the load and expand branches.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
     * read it, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared with other classes in the
     * package through the getter and setter.
     */
    private static Playlist sharedPlaylist;

    private static final String KEY_STATUS = "STATUS";
    private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.Audio602977.PlaylistManager";

    private static final String ACTION_LOAD = "net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Returns the last playlist that was loaded, expanded or set directly; null until one of these
     * happens.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Creates an intent that starts this service to load the specified playlist
     * @param context The context
     * @param playlistFilename The playlist file name
     * @return The intent
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // Explicit component intent, so the request is delivered only to this service.
        Intent loadIntent = new Intent(
            ACTION_LOAD,
            null,
            context,
            Audio602977_PlaylistManager.class
        );

        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
        // this intent accepts a file of any age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Reads the persisted status, so it works from any component without a running service; it
     * returns UNKNOWN when the key is absent. A stored string that is not an enum constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(
            PREFS_NAME, MODE_PRIVATE
        );
        if (sp != null && sp.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells receivers which file was written; the status is already SAVED when this is sent.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Broadcast locally
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries the current status as the reason, so callers set the error status first; filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // Broadcast locally
        broadcaster.sendBroadcast(intent);
    }

    public Audio602977_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio602977_PlaylistManager");
    }

    /**
     * Uses commit rather than apply, so the value is on disk before the method returns and
     * readStatus sees it at once.
     */
    private void storeStatus(String property, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(
            PREFS_NAME, MODE_PRIVATE
        );
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString(property, value.name());
                edit.commit();
            }
        }
    }

    /**
     * Updates the in-memory copy and the persisted copy together; all status changes in this class
     * go through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Audio602977_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    /**
     * Returns the playlist only when loading succeeds and passes the age check; otherwise it
     * returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the status. A cancelled load
     * also returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the age is measured from when the request started and
                // not from when the read finished.
                long now = System.currentTimeMillis();
                // Load the playlist
                playlistLoader.load(this, filename);
                // Unless cancelled or failed, take the playlist if it is not too old.
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    long lastModified = playlistLoader.timestamp;
                    long age = now - lastModified;
                    // Example: with the default max age of 86,400,000 ms and a file modified
                    // 90,000,000 ms earlier, age exceeds the limit and the status becomes STALE. A
                    // negative age, meaning a timestamp later than now, is also STALE, and a max
                    // age of 0 or less accepts any age.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the loaded broadcast is
                        // sent from onHandleIntent.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when saving throws
     * IOException, it ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as true and is cleared only after save returns normally, so every early exit
        // falls through to the error path.
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    // Save the playlist
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    error = false;
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the broadcast helpers and onHandleIntent rely on it.
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Flag as cancelled.
                cancelled = true;
                // Cancel ongoing load.
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly, while the expander
                    // has a cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel ongoing expansion.
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stop the service.
                stopSelf();
            }
        }
        // Passing every intent on queues it for onHandleIntent, including cancel requests, which
        // do nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel ongoing load.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel ongoing expansion.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread; each branch sets a starting status first, so readStatus reports
     * work as soon as it begins.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 hours (86,400,000 ms) applies only when the extra is absent;
                // createLoadIntent always sets it to 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns, so a cancel that arrived during the read
                    // turns the result into CANCELLED_LOADING even if a playlist was produced.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (result != null) {
                            // Notify the subscribers.
                            if (result != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast, so a receiver that calls
                                // getSharedPlaylist gets this playlist.
                                sharedPlaylist = result;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcaster.sendBroadcast(resultIntent);
                            }
                        } else {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist is currently shared; when there is none,
                // the branch ends with ERROR_EXPANDING and no id.
                final Playlist playlist = getSharedPlaylist();
                String playlistId = playlist != null ? playlist.id : null;
                if (playlist != null) {
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still lets save be true when the extra asks for it;
                    // savePlaylist then ends with ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result = null;
                    // Checked before any resource is read, so a cancel that arrived earlier skips
                    // the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Expand the playlist from the string array resources
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (playlistExpander != null) {
                                    // The four arrays are read from the resource ids given in the
                                    // intent extras and handed to expand together.
                                    String filenames[] = resources.getStringArray(filesResourceId);
                                    String titles[] = resources.getStringArray(titlesResourceId);
                                    String descriptions[] = resources.getStringArray(descriptionsResourceId);
                                    String trackTypes[] = resources.getStringArray(trackTypesResourceId);
                                    // Pass along properties of original playlist that might not have been
                                    // set in the Intent extras and make sure they're set in the expanded
                                    // playlist. We are assuming these values were correct
                                    playlistExpander.description = playlist.description;
                                    // Copied from the current shared playlist, so the expanded
                                    // playlist keeps the same metadata as the one it replaces.
                                    playlistExpander.genre = playlist.genre;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.artwork = playlist.artwork;
                                    // Process the playlist definition and get the expanded playlist.
                                    result = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Do last cancellation check, so we don't run the rest of the expansion stuff
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        // At this point we have an expanded playlist.
                        if (result != null) {
                            // AudioService is told before the expanded broadcast, and the
                            // broadcast goes out before any save starts, so receivers can see
                            // EXPANDED and then SAVING in sequence.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(result);
                            if (result != null) {
                                // Notify the subscribers.
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the shared playlist with the expanded one, so a save
                                // requested right after it writes the expanded version.
                                sharedPlaylist = result;
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcaster.sendBroadcast(resultIntent);
                            }
                            // Save the expanded playlist
                            if (save) {
                                // Saving happens on the same worker thread, so the next queued
                                // request waits until the file is written.
                                savePlaylist(result, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current shared playlist to the filename in the intent; savePlaylist
                // sets SAVING again only when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getSharedPlaylist();
                String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }

        }
    }

    /**
     * Shared by the action and broadcast names above; the extra keys use a shorter prefix and do
     * not start with it.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev528355.app520497.Audio602977.PlaylistManager.";
    }

    // Names the screen calls these helpers by.
    static String getPrefix() { return getActionPrefix(); }
}
