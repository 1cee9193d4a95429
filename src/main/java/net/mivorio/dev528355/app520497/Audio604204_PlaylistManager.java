/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process listeners through LocalBroadcastManager. The working
 * playlist lives in a static field, so LOAD or a prior EXPAND must fill it before EXPAND or SAVE
 * has anything to act on. Every status change goes both to a volatile field and to
 * SharedPreferences, so other components can poll it through readStatus and the isLoading,
 * isSaving and isExpanding helpers. ACTION_CANCEL is acted on in onStartCommand on the main
 * thread, which sets a cancel flag and cancels the live loader or expander while the worker may
 * still be using them.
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

public class Audio604204_PlaylistManager extends IntentService {

	/**
	 * Holds the loader of the latest load or save; volatile because onStartCommand and onDestroy
	 * read and cancel it from the main thread while the worker thread runs it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private static final String ACTION_PREFIX = "net.mivorio.dev528355.app520497.Audio604204.PlaylistManager";
	private static final String EXTRA_PREFIX = "net.mivorio.dev528355.app520497.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	/**
	 * Public so receivers can read it; the value is a PlaylistStatus name, set only by the error
	 * and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	private LocalBroadcastManager broadcaster;
	/**
	 * The preferences file shares the action prefix as its name and keeps a single key, "STATUS".
	 */
	private static final String PREFS = ACTION_PREFIX;
	/**
	 * 86,400,000 ms, the maximum age a load request uses when its intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long MilliSecsPerDay = 24 * 60 * 60 * 1000;

	/**
	 * Static, so it is shared by every caller and service instance; EXPAND and SAVE read their
	 * input from here.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL, and nothing in this class clears it, so every later request this
	 * instance handles sees it as true.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The trailing dot lets callers match any of this service's actions by prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

    public Audio604204_PlaylistManager() {
        super("Audio604204_PlaylistManager");
    }

	/**
	 * Expansion counts as loading here, and as saving below, because an expand request can also
	 * save its result.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604204_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, since that test needs
		// maxAgeInMillis > 0, so the file is accepted at any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader was cancelled
     * or failed. On cancel the status is left as it was; a loader error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load. For example, with a max age of 86,400,000 and
				// a stored timestamp 90,000,000 ms older than now, the result is STALE and null is
				// returned; a timestamp in the future also counts as stale.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				boolean isCancelled = loader.isCancelled();
				boolean hasError = loader.hasFailed();
				if (!isCancelled && !hasError) {
					long loaderTimeStamp = loader.timestamp;
					long ageInMillis = now - loaderTimeStamp;
					if (maxAgeInMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the new playlist before the caller sets
						// currentPlaylist or sends any broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (hasError) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Without a stored key the result is UNKNOWN; a stored string that is not an enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * The broadcast carries the current status field, so receivers can tell which operation failed
	 * and how.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING; an IOException
	 * falls through to the same error path. Replacing the loader field means a cancel or onDestroy
	 * now sees the saving loader.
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
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call from elsewhere sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save that is under way is left to finish, while a pending or running load and any
		// pending or running expansion are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	
	
	/**
	 * Handles the requests represented by the action constants:
	 * ACTION_LOAD - loads a playlist from the given file and broadcasts
	 *  the results.
	 * ACTION_EXPAND - runs the playlist expander on the current playlist
	 *  and broadcasts the results.
	 * ACTION_SAVE - saves the current playlist to the given file.
	 * ACTION_CANCEL - handled in onStartCommand, where it cancels the
	 *  current load or expansion operation in progress.
	 * Note that ACTION_EXPAND and ACTION_SAVE do not take the playlist
	 * as an intent extra.  Instead they are acting on the results from
	 * a previously completed ACTION_LOAD or ACTION_EXPAND.
	 */
    @SuppressWarnings("deprecation")
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before the filename is checked, so a bad request briefly
            	// shows as loading before it turns into ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
        				MilliSecsPerDay);
        		if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
        		Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
        		// Cancellation wins over whatever status loadPlaylist set, even if a playlist was
        		// read.
        		if (cancelled || (loader != null && loader.isCancelled())
	        		|| (expander != null && expander.isCancelled())) {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
	    			return;
        		}
        		if (playlist != null) {
            		if (playlist != null) {
    	    			Intent broadcast = new Intent();
    	    			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
    	    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	    			// The playlist is stored before the broadcast goes out, so a receiver that
    	    			// calls getCurrentPlaylist gets this one.
    	    			setCurrentPlaylist(playlist);
    	    			broadcast.putExtra(EXTRA_FILENAME, filename);
    	    			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	    			broadcaster.sendBroadcast(broadcast);
            		}
            		return;
        		}
    			// Reached when loadPlaylist returned null without a cancel.
    			Intent broadcast = new Intent();
    			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    			// Status here is NOT_FOUND, STALE or ERROR_LOADING.
    			broadcast.putExtra(EXTRA_STATUS, status.name());
    			broadcast.putExtra(EXTRA_FILENAME, filename);
    			broadcaster.sendBroadcast(broadcast);
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
				String playlistId;
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else
				{
					playlistId = playlist.id;
				}
        		// expands the current playlist from the given resource arrays.
        		// broadcasts results of a successful expansion,
        		// or an error for an unsuccessful expansion.
        		int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// A null filename passes the empty-string test, so with the flag set it reaches
        		// savePlaylist, which reports ERROR_SAVING.
        		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
        				EXTRA_SAVE_AFTER_EXPANDING, false);
        		Resources res;
        		String[] filesArray, titlesArray, descriptionsArray, trackTypesArray;
        		Playlist expanded = null;
	    		// A cancel that arrived before this request began stops it before any resources
	    		// are read.
	    		if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, playlist.id);
	    			return;
	        	}
	    		else if (playlist == null || (res = getResources()) == null) {
	        	}
	    		else if ((expander = new Playlist.PlaylistExpander(playlist.id,
	        			playlist.name)) != null) {
	    			filesArray = res.getStringArray(filesId);
	    			titlesArray = res.getStringArray(titlesId);
	    			descriptionsArray = res.getStringArray(descriptionsId);
	    			trackTypesArray = res.getStringArray(trackTypesId);
					expander.title = playlist.title;
					expander.description = playlist.description;
					expander.author = playlist.author;
					expander.imageUrl = playlist.imageUrl;
	    			expanded = expander.expand(filesArray,titlesArray,
	    					descriptionsArray, trackTypesArray).build();
	    		}
	    		// Cancellation is checked before the result, so an expander cancelled mid-run
	    		// reports CANCELLED_EXPANDING even if it returned a playlist.
	    		if (expander != null && expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, playlistId);
	    			return;
	    		}
	    		else if (expanded != null) {
	        		setStatus(PlaylistStatus.EXPANDED);
	        		AudioService.onPlaylistExpanded(expanded);
	            	if (expanded != null) {
		    			Intent broadcast = new Intent();
		    			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    			// The expanded playlist replaces the current one only after AudioService
		    			// has been told of it.
		    			setCurrentPlaylist(playlist = expanded);
		    			broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		    			broadcaster.sendBroadcast(broadcast);
	            	}
	    			// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
	    			// EXPANDED does not stay persisted.
	    			if (saveAfterExpanding)
	    				savePlaylist(expanded, filename);
	    		}
	    		else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, playlistId);
	    		}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// Saves the current playlist.
            	// EXTRA_FILENAME must contain the filename to save to.
            	setStatus(PlaylistStatus.SAVING);
            	// With no current playlist, savePlaylist reports ERROR_SAVING.
            	Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// IntentService runs onHandleIntent requests one after another, so a cancel must act here
    	// to reach the request already running. The intent is still passed to super, which queues
    	// it, and onHandleIntent then ignores it.
    	if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
}
