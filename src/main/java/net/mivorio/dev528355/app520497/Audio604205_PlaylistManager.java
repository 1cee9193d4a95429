/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. Each step
 * records a PlaylistStatus both in a volatile field and in SharedPreferences, so other components
 * can poll it through readStatus and the isLoading, isExpanding and isSaving helpers without
 * binding. The static currentPlaylist is shared across service instances: a successful load or
 * expand replaces it, and EXPAND and SAVE act on it, so one of those or setCurrentPlaylist must
 * come first. CANCEL is handled in onStartCommand on the main thread, which sets flags that the
 * worker checks after each long step.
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

public class Audio604205_PlaylistManager extends IntentService
{
    /**
     * Written only through setStatus, which keeps it equal to the persisted preference. Error and
     * not-loaded broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance within the process and is reachable from
     * the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by each load or save so that onStartCommand and onDestroy can reach the loader that
     * is currently running and mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Also used as the SharedPreferences file name in readStatus and saveStatus.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497." + "Audio604205" + ".PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    // Extras use a prefix without the "Audio604205" part.
    private static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";

    /**
     * A value of zero or less accepts a file of any age, because loadPlaylist skips the age check
     * when maxAge <= 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    // Preferences
    private static final String PREF_STATUS = "STATUS";

    /**
     * Sets the maximum age to 0, so a file loaded through this intent is accepted whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio604205_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Ends with a dot, so appending "action.LOAD" gives exactly ACTION_LOAD.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX + ".";
    }

    public Audio604205_PlaylistManager()
    {
        // Names the IntentService worker thread.
        super("Audio604205_PlaylistManager");
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. If open
     * reports cancel without throwing, the status set by the caller is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo == null)
            return playlist;
        PlaylistStatus result;
        try {
            // The time is taken before the load, so the age is measured from the start of the
            // request. With maxAge 86400000 and a timestamp two hours old, age is 7200000 and the
            // playlist is FRESH. A timestamp in the future gives a negative age, which is STALE
            // whenever maxAge > 0.
            long now = System.currentTimeMillis();
            playlistIo.load(this, filename);
            if (!(playlistIo.isCancelled() || playlistIo.hasFailed())) {
                long age = now - playlistIo.timestamp;
                // && binds tighter than ||, so this reads as maxAge <= 0 or age within [0,
                // maxAge].
                if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                    playlist = playlistIo.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent updates currentPlaylist
                    // and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else
                    setStatus(PlaylistStatus.STALE);
            } else if (playlistIo.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass and would otherwise be swallowed
            // there.
            result = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            result = PlaylistStatus.ERROR_LOADING;
            e.printStackTrace();
        }
        setStatus(result);
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        	status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reads the status field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String prefKey, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefKey, value.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that usually follows.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename skips the write and ends in
        // ERROR_SAVING with an error broadcast, just like an IOException.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field. onDestroy leaves it alone while the status is SAVING, so a save
            // in progress is not cancelled there.
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if(playlistIo == null)
            	return;
            try {
                playlistIo.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is updated before the preference write, so broadcasts built right after see
        // the new value.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper depends on this instance, so it must exist before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy()
    {
        // Loads are cancelled by setting the loader state directly, while expanders use cancel().
        if (status != PlaylistStatus.SAVING && playlistIo != null
        		&& (playlistIo.isRunning() || playlistIo.isPending()))
            playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default applies only when the extra is absent. createLoadIntent always
            // supplies 0.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation can come from the flag, the loader or an expander from an earlier
            // request. It is reported as an error even if a playlist was loaded.
            if (cancelled || (playlistIo != null && playlistIo.isCancelled())
            		|| (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status set by loadPlaylist carries the reason, such as NOT_FOUND, STALE or
            // ERROR_LOADING.
            if (playlist == null) {
                // No playlist loaded. Broadcast info to client.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                // Playlist loaded.
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Updated before sending, so receivers calling getCurrentPlaylist see the new
                    // playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist oldPlaylist = currentPlaylist;
            // Expanding needs a playlist that is already loaded or set.
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = oldPlaylist.id;
            // Each of the four resource ids must be supplied. The default 0 is not a valid id, and
            // getStringArray throws Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test. With the flag set, savePlaylist then rejects it
            // and ends in ERROR_SAVING after the expand has succeeded.
            boolean saveAfterExpanding = !"".equals(filename)
            		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist newPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else if (oldPlaylist != null) {
				Resources resources = getResources();
				if(resources != null) {
                    // Only the id and name go to the constructor. The other metadata is copied
                    // field by field below.
                    expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                            oldPlaylist.name);
                    if (expander != null) {
                        String[] resAudioUriStrings = resources.getStringArray(filesResId);
                        String[] resAudioTitlesArray = resources.getStringArray(titlesResId);
                        String[] resAudioDescriptionArray = resources.getStringArray(descriptionsResId);
                        String[] resTrackTypesArray = resources.getStringArray(trackTypesResId);
                        expander.description = oldPlaylist.description;
                        expander.imageUri = oldPlaylist.imageUri;
                        expander.author = oldPlaylist.author;
                        expander.category = oldPlaylist.category;
                        newPlaylist = expander.expand(resAudioUriStrings,
                                resAudioTitlesArray,
                                resAudioDescriptionArray,
                                resTrackTypesArray)
                                .build();
                    }
                }
            }
            // Checked before the null result, so a cancelled expand is reported as
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (newPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the new playlist before currentPlaylist is replaced and the
            // broadcast is sent.
            AudioService.onPlaylistExpanded(newPlaylist);
            if (newPlaylist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = newPlaylist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
            // The status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING, with
            // its own broadcast.
            if (saveAfterExpanding)
                savePlaylist(newPlaylist, filename);
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, and for invalid input it replaces it with
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, while the worker may
            // still be busy, so the cancel reaches the running loader or expander at once.
            // stopSelf leads to onDestroy, which cancels a pending or running expander again.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistIo != null)
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The intent is still queued, so CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
