/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, recording each step's PlaylistStatus in private SharedPreferences so static
 * helpers can read it from any Context. A load stores its result in the static sharedPlaylist and
 * broadcasts it. An expand starts from whatever sharedPlaylist holds, replaces it with the
 * expanded playlist and may save that. A plain save writes sharedPlaylist to a file, so an expand
 * or save needs an earlier successful load or expand in the same process. Cancel intents are
 * caught in onStartCommand on the main thread, which sets volatile flags that the worker checks
 * around loading and expanding.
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
 * IntentService which loads, expands and saves the shared playlist, keeping its
 * status in SharedPreferences and reporting results through local broadcasts.
 */
public class Audio604152_PlaylistManager extends IntentService {

	/**
	 * Requests, intent extras and result broadcasts each get their own prefix, so a request action
	 * string never equals a broadcast action string.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497"
        + ".Audio604152.PlaylistManager.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497"
            + ".PlaylistManager.";
   	private static final String BROADCAST_PREFIX = "net.mivorio.dev528355"
        + ".app520497.Audio604152.PlaylistManager.broadcast.";

	/**
	 * Only the request prefix is exposed; the concrete action and extra names stay private to this
	 * class.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    /**
     * A load request carries a filename and an optional maximum file age; loadPlaylist uses that
     * age to choose between FRESH and STALE.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";

    /**
     * Saving needs only EXTRA_FILENAME, because the playlist written is always sharedPlaylist.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Acted on in onStartCommand rather than onHandleIntent, so it can reach a job that is already
     * running.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * An expand request names four string-array resources (files, titles, descriptions, track
     * types) plus an optional filename and save flag.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent when loadPlaylist returns null, carrying the status it left, such as STALE or
     * NOT_FOUND, so receivers can tell why.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";

    /**
     * The status travels as the enum constant's name, for example "STALE", which
     * PlaylistStatus.valueOf turns back into the constant.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";

    /**
     * Private preferences file whose single key holds the latest status name, written by setStatus
     * and read by readStatus.
     */
    private static final String PREFS = "net.mivorio.dev528355.app520497"
            + ".Audio604152.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Last loaded or expanded playlist, handed to broadcast receivers through
    // getSharedPlaylist().
    private static Playlist sharedPlaylist;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send
     * this value. It is volatile because onDestroy reads it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader, expander and the cancelled flag are touched by onStartCommand and onDestroy on the
     * main thread while the worker uses them, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Set in onCreate, before any intent is delivered, so every broadcast helper can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio604152_PlaylistManager() {
        super("Audio604152_PlaylistManager");
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

	/**
	 * A null filename or id leaves that extra out; receivers then rely on the status, which names
	 * the step that failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

    /**
     * Lets other classes in the package seed the playlist that ACTION_EXPAND and ACTION_SAVE work
     * on.
     */
    static void setSharedPlaylist(Playlist value) {
        sharedPlaylist = value;
    }

    /**
     * Updates memory and disk together, so the worker's status and the value seen by readStatus
     * agree.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        persistStatus(PREF_STATUS, value);
    }

	/**
	 * commit() writes synchronously, so once it returns a readStatus call from another component
	 * sees the new value.
	 */
	private void persistStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
	 * for a string naming no constant, but setStatus only ever stores the name() of a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return PlaylistStatus.UNKNOWN;
	}

    /**
     * Reads the persisted status, so callers need a Context, not a reference to the running
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both statuses belong to requests that end by replacing sharedPlaylist when they succeed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Both statuses can end in a file write, since an expand may save its result afterwards.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Writes through a PlaylistLoader wrapping the playlist. It ends either in SAVED plus
     * PLAYLIST_SAVED, or in ERROR_SAVING plus an error broadcast; a null playlist, a null or empty
     * filename, or an IOException all take the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedOK = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            // savedOK turns true only after save returns, so an IOException leaves it false and
            // falls through to the error report below.
            try {
                loader.save(this, filename);
                savedOK = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!savedOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager keeps every result broadcast inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is left untouched; otherwise a load still pending or running is
        // marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancels any expansion still pending or running when the service is destroyed.
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so loads,
        // expands and saves in this service never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first, so readStatus reports LOADING for the whole request, including the
                // file read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the extra is missing; createForcedLoadIntent
                // passes 0 instead, which accepts a file of any age.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three cancel signals (the service flag, a cancelled loader or a
                    // cancelled expander) turns the outcome into CANCELLED_LOADING, even when a
                    // playlist came back.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                         setStatus(PlaylistStatus.CANCELLED_LOADING);
                         broadcastError(filename, null);
                         return;
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result keeps whatever status loadPlaylist left, and the NOT_LOADED
                // broadcast below reports it.
                if (playlist != null) {
                    if (playlist != null) {

                        // Broadcast the PLAYLIST_LOADED intent. Place the
                        // result in sharedPlaylist just before broadcasting
                        // the intent so that any BroadcastReceiver which
                        // catches it can use getSharedPlaylist() to pick it
                        // up immediately.
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before sharedPlaylist is checked, so isExpanding and isSavingOrExpanding
                // report true for the whole request.
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the last playlist a load or expand published; with none, the request
                // fails with ERROR_EXPANDING and no ids.
                final Playlist basePlaylist = sharedPlaylist;
                if (basePlaylist != null) {
                    final String playlistId = basePlaylist.id;
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // The flag alone decides unless filename is exactly the empty string. A
                    // missing filename is null, passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // Checks the flag raised by an earlier cancel before any resource work is
                    // done.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Only id and name go through the constructor; info, options,
                            // description and extras are copied below from the base playlist, then
                            // the four arrays go to expand in the order files, titles,
                            // descriptions, types.
                            expander = new Playlist.PlaylistExpander(
                                    basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                final String[] files = res
                                        .getStringArray(filesResId);
                                final String[] titles = res
                                        .getStringArray(titlesResId);
                                final String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                final String[] types = res
                                        .getStringArray(typesResId);
                                expander.info = basePlaylist.info;
                                expander.options = basePlaylist.options;
                                expander.description = basePlaylist.description;
                                expander.extras = basePlaylist.extras;
                                playlist = expander.expand(
                                        files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel that arrived during expand() wins over a built playlist, so no
                    // EXPANDED broadcast or save follows.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // On success the order is: status EXPANDED, AudioService notified,
                    // sharedPlaylist swapped and broadcast, then the optional save, which writes
                    // the expanded playlist.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist here, not the base one.
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast the PLAYLIST_EXPANDED intent. Place the
                        // result in sharedPlaylist just before broadcasting
                        // the intent so that any BroadcastReceiver which
                        // catches it can use getSharedPlaylist() to pick it
                        // up immediately.
                        if (playlist != null) {
                            final Intent i = new Intent();
                            // This action is built inline, and the broadcast carries only the
                            // playlist id, not a filename.
                            i.setAction(BROADCAST_PREFIX
                                    + "PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (save) {
                            savePlaylist(playlist, filename);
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
                // Saves sharedPlaylist as it stands; if nothing has been loaded or expanded,
                // savePlaylist gets null and reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.
                        getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so this reaches a
        // job the worker is in the middle of instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own cancel of the loader
            // and expander.
            stopSelf();
        }
        // The cancel intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept the file whatever its timestamp, so the result
     * is FRESH unless reading fails or is cancelled.
     */
    static Intent createForcedLoadIntent(Context context, String filename) {
        final Intent i = new Intent(ACTION_LOAD, null, context,
                Audio604152_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }

    /**
     * Returns a playlist only when the file reads without failure or cancel and is young enough.
     * Every other outcome returns null with the reason in status; a cancelled load leaves status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load(), so the time spent reading does not add to the measured age.
                final long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()
                        && !loader.hasFailed()) {
                    // With now at 10,000 and timestamp at 4,000, the age is 6,000, which is STALE
                    // for a maximum of 5,000 and FRESH for a maximum of 0. A timestamp after now,
                    // say 12,000, gives -2,000, also STALE whenever the maximum is positive.
                    final long fileAgeMillis = (nowMillis - loader.timestamp);
                    // A maximum age of zero or less accepts a file of any age.
                    if (maxAgeMillis > 0l
                            && (fileAgeMillis < 0l
                            || fileAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before onHandleIntent stores it in
                        // sharedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Receivers of PLAYLIST_LOADED or PLAYLIST_EXPANDED call this to fetch the playlist the
     * broadcast announced; a later load or expand overwrites it.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    // Names the screen calls these helpers by.
    static Intent createLoadIntent(Context context, String filename) { return createForcedLoadIntent(context, filename); }
}
