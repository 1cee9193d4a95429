/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in the status field and in private SharedPreferences, so other components can query progress
 * through the static helpers without a service instance. Expand and save work on the static
 * current playlist, which only a successful load or expand sets, so a load must succeed before
 * either can do anything but report an error. Cancel requests are handled in onStartCommand on the
 * main thread: it sets a flag and cancels the loader and expander while the worker is busy.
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

public class Audio602950_PlaylistManager extends IntentService {
	
    // Action data
    private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio602950.PlaylistManager.";

    /**
     * The actions are private, so intents are built here, as in createLoadIntent.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Receivers match these actions against getActionPrefix plus the suffix, since the constants
     * themselves are private.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev528355.app520497.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Used only when a load intent has no max-age extra; createLoadIntent always passes 0, which
     * turns the age check off.
     */
    private static final long MAX_AGE_MILLISECS = 86400000L; // One day, in milliseconds

    public static String getActionPrefix() { return ACTION_PREFIX; } 

    /**
     * The preferences file and key hold the last status, so readStatus gives the same answer from
     * any component.
     */
    private static final String STATUS_SHARED_PREFS = "net.mivorio.dev528355.app520497.Audio602950.PlaylistManager";
    private static final String STATUS = "STATUS";
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(STATUS_SHARED_PREFS, MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STATUS)) {
                // valueOf throws on text that is not a constant name; writeStatus only ever stores
                // value.name(), so stored values parse.
                result = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    private void writeStatus(String key, PlaylistStatus value) {
        // commit writes synchronously, so a readStatus made after setStatus returns already sees
        // the new value.
        SharedPreferences sharedPrefs = getSharedPreferences(STATUS_SHARED_PREFS, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    volatile private boolean cancelled;
    
    /**
     * Static, so it outlives a stopped service instance while the process lives; a successful load
     * or expand sets it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Audio602950_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio602950_PlaylistManager");
    }

    static Intent createLoadIntent(Context ctxt, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, ctxt, Audio602950_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a stored playlist of any age.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, or the loader is still busy or
     * has an error. A busy loader leaves the status as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // WARNING: This may take some time, and needs to be done in a background thread (such as in onHandleIntent)
        Playlist result = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
	        try {
	            // The time is taken before loading, and the loader's own timestamp is subtracted
	            // from it: with a timestamp two hours old, age is 7200000, which passes a one-day
	            // limit of 86400000, and the status is FRESH.
	            long timestamp = System.currentTimeMillis();
	            storage.load(this, filename);
	            // A loader that was cancelled without failing sets no status and yields null, so
	            // the caller's LOADING status stays in place.
	            if (!storage.isCancelled() && !storage.hasFailed()) {
	                long age = timestamp - storage.timestamp;
	                // A negative age, from a stored timestamp later than now, counts as stale
	                // unless the limit is 0 or less.
	                if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
	                    result = storage.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
	                } else {
	                    setStatus(PlaylistStatus.STALE);
	                }
	            } else if (storage.hasFailed()) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        } catch (FileNotFoundException e) {
	            // FileNotFoundException is caught before the more general IOException, so a
	            // missing file reports NOT_FOUND rather than ERROR_LOADING.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return result;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus newStatus) {
    	// The field is used in broadcast extras, and the stored copy is what the static query
    	// helpers read.
    	status = newStatus;
        writeStatus(STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // broadcaster is set in onCreate, which runs before any intent reaches onHandleIntent.
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        // WARNING: Be consistent with broadcastPlaylistSaved
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers set the failure status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, not the field, so the answer holds across components; it keeps
        // the last written value until the next setStatus.
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist or a null or empty filename skips the loader and reports ERROR_SAVING
    	// with an error broadcast.
    	if (playlist != null && filename != null && !"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
	        // Replacing storage matters to onDestroy, which does not cancel the loader while the
	        // status is SAVING.
	        storage = new Playlist.PlaylistLoader(playlist);
	        if (storage != null) {
		        try {
		            storage.save(this, filename);
		            setStatus(PlaylistStatus.SAVED);
		            broadcastPlaylistSaved(filename);
		        } catch (IOException e) {
		            e.printStackTrace();
		            setStatus(PlaylistStatus.ERROR_SAVING);
		            broadcastError(filename, null);
		        }
	        }
    	} else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    	}
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A save in progress is left to finish; only a pending or running load is marked
    	// cancelled.
    	if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
    		storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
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
	        	setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // A missing extra falls back to one day; 0 or less accepts any age.
	            long ageMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
	            if (filename != null && !"".equals(filename)) {
		                Playlist playlist = loadPlaylist(filename, ageMillisecs);
		                // Cancellation from onStartCommand can show up as the flag, a cancelled
		                // loader, or a cancelled expander; any one of them turns the result into
		                // CANCELLED_LOADING.
		                if (!cancelled && (storage == null || !storage.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
			                if (playlist != null) {
		                        if (playlist != null) {
		                            Intent i = new Intent();
		                            i.setAction(BROADCAST_PLAYLIST_LOADED);
		                            i.addCategory(Intent.CATEGORY_DEFAULT);
		                            setCurrentPlaylist(playlist);
		                            i.putExtra(EXTRA_FILENAME, filename);
		                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                            broadcaster.sendBroadcast(i);
		                        }
			                } else {
			                    Intent i = new Intent();
			                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			                    i.addCategory(Intent.CATEGORY_DEFAULT);
			                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
			                    // ERROR_LOADING, or still LOADING when the loader returned nothing
			                    // without failing.
			                    i.putExtra(EXTRA_STATUS, status.name());
			                    i.putExtra(EXTRA_FILENAME, filename);
			                    broadcaster.sendBroadcast(i);
			                }
		                } else {
		                	setStatus(PlaylistStatus.CANCELLED_LOADING);
		                	broadcastError(filename, null);
		                }
	            } else {
	            	// A null or empty filename never reaches the loader.
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
	        } else if (ACTION_EXPAND.equals(action)) { 
	        	setStatus(PlaylistStatus.EXPANDING);
                // Without a playlist from an earlier load or expand, this request ends in
                // ERROR_EXPANDING.
                Playlist playlist = getCurrentPlaylist();
	        	String playlistId = null;
	            String filename = null;
	            if (playlist != null) {
	        		playlistId = playlist.id;
		            String[] files;
		            String[] titles;
		            String[] descriptions;
		            String[] trackTypes;
		            Resources rc;
		            // All four ids must be supplied: 0 is never a valid resource id, and
		            // getStringArray throws NotFoundException for it.
		            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            filename = intent.getStringExtra(EXTRA_FILENAME);
		            // An empty filename turns saving off whatever the flag says, but a null
		            // filename with the flag set still reaches savePlaylist, which reports
		            // ERROR_SAVING.
		            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            Playlist newPlaylist = null;
		            // The flag is checked only once, before expanding; a cancel that arrives
		            // during expansion is seen through expander.isCancelled below.
		            if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            		return;
		            } else {
		                if (playlist != null) {
		                    rc = getResources();
		                    if (rc != null) {
		                    	this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		                    	if (this.expander != null) {
			                        files = rc.getStringArray(filesResId);
			                        titles = rc.getStringArray(titlesResId);
			                        descriptions = rc.getStringArray(descriptionsResId);
			                        trackTypes = rc.getStringArray(trackTypesResId);
			                        // The expander starts from the current playlist's track
			                        // arrays, and the resource arrays are then passed to expand.
			                        this.expander.files = playlist.files;
			                        this.expander.titles = playlist.titles;
			                        this.expander.descriptions = playlist.descriptions;
			                        this.expander.trackTypes = playlist.trackTypes;
			                        newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
		                    	}
		                    }
		                }
		            }
		            // Cancellation is checked first, so a playlist built after a cancel is
		            // discarded and never becomes current.
		            if (this.expander != null && this.expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            } else if (newPlaylist != null) {
		                setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
	                        Intent i = new Intent();
	                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        i.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The expanded playlist replaces the current one, so a later save
		                    // writes the expanded version.
		                    setCurrentPlaylist(newPlaylist);
	                        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	                        broadcaster.sendBroadcast(i);
                        }
		                // Saving runs after the expanded broadcast on the same thread, so the
		                // status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
		                if (saveAfterExpanding) {
			                savePlaylist(newPlaylist, filename);
		                }
		            } else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
	            } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
	            }
	        } else if (ACTION_SAVE.equals(action)) { 
	        	// SAVING is set before the playlist and filename are checked, so a save with no
	        	// current playlist shows SAVING briefly before ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
	        } else if (ACTION_CANCEL.equals(action)) { 
	        	// Cancellation is handled in onStartCommand
	        }
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	   // This runs on the main thread before the intent is queued, so a cancel reaches a load
    	   // or expand the worker is busy with.
    	   if (intent != null) {
    	    	final String action = intent.getAction();
    	        if (ACTION_CANCEL.equals(action)) {
    	    		// Nothing resets the flag, so it stays set for the rest of this service
    	    		// instance.
    	    		cancelled = true;
    	    		if (storage != null) {
                        storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	    		}
    	    		if (expander != null) {
    	    			expander.cancel();
    	    		}
    	    		// stopSelf with no start id stops the service whatever requests are still
    	    		// queued, and onDestroy then cancels any running work.
    	    		this.stopSelf();
    	        }
    	    }

    	    // The cancel intent is still queued, and onHandleIntent does nothing with it.
    	    return super.onStartCommand(intent, flags, startId);
    	}

    // Names the screen calls these helpers by.
    static boolean isBusy(ContextWrapper context) { return isSavingOrExpanding(context); }
}
